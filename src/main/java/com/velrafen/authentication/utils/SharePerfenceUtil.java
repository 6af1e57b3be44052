package com.velrafen.authentication.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class SharePerfenceUtil {
    /** Empties the preferences file with that name. */
    public static void clearSharedPreferences(Context context, String name) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Deletes the preferences file with that name. */
    public static boolean deleteSharedPreferences(Context context, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.deleteSharedPreferences(name);
        }
        return new File(context.getFilesDir().getParent(), "shared_prefs/" + name + ".xml").delete();
    }
}
