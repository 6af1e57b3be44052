/*
 * Drives VoucherActivity, ScanActivity and AboutActivity under Robolectric, covering the move of
 * the old plain list into the new store, the privacy dialog, the camera permission, adding scanned
 * tokens, the code rows and QR decoding from drawn preview frames. An in-memory AndroidKeyStore
 * provider is registered before each test and removed after it, and some tests remove it midway to
 * check that starting and adding still work without it. Dialogs, toasts and started intents are
 * read back through Robolectric shadows, and the main looper is idled after clicks so that posted
 * work has run.
 */
package com.velrafen.authentication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velrafen.authentication.add.ScanActivity;
import com.velrafen.authentication.constants.Constants;
import com.velrafen.authentication.edit.Token;
import com.velrafen.authentication.edit.TokenBean;
import com.velrafen.authentication.view.AboutActivity;
import com.velrafen.authentication.view.VoucherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Security;
import java.util.Arrays;

import keystore.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class VoucherActivityTest {
    /**
     * A one-hour period keeps the expected TOTP code steady between computing it and reading the
     * row, unless an hour boundary falls in between; the label Example:alice becomes the suggested
     * name.
     */
    private static final String TOTP = "otpauth://totp/Example:alice?secret=JBFHX9CSUMMI2IFV&period=3600";
    /**
     * counter=5, so a tap can be checked against the code for counter 6.
     */
    private static final String HOTP = "otpauth://hotp/Bank?secret=GEZDGNBVGY3TQOJQ&counter=5";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void registerKeyStore() {
        // Registered for every test so that the key store lookups the activity makes find a
        // provider.
        Security.addProvider(new AndroidKeyStoreStub());
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    private static TokenBean bean(String name, String uri) throws Exception {
        TokenBean tokenBean = new TokenBean();
        tokenBean.setName(name);
        tokenBean.setToken(new Token(uri));
        return tokenBean;
    }

    /** Stores a list the way older versions did, in the plain preferences file. */
    private void storeOld(TokenBean... beans) {
        // commit rather than apply, so the file is written before the launch reads it.
        context.getSharedPreferences(Constants.SP_LOCAL_TOKENBEAN, Context.MODE_PRIVATE).edit()
                .putString(Constants.KEY_LOCAL_TOKENBEAN, new Gson().toJson(Arrays.asList(beans))).commit();
    }

    private static VoucherActivity launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(VoucherActivity.class).setup().get();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Runs whatever the click posted to the main thread before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(Activity activity, int position, int id) {
        RecyclerView recycler = activity.findViewById(R.id.recy_voucher);
        // Idling first lets the RecyclerView lay out its rows; child index equals adapter position
        // here because the list is never scrolled.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) recycler.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void startMigratesTheOldListAndShowsItAgainAfterARestart() throws Exception {
        storeOld(bean("Mail", TOTP));
        VoucherActivity activity = launch();
        assertEquals("Mail", row(activity, 0, R.id.tv_name));
        // The window has to be flagged secure, which keeps codes out of screenshots and the
        // recents view.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // After the move the old plain file is gone from disk.
        assertFalse(new File(context.getDataDir(), "shared_prefs/" + Constants.SP_LOCAL_TOKENBEAN + ".xml").exists());
        // A second launch reads the list back from the new store.
        assertEquals("Mail", row(launch(), 0, R.id.tv_name));
        SharedPreferences old = context.getSharedPreferences(Constants.SP_LOCAL_TOKENBEAN, Context.MODE_PRIVATE);
        // Unparseable JSON in the old file must not crash the start, and the stored value is still
        // '[' afterwards.
        old.edit().putString(Constants.KEY_LOCAL_TOKENBEAN, "[").commit();
        launch();
        assertEquals("[", old.getString(Constants.KEY_LOCAL_TOKENBEAN, null));
        // Without the key store provider the start must still not throw.
        Security.removeProvider("AndroidKeyStore");
        launch();
    }

    @Test
    public void privacyDialogOpensThePolicyDeclinesOrIsAcceptedOnce() {
        VoucherActivity activity = launch();
        // A first launch shows the privacy dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // tv_des opens the policy through an https ACTION_VIEW intent.
        click(dialog, R.id.tv_des);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.getDataString().startsWith("https://"));
        click(dialog, R.id.tv_cancel);
        // Declining finishes the activity.
        assertTrue(activity.isFinishing());

        launch();
        click(ShadowDialog.getLatestDialog(), R.id.tv_ok);
        // Two dialogs have shown so far, the declined one and the accepted one; because the next
        // launch adds none, acceptance is remembered.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        launch();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void addAsksForTheCameraAndOpensTheScanner() {
        VoucherActivity activity = launch();
        activity.findViewById(R.id.iv_add).performClick();
        // Without the permission, the add icon first shows a dialog, and its cancel button closes
        // it without asking for anything.
        click(ShadowDialog.getLatestDialog(), R.id.btn_cancel);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.iv_add).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_sure);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Results are fed in by hand for the same request: a denial shows the error toast, and a
        // grant starts ScanActivity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.error_permission_camera_open), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the scanner from the add icon and hands back the text as its result. */
    private static void scan(VoucherActivity activity, String text) {
        // With the permission already granted, the add icon starts the scanner for a result
        // straight away; the shadow then delivers result code 1000 with the text, as ScanActivity
        // does.
        activity.findViewById(R.id.iv_add).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, 1000, new Intent().putExtra("scanResult", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScannedTokenIsNamedSavedAndNotAddedTwice() {
        // Granted before launch so that the add icon goes straight to the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        VoucherActivity activity = launch();
        scan(activity, "https://example.com");
        // Text that is not a key URI is refused with a toast, and so is a key URI whose label is
        // empty.
        assertEquals("二维码不可用", ShadowToast.getTextOfLatestToast());
        scan(activity, "otpauth://totp/?secret=JBFHX9CSUMMI2IFV");
        assertEquals("标题为空，不可用", ShadowToast.getTextOfLatestToast());

        scan(activity, TOTP);
        EditText etRename = ShadowDialog.getLatestDialog().findViewById(R.id.et_rename);
        // The rename dialog is filled with the URI's label, issuer prefix included.
        assertEquals("Example:alice", etRename.getText().toString());
        etRename.setText("");
        click(ShadowDialog.getLatestDialog(), R.id.btn_sure);
        // An empty name is refused with a toast; row 0 later holding the next name shows that
        // nothing was added.
        assertEquals("请输入令牌名称", ShadowToast.getTextOfLatestToast());

        scan(activity, TOTP);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_rename)).setText("一二三四五六七八九十一二三四五六七");
        // 17 Chinese characters are cut to 15 by the name field's limit, which applies to setText
        // as well as typing.
        click(ShadowDialog.getLatestDialog(), R.id.btn_sure);
        assertEquals("一二三四五六七八九十一二三四五", row(activity, 0, R.id.tv_name));
        scan(activity, TOTP.replace("alice", "bob"));
        // The same secret under another label is refused with a toast.
        assertEquals("该令牌已存在", ShadowToast.getTextOfLatestToast());
        // The saved list survives a new launch.
        assertEquals("一二三四五六七八九十一二三四五", row(launch(), 0, R.id.tv_name));
        Security.removeProvider("AndroidKeyStore");
        // After the provider is removed, a new launch still adds a HOTP token, shows it in the
        // first row, and a tap on it must not throw.
        activity = launch();
        scan(activity, HOTP);
        click(ShadowDialog.getLatestDialog(), R.id.btn_sure);
        assertEquals("Bank", row(activity, 0, R.id.tv_name));
        ((RecyclerView) activity.findViewById(R.id.recy_voucher)).getChildAt(0).performClick();
    }

    @Test
    public void rowsShowCurrentCodesAndAHotpTapMovesOnForGood() throws Exception {
        storeOld(bean("Mail", TOTP), bean("Bank", HOTP));
        VoucherActivity activity = launch();
        // Rows keep the stored order: the TOTP row shows the current code and the HOTP row shows
        // the code for counter 5.
        assertEquals(new Token(TOTP).getCode(System.currentTimeMillis()), row(activity, 0, R.id.tv_code));
        assertEquals(new Token(HOTP).getCode(0), row(activity, 1, R.id.tv_code));
        RecyclerView recycler = activity.findViewById(R.id.recy_voucher);
        // The tap moves the counter to 6, redraws the row and saves the list, so a fresh launch
        // shows the same new code.
        recycler.getChildAt(1).performClick();
        String next = new Token(HOTP.replace("counter=5", "counter=6")).getCode(0);
        assertEquals(next, row(activity, 1, R.id.tv_code));
        assertEquals(next, row(launch(), 1, R.id.tv_code));
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        VoucherActivity activity = launch();
        activity.findViewById(R.id.iv_about).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ViewGroup content = Robolectric.buildActivity(AboutActivity.class, intent).setup().get().findViewById(android.R.id.content);
        // The child is the TextView that AboutActivity set as its content: the app name and
        // version joined by one space.
        assertEquals("Security 1.0", ((TextView) content.getChildAt(0)).getText().toString());
    }

    /** A 640x480 NV21 preview frame: white, with the QR code of text drawn in black when given. */
    private static byte[] frame(String text) throws Exception {
        // NV21 is a full-size luminance plane followed by a half-size chroma plane: 640 * 480 * 3
        // / 2 = 460800 bytes, of which only the luminance plane is drawn on.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    // The 400x400 code is centred in the luminance plane: (480 - 400) / 2 = 40
                    // rows down and (640 - 400) / 2 = 120 columns in.
                    frame[(y + 40) * 640 + x + 120] = (byte) (matrix.get(x, y) ? 0 : 255);
                }
            }
        }
        return frame;
    }

    @Test
    public void scannerReturnsTheFirstQrCodeRead() throws Exception {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        SurfaceView preview = activity.findViewById(R.id.sv_preview);
        // Called directly to open the camera and install the preview callback.
        activity.surfaceCreated(preview.getHolder());
        // The private camera field is read by reflection to reach its shadow.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        shadowOf(camera).invokePreviewCallback(frame(null));
        // A blank frame must not end the scan; the frame with the code must end it with result
        // 1000 and the exact text.
        assertFalse(activity.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(TOTP));
        assertTrue(activity.isFinishing());
        assertEquals(1000, shadowOf(activity).getResultCode());
        assertEquals(TOTP, shadowOf(activity).getResultIntent().getStringExtra("scanResult"));
    }
}
