/*
 * Builds its whole screen from one TextView made in code, with no layout file; the version is read
 * from the package manager's record of this app's own package.
 */
package com.velrafen.authentication.view;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrafen.authentication.R;

/** Shows the app's name and version; the action bar's up arrow leads back. */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a theme with an action bar, since getSupportActionBar() is null otherwise.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView tvAbout = new TextView(this);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvAbout.setText(getString(R.string.app_name) + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this lookup is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        setContentView(tvAbout);
    }
}
