/*
 * Shows the saved one-time-password tokens and lets the user add more by scanning a code. onCreate
 * first copies every entry from the old plain preferences file into an encrypted one, deleting the
 * old file only if each key copied, then builds the views, shows the privacy dialog on first use
 * and fills the RecyclerView from a JSON list kept under one key. Adding goes through
 * tryOpenCamera, an explanatory dialog and permission request when needed, then ScanActivity. Its
 * result is parsed into a Token, checked against stored secrets and named in a rename dialog, then
 * appended to tokenList, saved again as JSON and shown. sharedPreferences and editor are set only
 * in onCreate and are shared by every later read and write.
 */
package com.velrafen.authentication.view;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrafen.authentication.R;
import com.velrafen.authentication.adapter.VoucherAdapter;
import com.velrafen.authentication.add.ScanActivity;
import com.velrafen.authentication.constants.Constants;
import com.velrafen.authentication.edit.Token;
import com.velrafen.authentication.edit.TokenBean;
import com.velrafen.authentication.utils.EditTextInputFilter;
import com.velrafen.authentication.utils.MyDialogUtil;
import com.velrafen.authentication.utils.SharePerfenceUtil;
import com.velrafen.authentication.utils.ToastUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class VoucherActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int MAX_ENTRIES = 10000;
    private TextView tvName;
    private ImageView ivAbout;
    private RecyclerView recyVoucher;
    private ImageView ivAdd;
    private VoucherAdapter voucherAdapter;

    /**
     * Request code given to requestPermissions in initDialog and matched in
     * onRequestPermissionsResult, so the two uses must keep the same value.
     */
    private final int PERMISSIONS_REQUEST_CAMERA = 1;
    private Handler handler = new Handler();

    private SharedPreferences oldSharedPreferences;

    /**
     * Starts empty, is replaced in initAdapter by the list parsed from storage, and grows by one
     * bean each time a scanned token is named and confirmed.
     */
    private List<TokenBean> tokenList = new ArrayList<>();
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;

    /**
     * Kept so showToast can cancel the message still on screen before showing the next one.
     */
    private Toast toast;//解决重复toast信息
    // 隐私政策弹框
    private boolean privacyOpen = false;

    //注册一个带返回值的实例
    private ActivityResultLauncher activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {//用于处理结果
            // Only result code 1000 is handled; any other code, such as RESULT_CANCELED (0) when
            // the user backs out of the scan screen, leaves the list unchanged.
            if (result.getResultCode() == 1000) {
                // 处理成功操作
                Intent intent = result.getData();
                String uriString = intent.getStringExtra("scanResult");//扫描码中所含的信息
                try {
                    // Parses the scanned text; text that Token rejects lands in the catch below,
                    // which shows a toast and adds nothing.
                    Token token = new Token(uriString);
                    boolean tokenExist = false;
                    // 判断令牌是否已存在
                    if (tokenList != null && tokenList.size() > 0) {
                        // Duplicates are matched on secret bytes alone, so a scanned token with
                        // the same secret as a stored one is refused even if its label differs;
                        // the loop stops at the first match.
                        for (TokenBean tokenBean : tokenList) {
                            Token oldToken = tokenBean.getToken();
                            byte[] beforeBytes = oldToken.getSecret();
                            byte[] afterBytes = token.getSecret();
                            Log.e("===扫码2===", "scan result received");
                            // Returning here keeps a token without a secret out of the rename dialog.
                            if (isByteArrayEmpty(afterBytes)) {
                                showToast(VoucherActivity.this, "该令牌Secret为空");
                                return;
                            }
                            // A stored token with an empty secret only raises a warning; the
                            // comparison after it still runs but cannot match, since the new
                            // secret is already known to be non-empty.
                            if (isByteArrayEmpty(beforeBytes)) {
                                showToast(VoucherActivity.this, "令牌中Secret存在空值");
                            }
                            if (Arrays.equals(beforeBytes, afterBytes)) {
                                tokenExist = true;
                                showToast(VoucherActivity.this, "该令牌已存在");
                                break;
                            }
                        }
                    }
                    // 为 false 则添加
                    if (!tokenExist) {
                        // The label read from the code becomes the default name in the rename
                        // dialog; a token without a label is refused instead of letting the user
                        // name it.
                        if (!TextUtils.isEmpty(token.getLabel())) {
                            showRenameDialog(token, token.getLabel());
                        } else {
                            ToastUtil.showToast(VoucherActivity.this, "标题为空，不可用");
                        }
                    }
                } catch (Token.TokenUriInvalidException e) {
                    ToastUtil.showToast(VoucherActivity.this, "二维码不可用");
                }
            }
        }
    });

    /**
     * 禁止截屏录屏及设置名单加密
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);

        // 获取旧的 SharedPreferences
        oldSharedPreferences = getSharedPreferences(Constants.SP_LOCAL_TOKENBEAN, Context.MODE_PRIVATE);

        // 初始化旧数据的迁移
        try {
            // The master key is held in the Android Keystore; preference names are encrypted with
            // deterministic AES-256-SIV so lookups by name still work, and values with
            // AES-256-GCM.
            MasterKey masterKey = new MasterKey.Builder(this)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // 创建加密的新 SharedPreferences
            sharedPreferences = EncryptedSharedPreferences.create(
                    this,
                    Constants.SP_LOCAL_TOKENBEAN_V2,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            editor = sharedPreferences.edit();

            // 迁移旧的 SharedPreferences 数据到新的加密 SharedPreferences
            Map<String, ?> allEntries = oldSharedPreferences.getAll();
            // Set to false by any key that fails, so the old file is removed only when every entry
            // was copied; otherwise the copy is tried again on the next launch.
            boolean migrated = true;
            // When the old file is empty, as after an earlier successful migration, the loop does
            // nothing, migrated stays true and the clear and delete calls below run on an empty
            // file.
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                try {
                    // The token list is parsed and written back out with Gson. A value that is not
                    // a String, or that cannot be parsed, is logged and skipped, and the old file kept.
                    if (key.equals(Constants.KEY_LOCAL_TOKENBEAN)) {
                        // 序列化 List<TokenBean> 为 JSON 字符串
                        Gson gson = new Gson();
                        Type type = new TypeToken<ArrayList<TokenBean>>() {
                        }.getType();
                        // Parsing and re-serializing means the stored text is Gson's own output;
                        // for example, text that is not valid JSON throws here and is caught below
                        // for just this key.
                        List<TokenBean> tokenBeans = gson.fromJson((String) value, type);
                        String json = gson.toJson(tokenBeans);
                        editor.putString(key, json);
                    } else if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    }
                } catch (Exception e) {
                    migrated = false;
                    Log.e("===share=", "Error migrating key: " + key, e);
                }
            }
            // apply updates the in-memory values at once and writes to disk in the background, so
            // the old file is cleared right after without waiting for that write.
            editor.apply();

            // 清除旧的 SharedPreferences
            if (migrated) {
                // Clearing runs before deletion, so the old entries are emptied even if removing
                // the file itself does not happen.
                SharePerfenceUtil.clearSharedPreferences(this, Constants.SP_LOCAL_TOKENBEAN);
                SharePerfenceUtil.deleteSharedPreferences(this, Constants.SP_LOCAL_TOKENBEAN);
            }
        } catch (GeneralSecurityException | IOException e) {
            // If the master key or the encrypted file cannot be created, sharedPreferences and
            // editor stay null, and initPrivacyDialog, initAdapter and editTokenList check for this.
            Log.e("===share=", "Error during SharedPreferences migration", e);
        }
        // FLAG_SECURE keeps this window out of screenshots, screen recordings and non-secure
        // displays, so the codes on screen are not captured.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // initView must run before initAdapter, which sets the layout manager and adapter on the
        // recyVoucher it finds.
        initView();
        initPrivacyDialog();
        initAdapter();
    }

    /**
     * 初始化显示隐私弹框
     */
    public void initPrivacyDialog() {
        // The flag defaults to true when absent, so a fresh install sees the dialog; only the
        // tv_ok button writes it as false.
        if (sharedPreferences != null && sharedPreferences.getBoolean(Constants.Is_FirstUse, true)) {
            toShowPrivacy();
        }
    }

    /**
     * 隐私政策弹框
     */
    public void toShowPrivacy() {
        MyDialogUtil.showDialog(VoucherActivity.this, R.layout.dialog_privacy,
                Gravity.CENTER, new MyDialogUtil.onClickListener() {
                    @Override
                    public void start(MyDialogUtil myDialogUtil, Dialog dialog) {
                        // Not cancelable, so the dialog closes only through agreeing, leaving the
                        // app, or leaving the app after opening the policy page.
                        myDialogUtil.setCancelable(false);
                        TextView tv_des = (TextView) myDialogUtil.getView(R.id.tv_des);
                        String textSource = tv_des.getText().toString();
                        SpannableString spannableString = new SpannableString(textSource);
                        ForegroundColorSpan see_color = new ForegroundColorSpan(getResources().getColor(R.color.purple_7F42B8));
                        // 末尾5个字符设为高亮颜色
                        spannableString.setSpan(see_color, textSource.length() - 5, textSource.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv_des.setText(spannableString);
                        myDialogUtil.setOnClicks(R.id.tv_ok,R.id.tv_cancel,R.id.tv_des);
                    }

                    @Override
                    public void onClick(int viewId) {
                        switch (viewId) {
                            case R.id.tv_ok: {
                                // editor is set here, because initPrivacyDialog opens this dialog
                                // only when sharedPreferences was created and editor is made in
                                // the same step.
                                editor.putBoolean(Constants.Is_FirstUse, false);
                                editor.apply();
                                MyDialogUtil.dismissDialog();
                                MyDialogUtil.destroyDialog();
                                break;
                            }
                            case R.id.tv_cancel: {
                                // Declining closes this activity and every activity below it in
                                // the task, so the app cannot be used without agreeing.
                                finishAffinity();
                                break;
                            }
                            case R.id.tv_des:{
                                // Tapping the description opens the policy page in a browser while
                                // the dialog stays up behind it.
                                privacyJump();
                                break;
                            }
                            default:break;
                        }
                    }
                });
    }

    private void privacyJump() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy_2fa.html"));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_about:
                Intent intent = new Intent(VoucherActivity.this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_add:
                // Android M 开始 动态申请权限
                tryOpenCamera();
                break;
        }
    }

    /**
     * Explains the camera use before the system prompt; the permission is requested only after
     * btn_sure, and the answer arrives in onRequestPermissionsResult.
     */
    private void initDialog() {
        MyDialogUtil.showDialog(VoucherActivity.this, R.layout.dialog_camera_request,
                Gravity.CENTER, new MyDialogUtil.onClickListener() {
                    @Override
                    public void start(MyDialogUtil myDialogUtil, Dialog dialog) {
                        myDialogUtil.setOnClicks(R.id.btn_sure, R.id.btn_cancel);
                    }

                    @Override
                    public void onClick(int viewId) {
                        switch (viewId) {
                            case R.id.btn_sure:
                                MyDialogUtil.dismissDialog();
                                // 申请权限
                                ActivityCompat.requestPermissions(VoucherActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
                                break;
                            case R.id.btn_cancel:
                                MyDialogUtil.dismissDialog();
                                break;
                        }
                    }
                });
    }

    // 尝试获取摄像头权限
    private void tryOpenCamera() {
        // 当 android 6.0 判断是否开启摄像头权限,无则申请权限
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            initDialog();
        } else {
            openCamera();
        }
    }

    /**
     * Lets the user confirm or change the name of a newly scanned token before it is stored; title
     * is the token's label and is shown as the starting text.
     */
    public void showRenameDialog(Token token, String title) {
        MyDialogUtil.showDialog(VoucherActivity.this, R.layout.dialog_rename,
                Gravity.CENTER, new MyDialogUtil.onClickListener() {
                    EditText etRename;

                    @Override
                    public void start(MyDialogUtil myDialogUtil, Dialog dialog) {
                        myDialogUtil.setOnClicks(R.id.btn_sure, R.id.btn_cancel);
                        TextView tvSure = (TextView) myDialogUtil.getView(R.id.btn_sure);
                        etRename = (EditText) myDialogUtil.getView(R.id.et_rename);
                        EditTextInputFilter.setMaxLength(etRename, 15, 25);
                        // The title is set before the watcher is attached, so the pre-filled text
                        // does not go through onTextChanged and btn_sure starts clickable.
                        etRename.setText(title);
                        // 添加监听
                        if (etRename != null) {
                            etRename.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    boolean empty = s.length() == 0;
                                    // Only toggles clickability; processSureAction checks for an
                                    // empty name again on its own.
                                    tvSure.setClickable(!empty);
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                }
                            });
                        }
                    }

                    @Override
                    public void onClick(int viewId) {
                        switch (viewId) {
                            case R.id.btn_sure:
                                String changeName = etRename.getText().toString();
                                processSureAction(changeName);
                                break;
                            case R.id.btn_cancel:
                                MyDialogUtil.dismissDialog();
                                break;
                        }
                    }

                    private void processSureAction(String changeName) {
                        // An empty name shows a toast but still dismisses the dialog below, so the
                        // scanned token is dropped and must be scanned again.
                        if (changeName.isEmpty()) {
                            Toast.makeText(VoucherActivity.this, "请输入令牌名称", Toast.LENGTH_SHORT).show();
                        } else {
                            TokenBean tokenBean = new TokenBean();
                            tokenBean.setToken(token);
                            tokenBean.setName(changeName);
                            // contains uses TokenBean's equals, so an equal bean already in the
                            // list is not added a second time.
                            if (!tokenList.contains(tokenBean)) {
                                tokenList.add(tokenBean);
                                // Saving runs before the refresh, so a token that editTokenList
                                // refuses to store still appears in the list for this session.
                                editTokenList(tokenList);
                                updateAdapter();
                            }
                        }
                        MyDialogUtil.dismissDialog();
                    }

                    private void updateAdapter() {
                        // The first token added to an empty list reaches this branch, because
                        // initAdapter creates an adapter only when stored tokens exist.
                        if (voucherAdapter == null) {
                            voucherAdapter = new VoucherAdapter(tokenList, sharedPreferences,
                                    VoucherActivity.this);
                            recyVoucher.setAdapter(voucherAdapter);
                        }
                        voucherAdapter.notifyDataSetChanged();
                    }
                });
    }

    private void editTokenList(List<TokenBean> tokenBeans) {
        Gson gson = new Gson();
        // The whole list is serialized on each save and replaces the previous value under the
        // single key.
        String json = gson.toJson(tokenBeans);
        Log.i("VoucherActivity", "token list saved, length " + json.length());
        // The limit counts keys in the whole preferences file, not tokens, because the full list
        // is stored under one key. When the limit is reached, or there is no storage, the new token
        // stays in memory but is not saved.
        if (sharedPreferences != null && sharedPreferences.getAll().size() < MAX_ENTRIES) {
            editor.putString(Constants.KEY_LOCAL_TOKENBEAN, json);
            editor.apply();
        } else {
            Toast.makeText(this, "令牌存储已到最大值", Toast.LENGTH_SHORT).show();
        }
    }

    private void initView() {
        tvName = findViewById(R.id.tv_name);
        ivAbout = findViewById(R.id.iv_about);
        recyVoucher = findViewById(R.id.recy_voucher);
        ivAdd = findViewById(R.id.iv_add);
        ivAbout.setOnClickListener(this);
        ivAdd.setOnClickListener(this);
    }

    public void initAdapter() {
        // json is null both when encrypted storage could not be opened and when no token list has
        // ever been saved.
        String json = sharedPreferences == null ? null : sharedPreferences.getString(Constants.KEY_LOCAL_TOKENBEAN, null);
        recyVoucher.setLayoutManager(new LinearLayoutManager(this));
        if (json != null) {
            Type type = new TypeToken<List<TokenBean>>() {
            }.getType();
            Gson gson = new Gson();
            // Replaces the starting empty list with the parsed one, so later adds and saves work
            // on the stored tokens.
            tokenList = gson.fromJson(json, type);
            // With an empty stored list no adapter is made here; updateAdapter creates one when
            // the first token is added.
            if (tokenList != null && tokenList.size() > 0) {
                voucherAdapter = new VoucherAdapter(tokenList, sharedPreferences, VoucherActivity.this);
                recyVoucher.setAdapter(voucherAdapter);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Handles only the camera request from initDialog; an empty or denied result shows a
            // toast instead of opening the scanner.
            case PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // 启动扫码
                    openCamera();
                } else {
                    // 提示用户开启权限
                    Toast.makeText(this, R.string.error_permission_camera_open, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void openCamera() {
        //打开扫描界面扫描条形码或二维码
        Intent openCameraIntent = new Intent(this, ScanActivity.class);
        // The launcher was registered as a field before onCreate, as registerForActivityResult
        // requires, and its callback above receives the scan result.
        activityResultLauncher.launch(openCameraIntent);
        //跳转动画 xml
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
    /**
     * Treats null and zero-length arrays alike, so a missing secret and an empty one give the same
     * result.
     */
    public static boolean isByteArrayEmpty(byte[] array) {
        return array == null || array.length == 0;
    }
    private void showToast(Context context,String status) {
        // Cancelling first means quick repeated messages replace each other instead of queuing one
        // after another.
        if (toast != null){
            toast.cancel();
        }
        toast = Toast.makeText(context, status, Toast.LENGTH_SHORT);
        toast.show();
    }
}
