/*
 * Shows the app version and the about-page actions: the privacy document, an update check and,
 * only while ConnectionState.debugMode is set, screens and device operations behind an admin
 * password. Each action that needs the password builds a PasswordCallback in onClick and passes it
 * to requireAdminAuth. That method runs the callback at once when MyApplication.adminVerified is
 * already set for the process. changePassword chains two input dialogs, a BLE send and result
 * dialogs through nested callbacks. The handler drives a download progress dialog, and
 * downloadAndInstall either installs an APK already stored or asks before downloading it.
 */
package com.zalritra.radar.activity;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import action.AdminActionCallback;
import action.DownloadCancelListener;
import action.DownloadConfirmListener;
import action.NoticeCancelListener;
import action.NoticeConfirmListener;
import action.UpdateCheckListener;

import com.zalritra.radar.MyApplication;
import com.zalritra.radar.R;
import com.zalritra.radar.fragment.ParaFragment;
import com.zalritra.radar.fragment.RadarStateFragment;
import com.zalritra.radar.service.DebugLogFloatService;

import ble.BleSender;

import callback.InputDialogCallback;
import callback.PasswordCallback;
import callback.ResponseCallback;

import protocol.ByteUtils;

import dialog.DialogHelper;
import dialog.InputCancelListener;
import dialog.InputConfirmListener;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import state.ConnectionState;

import util.DateUtil;
import util.PacketLogger;
import util.ToastUtil;
import util.UpdateManager;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.appVer)).setText(DateUtil.getAppVersion());

        //如果是非调试包，屏蔽掉一些权限

        findViewById(R.id.secret).setOnClickListener(this);
        findViewById(R.id.check_update).setOnClickListener(this);

        // When debugMode is off, the model888 view is hidden and the debug-only buttons get no
        // click listener, so their cases in onClick are reached only with debugMode on.
        if (!ConnectionState.debugMode) {
            findViewById(R.id.model888).setVisibility(View.GONE);
        } else {
            findViewById(R.id.debug).setOnClickListener(this);
            findViewById(R.id.param).setOnClickListener(this);
            findViewById(R.id.radarLog).setOnClickListener(this);
            //DEBUG使用
            findViewById(R.id.openDebugWindows).setOnClickListener(this);
            findViewById(R.id.modify_pwd).setOnClickListener(this);
            findViewById(R.id.chufa_mancar).setOnClickListener(this);
            findViewById(R.id.app_para).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Cases that need the admin password set callback and break to reach requireAdminAuth at
        // the end; cases that return do their work without it. The default branch also returns, so
        // callback is never null when requireAdminAuth is called.
        PasswordCallback callback = null;
        switch (v.getId()) {
            case R.id.secret:
                // The privacy page URL is the download server base plus a document name from
                // resources, opened in WebViewActivity under the app-book title.
                WebViewActivity.startWithUrl(this, PacketLogger.serverDown + "/ziliao/doc/" + getString(R.string.radar_yinsi_fileName) + ".html", getString(R.string.app_book));
                return;

            case R.id.debug:
                callback = new PasswordCallback() {
                    @Override
                    public void onResult(boolean isRight) {
                        if (isRight) {
                            startActivity(new Intent(AboutActivity.this, DebugActivity.class));
                        }
                    }
                };
                break;

            case R.id.param:
                callback = new PasswordCallback() {
                    @Override
                    public void onResult(boolean isRight) {
                        if (isRight) {
                            startActivity(new Intent(AboutActivity.this, DeveloperActivity.class));
                        }
                    }
                };
                break;

            case R.id.radarLog:
                callback = new PasswordCallback() {
                    @Override
                    public void onResult(boolean isRight) {
                        if (isRight) {
                            startActivity(new Intent(AboutActivity.this, RadarLogActivity.class));
                        }
                    }
                };

                break;
            case R.id.check_update:
                // Starts an update check against the download server with UpdateCheckListener
                // bound to this activity; no admin password is asked.
                UpdateManager appUpdateManager = new UpdateManager(MyApplication.instance, PacketLogger.serverDown + "/Ajax/download.ashx?id=239");
                appUpdateManager.listener = new UpdateCheckListener(this) ;
                appUpdateManager.start();
                return;

            case R.id.modify_pwd:
                // Changing the password needs a BLE connection and MyApplication.verifyEnabled;
                // each failed check shows its own toast and stops before any dialog opens.
                if(BleSender.connection == null){
                    ToastUtil.show(getResources().getString(R.string.please_connect_device));
                    return;
                }else if (!MyApplication.verifyEnabled) {
                    ToastUtil.show(getResources().getString(R.string.verify_fail));
                    return;
                }else{
                    changePassword();
                }
                return;
            case R.id.chufa_mancar:
                // Allowed only with a device connected and ParaFragment.isAntiTheft false;
                // otherwise a toast appears and no password is asked. AdminActionCallback receives
                // the CHUFA_PARA action and runs after the password check.
                if (BleSender.connection != null && !ParaFragment.isAntiTheft) {
                    //设置是否触发随车
                    callback = new AdminActionCallback(this, AdminActionCallback.CHUFA_PARA);
                }else{
                    ToastUtil.show(getString(R.string.only_chufa));
                    return;
                }
                break;

            case R.id.app_para:
                // Needs no device connection, only the admin password.
                callback = new AdminActionCallback(this, AdminActionCallback.APP_PARA);
                break;

                case R.id.openDebugWindows:
                callback = new PasswordCallback() {
                    @Override
                    public void onResult(boolean isRight) {
                        if(isRight){
                            //打开调试日志悬浮窗
                            boolean hasPermission = false;

                            Context context = AboutActivity.this;
                            // Overlay permission is checked by API level. On Android 8.0 and
                            // later, either canDrawOverlays or an allowed AppOps mode counts. On
                            // 6.0 to 7.1 only canDrawOverlays counts, and below 6.0 checkOp is
                            // called through reflection.
                            int sdkInt = Build.VERSION.SDK_INT;

                            if (sdkInt >= Build.VERSION_CODES.M) {
                                if (sdkInt >= Build.VERSION_CODES.O) {

                                    AppOpsManager appOpsManager = (AppOpsManager) context
                                            .getSystemService(APP_OPS_SERVICE);
                                    // If the AppOps service is unavailable, hasPermission stays
                                    // false and the user is sent to the overlay settings.
                                    if(appOpsManager != null){
                                        int mode = appOpsManager
                                                .checkOpNoThrow(
                                                        AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                                                        android.os.Process.myUid(), context.getPackageName() );

                                        hasPermission = (Settings.canDrawOverlays(context))
                                                || (mode == AppOpsManager.MODE_ALLOWED);
                                    }
                                }else{
                                    hasPermission = Settings.canDrawOverlays(context);
                                }
                            }else{
                                // Reflection reads Context.APP_OPS_SERVICE, fetches that service
                                // and calls checkOp with the package name, then compares the
                                // result with MODE_ALLOWED. Any exception along the way is
                                // swallowed and leaves hasPermission false.
                                try {
                                    Class clazz = Class.forName("android.content.Context");

                                    Field serviceNameField = clazz.getDeclaredField("APP_OPS_SERVICE");
                                    serviceNameField.setAccessible(true);
                                    Object serviceName = serviceNameField.get(clazz);

                                    if (serviceName instanceof String) {
                                        Object appOpsService = clazz
                                                .getMethod("getSystemService", new Class[]{String.class})
                                                .invoke(context, new Object[]{serviceName});
                                        Class appOpsClass = Class.forName("android.app.AppOpsManager");
                                        Field modeAllowedField = appOpsClass.getDeclaredField("MODE_ALLOWED");
                                        modeAllowedField.setAccessible(true);
                                        Method checkOpMethod = appOpsClass.getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
                                        Object checkResult = checkOpMethod.invoke(appOpsService, new Object[]{Integer.valueOf(24), Integer.valueOf(Binder.getCallingUid()), context.getPackageName()});
                                        int mode = ((Integer) checkResult).intValue();
                                        int modeAllowed = modeAllowedField.getInt(appOpsClass);
                                        if (mode != modeAllowed) {
                                            hasPermission =  false;
                                        }else{
                                            hasPermission = true;
                                        }
                                    }
                                } catch (Exception e) {  }
                            }

                            // Without permission, the overlay settings screen for this package
                            // opens with request code 1 and the floating log window is not
                            // started; with it, DebugLogFloatService starts right away.
                            if(!hasPermission){
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 1);
                            }else{
                                startService(new Intent(AboutActivity.this,DebugLogFloatService.class));
                            }
                        }

                    }
                };
                break;
            default:
                return;
        }
        requireAdminAuth(callback);
    }

    /**
     * Asks for the new password twice. Forgot or cancel in either dialog shows a toast and ends
     * the flow. A mismatch opens a confirm dialog whose positive button restarts from the first
     * prompt, while its other button just closes it.
     */
    public final void changePassword() {
        DialogHelper.showInputDialog(AboutActivity.this, getResources().getString(R.string.please_input_pwd), false, false, true, new InputDialogCallback() {
            @Override
            public void onInput(int _resultCode, boolean _isOnlyHaveNumber, final String pwdFirstTimeInput) {
                if (_resultCode == DialogHelper.INPUT_FORGOT) {
                    ToastUtil.show(getResources().getString(R.string.forget_pwd));
                    return;
                }
                if (_resultCode == DialogHelper.INPUT_CANCEL) {
                    ToastUtil.show(getResources().getString(R.string.cancle));
                    return;
                }
                DialogHelper.showInputDialog(AboutActivity.this, getResources().getString(R.string.please_input_pwd_again), false, false, true, new InputDialogCallback() {
                    @Override
                    public void onInput(int _resultCode, boolean _isOnlyHaveNumber, String pwdSecondTimeInput) {
                        if (_resultCode == DialogHelper.INPUT_FORGOT) {
                            ToastUtil.show(getResources().getString(R.string.forget_pwd));
                            return;
                        }
                        if (_resultCode == DialogHelper.INPUT_CANCEL) {
                            ToastUtil.show(getResources().getString(R.string.cancle));
                            return;
                        }
                        // pwdFirstTimeInput is captured from the outer callback, so the first
                        // entry is compared with the second.
                        if (!pwdFirstTimeInput.equals(pwdSecondTimeInput)) {
                            DialogHelper.showConfirm(AboutActivity.this, getResources().getString(R.string.notice), getResources().getString(R.string.pwd_no_match),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface _dialog, int _which) {
                                            changePassword();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface _dialog, int _which) {
                                        }
                                    });
                            return;
                        }
                        // The confirmed text is parsed as a decimal int; text that is not a valid
                        // int throws NumberFormatException here, before the progress dialog or the
                        // send.
                        final int pwdValue = Integer.parseInt(pwdFirstTimeInput);
                        byte coverCode = 0x01;
                        byte[] pwdByte = ByteUtils.toByteArray(ByteUtils.encodeInt(pwdValue));
                        // The payload is five bytes: the cover code, then the first four bytes
                        // ByteUtils produces for the password, so that array must hold at least
                        // four bytes.
                        byte[] businessDataStr = new byte[]{coverCode, pwdByte[0], pwdByte[1], pwdByte[2], pwdByte[3]};
                        // The progress dialog stays up until the response callback dismisses it.
                        DialogHelper.showProgress(AboutActivity.this,getString(R.string.pwd_modifing),null);
                        BleSender.send("0107", businessDataStr, new ResponseCallback() {
                            @Override
                            public void onResponse(String deviceMac, int _businessState, int _resultCode, byte[] bytResult) {
                                // Business state 0 is handled as success; any other value takes
                                // the failure branch.
                                DialogHelper.dismissProgress();
                                if(_businessState == 0){
                                    // The stored "user_pwd" is cleared to an empty string once the
                                    // change succeeds.
                                    DateUtil.putString("user_pwd","");
                                    DialogHelper.showConfirm(AboutActivity.this, getString(R.string.notice), getString(R.string.pwd_modify_success_restart),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface _dialog, int _which) {
                                                    // Confirming disconnects through the shared
                                                    // RadarStateFragment instance and closes this
                                                    // screen.
                                                    RadarStateFragment.instance.disconnectDevice();
                                                    finish();
                                                }
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface _dialog, int _which) {
                                                }
                                            });
                                }else{
                                    String failMessage = getString(R.string.pwd_modify_fail);
                                    // The failure notice is shown on MainActivity's stored context
                                    // rather than on this activity, with its own confirm and
                                    // cancel listeners.
                                    Context mainContext = MainActivity.activityContext;
                                    DialogHelper.showConfirm(mainContext, mainContext.getString(R.string.notice), failMessage, new NoticeConfirmListener(), new NoticeCancelListener());
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public void requireAdminAuth(final PasswordCallback callback){
        // Once a correct admin password has been entered, adminVerified stays true for the life of
        // the process, and every later call runs the callback at once with true.
        if(MyApplication.adminVerified){callback.onResult(true);return;}
        String prompt = getString(R.string.please_input_admin_pwd);
        InputDialogCallback inputCallback = new InputDialogCallback() {
            @Override
            public void onInput(int _resultCode, boolean _isOnlyHaveNumber, String inputedPwd) {

                // Only result code 0 is checked; any other code does nothing and the callback
                // never runs.
                if (_resultCode == 0) {
                    // The expected password is rebuilt on each attempt from fixed digits around
                    // the current month and day, so it differs from day to day. A wrong entry
                    // shows an error toast and leaves adminVerified false, and the callback is
                    // only ever called with true.
                    String correctPwd = "12"+DateUtil.format("MMdd")+"34";
                    if (inputedPwd.equals(correctPwd)) {
                        MyApplication.adminVerified = true;
                        callback.onResult(true);
                    } else {
                        ToastUtil.show(getString(R.string.input_admin_pwd_error));
                    }
                }
            }
        };
        // The field is built in code with a text-password input type, so typed characters are
        // masked.
        EditText et = new EditText(AboutActivity.this);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        DialogHelper.showViewDialog(this, prompt, et, new InputConfirmListener(inputCallback, et), new InputCancelListener(inputCallback));
    }


    /**
     * Download progress dialog, created by message 1 and updated by message 2 on the handler.
     */
    public ProgressDialog progressDialog = null;

    /**
     * The Handler binds to the looper of the thread that builds the activity, the main thread, so
     * work on other threads can post messages here to touch the dialog.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 1 creates and shows a non-cancelable horizontal dialog with a range of 0
                // to 100.
                case 1:
                    //展示下载进度
                    progressDialog = new ProgressDialog(AboutActivity.this);
                    progressDialog.setTitle(getString(R.string.downing_newest_ver));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    break;
                case 2:
                    // Message 2 carries the progress as an Integer in obj and is ignored when no
                    // dialog is showing. An obj of 45 moves the bar to 45, while 100 or more fills
                    // the bar and dismisses the dialog.
                    if(progressDialog!= null && progressDialog.isShowing()){
                        int progress = (int) msg.obj;
                        progressDialog.setProgress(progress);
                        if (progress >= 100) {
                            progressDialog.dismiss();
                        }
                    }
                    break;
            }
        }
    };




    /**
     * Derives both the download URL and the local file name from one argument. It then installs a
     * file already in the stored download folder, or asks the user before downloading.
     */
    public static void downloadAndInstall(final AboutActivity activity, String fileNameOrURL, int _length) {
        String localAPKDir = null;
        String downloadAPKURL = null;
        String localAPKName = null;
        // A value starting with "http" is a full URL, and the file name is everything after its
        // last slash, so ".../files/app.apk" gives "app.apk"; any other value is a file name
        // appended to PacketLogger.serverFile.
        if(fileNameOrURL.startsWith("http")){    //传的是链接
            downloadAPKURL =  fileNameOrURL;
            localAPKName =  fileNameOrURL.substring(fileNameOrURL.lastIndexOf("/")+1);
        }else{                                  //传的是文件名 需要拼接URL
            localAPKName =  fileNameOrURL;
            downloadAPKURL =  PacketLogger.serverFile + localAPKName;
        }
        // The folder comes from the value stored under "downDir"; when none is stored, the file
        // counts as not downloaded.
        localAPKDir = DateUtil.getString("downDir");
        //判断本地是否已经下载好APK
        boolean isLocalExsit = false;
        if (localAPKDir != null) {
            if (new File(localAPKDir, localAPKName).exists()) {
                isLocalExsit = true;
            }
        }

        if (isLocalExsit) {
            //提示安装
            DateUtil.installApk(activity, new File(localAPKDir, localAPKName));
        } else {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(R.layout.view_update_notice, null);
            CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkbox);
            // The update notice layout's checkbox is hidden in this dialog; confirming hands the
            // file name and URL to DownloadConfirmListener, and cancelling goes to
            // DownloadCancelListener.
            checkBox.setVisibility(View.GONE);
            DialogHelper.showViewDialog(activity, activity.getString(R.string.notice), dialogView, new DownloadConfirmListener(activity,localAPKName,downloadAPKURL), new DownloadCancelListener(activity));
        }
    }

}
