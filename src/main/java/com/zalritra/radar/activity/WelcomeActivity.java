/*
 * Runs the splash screen: it posts a request for base config, and once the ConfigCallback reports
 * back it logs device details and waits 2000 ms on a Timer thread. If the stored agreeNotice flag
 * is "1", it goes straight to the permission check. Otherwise noticeHandler shows the agreement
 * dialog on the main thread, and accepting it stores the flag and then runs the same check. The
 * permission result either opens MainActivity and finishes this screen or shows a retry dialog,
 * with permissionRetries shared between the result handler and that dialog.
 */
package com.zalritra.radar.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import common.ConfigCallback;

import com.alibaba.fastjson.JSONObject;
import com.zalritra.radar.MyApplication;
import com.zalritra.radar.R;

import callback.BoolCallback;

import dialog.DialogHelper;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import util.DateUtil;
import util.DeviceUtil;
import util.Logger;
import util.PacketLogger;
import util.ToastUtil;

public class WelcomeActivity extends Activity {

    public static final int DEFAULT_FLAG = 0;

    /**
     * The field is initialized while the activity is constructed on the main thread, so the
     * no-argument Handler uses the main looper. The Timer task posts here because the dialog must
     * be built on that thread, and the message's contents are ignored.
     */
    @SuppressLint("HandlerLeak")
    public Handler noticeHandler = new Handler()
    {
        public void handleMessage(@NonNull Message msg)
        {
            View customView = LayoutInflater.from(WelcomeActivity.this).inflate(R.layout.view_agree_notice,null);
            customView.findViewById(R.id.btnUser).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtil.show(getString(R.string.use_agreement));
                }
            });
            customView.findViewById(R.id.btnSecret).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The privacy page URL is built from PacketLogger.serverDown at click time, so
                    // a value set by applyServerConfig is picked up.
                    String url = PacketLogger.serverDown + "/ziliao/doc/" + getString(R.string.radar_yinsi_fileName) + ".html";
                    WebViewActivity.startWithUrl(WelcomeActivity.this,url,getString(R.string.app_book));
                }
            });

            DialogHelper.showViewDialog(WelcomeActivity.this,
                    getString(R.string.notice),
                    customView,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The timer task compares agreeNotice against exactly "1", so storing
                            // it here makes that check skip this dialog from then on.
                            DateUtil.putString("agreeNotice","1");
                            checkPermissions();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining ends the whole process, not just this activity, so nothing
                            // past the splash runs without agreeing.
                            System.exit(0);
                        }
                    });
        }
    };

    //读取本地储存的服务器地址
    public static void applyServerConfig(WelcomeActivity activity)
    {
        // Each of the three keys in the "config" preferences overrides its PacketLogger field only
        // when non-empty; a missing key reads as "" and leaves the existing value in place.
        String serverApi = MyApplication.instance.getSharedPreferences("config", Context.MODE_PRIVATE).getString("serverApi","");
        if(!TextUtils.isEmpty(serverApi)) PacketLogger.serverApi = serverApi;

        String serverFile = MyApplication.instance.getSharedPreferences("config", Context.MODE_PRIVATE).getString("serverFile","");
        if(!TextUtils.isEmpty(serverFile)) PacketLogger.serverFile = serverFile;
        String serverDown = MyApplication.instance.getSharedPreferences("config", Context.MODE_PRIVATE).getString("serverDown","");
        if(!TextUtils.isEmpty(serverDown)) PacketLogger.serverDown = serverDown;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater localinflater = LayoutInflater.from(this);
        View welcomeView = localinflater.inflate(R.layout.activity_welcome, null);
        setContentView(welcomeView);

        // Passed to ConfigCallback with the config request below; the result flag it receives is
        // not read, so the splash proceeds the same way whatever outcome is reported.
        BoolCallback callback = new BoolCallback() {
            @Override
            public void onResult(boolean result) {
                //打印调试信息
                Logger.log("手机厂商：" + Build.BRAND);
                Logger.log("手机型号：" + Build.MODEL);
                Logger.log("手机当前系统语言：" + Locale.getDefault().getLanguage());
                Logger.log("Android系统版本号：" + Build.VERSION.RELEASE);
                Logger.log("手机UniqueId：" + DeviceUtil.getUniqueId());

                // The decision waits 2000 ms on a Timer thread, which keeps the splash visible at
                // least that long after the result. A splash left meanwhile decides nothing.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling inside the one-shot task lets the Timer's background thread
                        // end once this run returns.
                        timer.cancel();
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        //同意隐私政策
                        if("1".equals(DateUtil.getString("agreeNotice")))
                        {
                            checkPermissions();
                        }
                        else{
                            // The dialog is not built here because this runs on the Timer thread;
                            // the message hands the work to noticeHandler on the main thread.
                            noticeHandler.sendEmptyMessage(1);
                        }
                    }
                }, 2000);
            }
        };

        //获取配置
        PacketLogger.post("/config/base",new JSONObject(),new ConfigCallback(this,callback));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 is the one checkPermissions uses; any other code is ignored.
        switch (requestCode)
        {
            case 1:
                // An interrupted request delivers no results: not allowed.
                boolean isAllowed = grantResults.length > 0;
                // A single denied entry is enough: with results GRANTED, DENIED, GRANTED the loop
                // stops at the second entry and the retry dialog is shown.
                for (int result : grantResults)
                {
                    if (result == PackageManager.PERMISSION_DENIED)
                    {
                        isAllowed = false;
                        break;
                    }
                }
                if(isAllowed)
                {
                    openMainActivity();
                }
                else{
                    // The count is incremented before the dialog shows, so the confirm button sees
                    // 1, 2, 3 and so on. After the first and second denial it asks again; from the
                    // third denial on it only shows a toast pointing to the system settings.
                    permissionRetries ++;
                    DialogHelper.showConfirm(this,getString(R.string.notice), getString(R.string.please_open_location_ble_media),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(permissionRetries > 2)
                                    {
                                        ToastUtil.show(getString(R.string.please_to_setting_for_grant));
                                    }
                                    else{
                                        checkPermissions();
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling the retry dialog ends the process, like declining
                                    // the agreement.
                                    System.exit(0);
                                }
                            });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts denials for this activity instance; nothing in this class resets it.
     */
    public int permissionRetries = 0;

    public final void checkPermissions()
    {
        // Below API 23 permissions are granted at install, so there is nothing to ask and
        // MainActivity opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the
            // sum is 0 only when all five are granted. Two missing ones give -2 and trigger a
            // request for the whole list.
            int checkAll = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            checkAll += checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            checkAll += checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            checkAll += checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            checkAll += checkSelfPermission(Manifest.permission.CAMERA);
            if(checkAll != 0) requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
            else openMainActivity();
        } else
            openMainActivity();
    }

    public final void openMainActivity()
    {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        this.finish();
    }
}
