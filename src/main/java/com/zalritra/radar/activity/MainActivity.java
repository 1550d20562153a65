/*
 * Hosts the app's four-tab main screen and ties it to a BLE radar device, a one-off location
 * lookup and software updates. onCreate builds the tabs and menus through initViews, asks for
 * permissions, starts an update thread and an app-version check, and creates the shared
 * BluetoothClient. Permission and settings results flow through onRequestPermissionsResult and
 * onActivityResult into startLocating, whose fix is reverse-geocoded on a worker thread into the
 * static lastAddress. Firmware and APK downloads show progress through MainHandler and
 * updateHandler. Both the options menu and the popup menu funnel their item ids into onItemClick.
 */
package com.zalritra.radar.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import adapter.TabFragmentAdapter;

import ble.BleSender;
import callback.ResponseCallback;

import callback.ApkDownloadCallback;
import callback.ApkDownloadConfirmListener;
import callback.ApkUpdateCancelListener;
import callback.AppVersionCallback;
import callback.DownloadFinishListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fe.library.TabContainerView;
import com.inuker.bluetooth.library.BluetoothClient;
import com.zalritra.radar.MyApplication;
import com.zalritra.radar.R;
import com.zalritra.radar.fragment.FalseAlarmFragment;
import com.zalritra.radar.fragment.ParaFragment;
import com.zalritra.radar.fragment.RadarStateFragment;
import com.zalritra.radar.fragment.SoftwareManagerFragment;
import com.zalritra.radar.view.RadarStatusImageView;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.callback.StringCallback;

import config.AppConfig;

import dialog.DialogHelper;
import dialog.MenuPopup;

import listener.OnTabSelectedListener;

import state.ConnectionState;
import model.Tab;

import statusbar.StatusBarUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import util.DateUtil;
import util.AppState;
import util.PacketLogger;
import util.ExceptionLogger;
import util.ShareUtil;
import util.Logger;
import util.UpdateManager;
import util.ToastUtil;

/**
 * Serves as the tab listener for the tab container and as the click listener for MenuPopup, so
 * selections from both end in onTabSelected and onItemClick.
 */
public class MainActivity extends AppCompatActivity implements OnTabSelectedListener, MenuPopup.OnItemClickListener {
    /**
     * Assigned in onCreate each time the activity is created; being static, it outlives this
     * instance.
     */
    public static BluetoothClient bluetoothClient;
    public TabContainerView tabContainer;
    /**
     * Index i of fragments, selectedIcons and unselectedIcons describes the same tab; index 3 must
     * stay the FalseAlarmFragment because onTabSelected casts it.
     */
    public Fragment[] fragments;
    public int[] selectedIcons;
    public int[] unselectedIcons;
    /**
     * Target of the overridden setTitle, so it must be looked up before any title is set.
     */
    public TextView titleView;
    /**
     * Built while the activity is constructed on the main thread, so messages to it are handled on
     * the main looper.
     */
    public MainHandler handler = new MainHandler(this);
    /**
     * Time in ms of the last back press; 0 means there has been no earlier press.
     */
    public long lastBackPressTime = 0;
    /**
     * Set to this activity in onCreate; reverseGeocode builds its Geocoder from it.
     */
    public static Context activityContext;

    /**
     * Assigned by requestLocation; the listener uses it to unregister after the first fix.
     */
    public static LocationManager locationManager;
    /**
     * Written by reverseGeocode on worker threads; volatile so reads on other threads see the
     * latest address.
     */
    public static volatile Address lastAddress;
    public static boolean locationReady, permissionGranted, firstRun = true;
    /**
     * Indicator views driven by ParaFragment.studyCallback, which initViews installs.
     */
    public RadarStatusImageView greenStatusView, secondStatusView;

    /**
     * Tab 3 holds FalseAlarmFragment: selecting it reloads its points with a null argument, while
     * selecting any other tab calls stopShowing, even when tab 3 was not the previous tab.
     */
    @Override
    public void onTabSelected(Tab tab) {
        // The title array is indexed by tab position, so it needs an entry for every tab.
        setTitle(getResources().getStringArray(R.array.titleArray)[tab.position]);
        //如果不是误报数据tab,则停止显示
        if (tab.position != 3) {
            ((FalseAlarmFragment) fragments[3]).stopShowing();
        } else {
            ((FalseAlarmFragment) fragments[3]).loadFalseAlarmPoints(null);
        }
    }

    /**
     * Static nested handler holding only a weak reference, so queued messages do not keep a
     * destroyed activity alive.
     */
    public static class MainHandler extends Handler {
        public WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected the message is dropped.
            MainActivity mainActivity = activityRef.get();
            if (mainActivity == null) {
                return;
            }
            // Message codes: 1 shows a cancellable progress with msg.obj as text, 2 closes it, 3
            // toasts msg.obj, 4 finishes an update, 5 asks the device to cancel one, 6 disconnects
            // the device.
            switch (msg.what) {
                case 1:
                    // msg.obj must be non-null here and in case 3, since toString is called on it.
                    DialogHelper.showProgress(mainActivity, msg.obj.toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancelling clears the isUpdating flag and replaces the dialog with a
                            // 'cancelling' progress that has no click listener; in this class
                            // message 2 is what dismisses it.
                            AppState.getInstance().isUpdating = false;
                            DialogHelper.dismissProgress();
                            DialogHelper.showProgress(mainActivity,
                                    mainActivity.getString(R.string.cancling), null);
                        }
                    });
                    break;
                case 2:
                    DialogHelper.dismissProgress();
                    // Clearing the keep-screen-on window flag has no effect when it is not set.
                    mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 3:
                    ToastUtil.show(msg.obj.toString());
                    break;
                case 4:
                    mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    DialogHelper.showConfirm(mainActivity, mainActivity.getString(R.string.notice),
                            mainActivity.getString(R.string.update_complete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }, null);
                    // isUpdating is cleared after the confirm dialog is shown and before the
                    // version read below is sent.
                    AppState.getInstance().isUpdating = false;
                    //更新之后从雷达主板读取软件版本号
                    BleSender.send("0002", null, new ResponseCallback() {
                        @Override
                        public void onResponse(String s, int sendSeq, int paketCount, byte[] res) {
                            PacketLogger.logPacket(s, null, res);
                            // The response bytes are decoded with the platform default charset.
                            ParaFragment.softwareVersion = new String(res);
                            // Assumes the static version views of both fragments are non-null at
                            // this point.
                            SoftwareManagerFragment.softwareVersionView.setText(ParaFragment.softwareVersion);
                            RadarStateFragment.softwareVerView.setText(ParaFragment.softwareVersion);
                            // Anti-theft mode is inferred from the version text containing
                            // "ITS_A".
                            ParaFragment.isAntiTheft = ParaFragment.softwareVersion.contains("ITS_A");
                            RadarStateFragment.setWorkModel(ParaFragment.isAntiTheft);
                            try {
                                // The fifth underscore-separated part is parsed as an int and
                                // compared with 210425: "A_B_C_D_210400" gives true and
                                // "A_B_C_D_210501" false; fewer parts or a non-numeric part
                                // throws, is caught, and leaves isVersionOld unchanged.
                                ParaFragment.isVersionOld = Integer.parseInt(ParaFragment.softwareVersion.split("_")[4]) <= 210425;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                case 5:
                    //取消APP
                    BleSender.send("00F9", new byte[0], new ResponseCallback() {
                        @Override
                        public void onResponse(String s, int sendSeq, int paketCount, byte[] res) {
                            if (sendSeq != 0) {
                                DialogHelper.showConfirm(mainActivity, mainActivity.getString(R.string.notice),
                                        mainActivity.getString(R.string.cancle_update_exception), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                return;
                            }
                            // On success the handler posts message 2 to itself, reusing it to
                            // dismiss progress and clear keep-screen-on.
                            MainHandler.this.sendEmptyMessage(2);
                        }
                    });
                    break;
                case 6:
                    // When RadarStateFragment.instance is null this message has no effect.
                    RadarStateFragment instance = RadarStateFragment.instance;
                    if (instance != null) {
                        instance.disconnectDevice();
                    }
                    break;
            }
        }
    }

    /**
     * Single listener handed to requestSingleUpdate; static so the static requestLocation can pass
     * it.
     */
    public static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A null location is ignored and the listener stays registered.
            if (location != null) {
                // geocoding goes to the network: off the main thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        reverseGeocode(location);
                    }
                }).start();
                //只定位一次，移除监听
                if (locationManager != null) {
                    // Uses the static manager set by requestLocation, which is null until a
                    // request has been made, hence the guard.
                    locationManager.removeUpdates(MainActivity.locationListener);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Order matters: initViews must run before setTitle, because the overridden setTitle writes
     * into titleView, which initViews looks up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored statically first so the geocoder has a context as soon as locating starts.
        activityContext = this;
        setContentView(R.layout.activity_main);

        try {
            //手动设置状态栏
            int color = getResources().getColor(R.color.colorPrimaryDark);
            // setStatusBarColor only takes effect when the window draws system bar backgrounds and
            // FLAG_TRANSLUCENT_STATUS is not set, hence the two flag changes before it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(StatusBarUtil.calculateStatusColor(color, 0));

            initViews();
            setTitle(R.string.radar_state);

            // May request permissions asynchronously; in that case locating continues in
            // onRequestPermissionsResult.
            checkPermissions();

            //检查更新
            UpdateManager downloadThread = new UpdateManager(MyApplication.instance, PacketLogger.serverDown + "/Ajax/download.ashx?id=239");
            // The listener is attached before start so it is in place whenever the thread
            // finishes.
            downloadThread.listener = new DownloadFinishListener(this);
            downloadThread.start();

            //检测APK：
            AppVersionCallback callback = new AppVersionCallback(this);
            JSONObject params = new JSONObject();
            // Sends the installed version code; AppVersionCallback handles the server's reply.
            params.put("currVerCode", DateUtil.getVersionCode());
            PacketLogger.post("/app/checkAppVer", params, callback);

            //初始化蓝牙
            bluetoothClient = new BluetoothClient(this);
            // Without BLE support, both buttons of the notice toast and end the process with
            // System.exit(0); the return also skips the build-info log.
            if (!bluetoothClient.isBleSupported()) {
                //设备不支持,直接退出
                DialogHelper.showConfirm(MainActivity.this, getString(R.string.notice),
                        getString(R.string.device_no_support), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ToastUtil.show("蓝牙不支持");
                                System.exit(0);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ToastUtil.show("蓝牙不支持");
                                System.exit(0);
                            }
                        });
                return;
            }

        } catch (Exception e) {
            // Any exception during setup is logged and swallowed, so the activity keeps whatever
            // was built before the failure.
            e.printStackTrace();
            ExceptionLogger.log(e);
        }

        Logger.debug("============>" + AppConfig.buildInfo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches checkPermissions; a single denied permission counts as refusal,
        // while an empty result array counts as all granted.
        if (requestCode == 1) {
            boolean allGranted = true;
            for (int grant : grantResults) {
                if (grant == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                Log.i("ZLB", "onRequestPermissionsResult: 用户允许权限");
                // Same location branch as in checkPermissions, now that the permissions are
                // granted.
                if (isLocationEnabled()) {
                    Logger.debug("定位已打开");
                    startLocating();
                } else {
                    Logger.debug("定位未打开");
                    promptEnableLocation();
                }
            } else {
                Log.i("ZLB", "onRequestPermissionsResult: 拒绝搜索设备权限");
                ToastUtil.show(getString(R.string.please_restart_app_and_request_permssion));
            }
        }
    }

    /**
     * Needs a connection and a version string already shown in SoftwareManagerFragment; it asks
     * the server for the newest firmware for this radar and, once the user confirms, hands the
     * reply's data object to downloadFirmware.
     */
    public void checkNewestSoftware() {
        if (BleSender.connection == null) {
            ToastUtil.show(getResources().getString(R.string.please_connect_device));
            return;
        }
        // The current version is taken from the view text, not from ParaFragment.softwareVersion;
        // trimming makes blank text count as empty.
        String currentSoftversion = SoftwareManagerFragment.softwareVersionView.getText().toString().trim();
        if (currentSoftversion.length() <= 0) {
            if (BleSender.connection != null) {
                // 提示当前蓝牙没有读到版本号
                ToastUtil.show(getString(R.string.no_ver_error));
            } else {
                //提示未连接
                ToastUtil.show(getString(R.string.please_connect_device));
            }
        } else {
            //发起网络更新请求
            DialogHelper.showProgress(this, getString(R.string.downing_newest_ver), null);

            JSONObject params = new JSONObject();
            params.put("radarSn", RadarStateFragment.getDeviceId());
            params.put("currentSoftver", currentSoftversion);
            // Posts radarSn and currentSoftver; both the error and the response path dismiss the
            // progress dialog shown above.
            PacketLogger.post("/soft/getNewestSoft", params, new StringCallback() {

                @Override
                public void onError(Request request, Exception e) {
                    ToastUtil.show(getString(R.string.error_common));
                    ExceptionLogger.log(e);
                    DialogHelper.dismissProgress();
                }

                @Override
                public void onResponse(Object response) {
                    String resultStr = (String) response;
                    DialogHelper.dismissProgress();
                    Logger.debug(resultStr);
                    JSONObject responseObj = JSON.parseObject(resultStr);
                    // A code of 0 means success; any other code shows the server's message field.
                    // On success data must hold fileName, and downloadFirmware later reads fileUrl
                    // from it too.
                    int code = responseObj.getInteger("code");
                    if (code != 0) {
                        ToastUtil.show(responseObj.getString("message"));
                    } else {
                        //提示用户更新
                        DialogHelper.showConfirm(MainActivity.this, getString(R.string.notice),
                                getString(R.string.confirm_update) + "\n" + responseObj.getJSONObject("data").getString("fileName"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //确认更新
                                        JSONObject data = responseObj.getJSONObject("data");
                                        // hasReBooted is false because this update is started by
                                        // the user from the menu.
                                        downloadFirmware(MainActivity.this, data, currentSoftversion, false);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //不再更新
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Shows a progress dialog and downloads data.fileUrl, passing MyApplication.softDir and
     * data.fileName to FirmwareDownloadCallback together with data, hasReBooted and
     * currentSoftversion, which that callback handles.
     */
    public static void downloadFirmware(final MainActivity context, final JSONObject data, final String currentSoftversion, final boolean hasReBooted) {
        DialogHelper.showProgress(context, context.getString(R.string.downing_newest_ver), null);
        PacketLogger.download(data.getString("fileUrl"),
                new FirmwareDownloadCallback(context, MyApplication.softDir, data.getString("fileName"), data, hasReBooted, currentSoftversion));
    }

    //下载新版本APK
    public static void downloadApk(MainActivity context, String url, String targetFileName) {
        Logger.debug("新版本APK下载地址：" + context.apkUrl);
        // Message 1 builds the progress dialog before the download starts, so progress messages
        // (code 2) have a dialog to update.
        context.updateHandler.sendEmptyMessage(1);
        // ApkDownloadCallback receives the target directory and file name for the downloaded APK.
        PacketLogger.download(url, new ApkDownloadCallback(context, MyApplication.softDir, targetFileName));
    }

    //用于进度条变化和下载APK
    @SuppressLint("HandlerLeak")
    public Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    //准备显示下载进度
                    progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setTitle(getString(R.string.downing_newest_ver));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.setCancelable(false);
                    // The button only dismisses the dialog and shows a toast; nothing here stops
                    // the download, and later code 2 messages are ignored because the dialog is no
                    // longer showing.
                    progressDialog.setButton(getString(R.string.back_down), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ToastUtil.show(getString(R.string.has_change_to_back_down));
                            progressDialog.dismiss();
                        }
                    });
                    progressDialog.show();
                    break;
                case 2:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // msg.obj must be a boxed Integer percent: 42 sets the bar to 42, while
                        // 100 or more also dismisses it. Messages arriving while no dialog is
                        // showing are dropped.
                        int pro = (int) msg.obj;
                        progressDialog.setProgress(pro);
                        if (pro >= 100) {
                            progressDialog.dismiss();
                        }
                    }
                    break;
            }
        }
    };

    public String apkUrl;
    /**
     * Created anew for every code 1 message; null until the first one arrives.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Installs a cached APK or offers a download. A value starting with "http" is taken as a full
     * URL whose file name is the text after the last '/', so ".../files/app.apk" gives "app.apk";
     * any other value is a file name appended to PacketLogger.serverFile.
     */
    public static void openOrDownloadApk(final MainActivity context, String installFileName, final int versionCode/*新版本号*/) {
        String downloadUrl;
        String fileName;
        if (installFileName.startsWith("http")) {
            int lastIndexOf = installFileName.lastIndexOf("/");
            downloadUrl = installFileName;
            fileName = installFileName.substring(lastIndexOf + 1);
        } else {
            downloadUrl = PacketLogger.serverFile + installFileName;
            fileName = installFileName;
        }
        //已下载的文件存放目录
        String localDir = DateUtil.getString("downDir");
        //文件已经下载，则直接安装,否则下载完之后再安装
        File targetFile = new File(localDir, fileName);
        // With a null directory, new File treats fileName alone as the path, but the null check
        // sends that case to the download dialog anyway.
        if (localDir == null || !targetFile.exists()) {
            // The notice view is inflated without a parent and shared with the cancel listener,
            // which also receives the new version code.
            View view = LayoutInflater.from(context).inflate(R.layout.view_update_notice, null);
            DialogHelper.showViewDialog(context, context.getString(R.string.notice),
                    view, new ApkDownloadConfirmListener(context, fileName, downloadUrl), new ApkUpdateCancelListener(context, view, versionCode));
        } else {
            // No version check happens here before the existing file is handed to installApk.
            DateUtil.installApk(context, targetFile);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("onActivityResult==>" + resultCode);
        if (requestCode == 2) {
            //定位
            if (isLocationEnabled()) {
                startLocating();
            } else {
                DialogHelper.showConfirm(this, getString(R.string.notice), getString(R.string.cannot_use_ble_please_open_location),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                promptEnableLocation();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
        }
    }

    @Override
    public void onBackPressed() {
        //双击退出
        if (lastBackPressTime == 0 || (System.currentTimeMillis() - lastBackPressTime) > 1000) {
            lastBackPressTime = System.currentTimeMillis();
            ToastUtil.show(getString(R.string.press_back_again_to_exit));
        } else {
            Logger.debug("退出APP，再见！");
            System.exit(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Logger.debug("item.getOrder()==>" + item.getOrder());
        onItemClick(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    //弹出菜单和选项菜单共用的菜单处理
    @Override
    public void onItemClick(int id) {
        switch (id) {
            case 0:
                startActivity(new Intent(this, PdfViewActivity.class).putExtra("fileName", "chanpin_shouce.pdf"));
                break;
            case 1:
                startActivity(new Intent(this, PdfViewActivity.class).putExtra("fileName", "app_shouce.pdf"));
                break;
            case 2:
                //分享最新的异常日志
                File newest = null;
                // listFiles returns null when the path is not a readable directory, which, like a
                // null logDir, leads to the no-log toast.
                File[] logs = ExceptionLogger.logDir == null ? null : new File(ExceptionLogger.logDir).listFiles();
                if (logs != null) {
                    for (File log : logs) {
                        // Directories are skipped; the file with the greatest lastModified wins,
                        // and on ties the first one found is kept.
                        if (log.isFile() && (newest == null || log.lastModified() > newest.lastModified())) {
                            newest = log;
                        }
                    }
                }
                if (newest == null) {
                    ToastUtil.show(getString(R.string.no_log));
                } else {
                    ShareUtil.shareFile(this, newest.getPath());
                }
                break;
            case 3:
                startActivity(new Intent(this, RadarLogActivity.class));
                break;
            case 4:
                startActivity(new Intent(this, AlarmActivity.class));
                break;
            case 5:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case 6:
                checkNewestSoftware();
                break;
            case 7:
                startActivity(new Intent(this, SuperParaActivity.class));
                break;
            case 10:
                startActivity(new Intent(this, TestActivity.class));
                break;
            case 11:
                startActivity(new Intent(this, RemoteDebugActivity.class));
                break;
            case 12:
                tabContainer.setCurrentItem(2);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            menu.clear();
        }
        menu.add(0, 0, 0, getString(R.string.chanpin_shouce));
        menu.add(0, 1, 1, getString(R.string.app_shouce));
        menu.add(0, 2, 2, getString(R.string.error_report));
        if (ConnectionState.advancedMode) {
            menu.add(0, 3, 3, getString(R.string.radar_log));
            menu.add(0, 7, 4, getString(R.string.super_para));
            menu.add(0, 4, 5, getString(R.string.alarm));
            menu.add(0, 6, 6, getString(R.string.onkey_update));
            menu.add(0, 12, 7, getString(R.string.down_code_update));
        }
        menu.add(0, 5, 8, getString(R.string.about));
        menu.add(0, 10, 10, "测试页面");
        menu.add(0, 11, 11, getString(R.string.remote_debug));
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Looks up views, builds the four tab fragments with their icon pairs, attaches the popup menu
     * to the more button and installs ParaFragment.studyCallback, which drives the two indicator
     * views.
     */
    public final void initViews() {
        titleView = findViewById(R.id.tvTitle);
        greenStatusView = findViewById(R.id.iv1);
        secondStatusView = findViewById(R.id.iv2);
        unselectedIcons = new int[]{R.mipmap.icon_main, R.mipmap.icon_work, R.mipmap.icon_app, R.mipmap.icon_mine};
        selectedIcons = new int[]{R.mipmap.icon_main_selected, R.mipmap.icon_work_selected, R.mipmap.icon_app_selected, R.mipmap.icon_mine_selected};
        fragments = new Fragment[4];
        fragments[0] = new RadarStateFragment();
        fragments[1] = new ParaFragment();
        fragments[2] = new SoftwareManagerFragment();
        fragments[3] = new FalseAlarmFragment();
        tabContainer = findViewById(R.id.tab_containerview_main);
        tabContainer.setAdapter(new TabFragmentAdapter(this, fragments, getSupportFragmentManager(),
                getResources().getStringArray(R.array.titleArray),
                getResources().getColor(R.color.colorPrimary),
                unselectedIcons, selectedIcons));
        tabContainer.setOnTabSelectedListener(this);
        // The popup offers the same ids as onPrepareOptionsMenu except the test page (10), with
        // remote debug placed before about.
        findViewById(R.id.ivMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<MenuPopup.PopupItem> menus = new ArrayList<>();
                menus.add(new MenuPopup.PopupItem(0, getString(R.string.chanpin_shouce)));
                menus.add(new MenuPopup.PopupItem(1, getString(R.string.app_shouce)));
                menus.add(new MenuPopup.PopupItem(2, getString(R.string.error_report)));
                if (ConnectionState.advancedMode) {
                    menus.add(new MenuPopup.PopupItem(3, getString(R.string.radar_log)));
                    menus.add(new MenuPopup.PopupItem(7, getString(R.string.super_para)));
                    menus.add(new MenuPopup.PopupItem(4, getString(R.string.alarm)));
                    menus.add(new MenuPopup.PopupItem(6, getString(R.string.onkey_update)));
                    menus.add(new MenuPopup.PopupItem(12, getString(R.string.down_code_update)));
                }
                menus.add(new MenuPopup.PopupItem(11, getString(R.string.remote_debug)));
                menus.add(new MenuPopup.PopupItem(5, getString(R.string.about)));

                MenuPopup menuPopup = new MenuPopup(MainActivity.this, menus);
                menuPopup.listener = MainActivity.this;
                View anchor = findViewById(R.id.ivMore);
                // The x offset is 20 dp rounded to px minus the popup width, and y is -10 dp: at
                // density 2 that is 40 minus the width and (int)(-19.5) = -19, since the cast
                // truncates toward zero.
                if (!menuPopup.isShowing()) {
                    //偏移量由dp换算为px
                    menuPopup.showAsDropDown(anchor,
                            (int) (menuPopup.contentView.getContext().getResources().getDisplayMetrics().density * 20.0F + 0.5F)
                                    - menuPopup.getWidth(),
                            (int) (menuPopup.contentView.getContext().getResources().getDisplayMetrics().density * -10.0F + 0.5F));
                } else {
                    menuPopup.dismiss();
                }
            }
        });

        // Only sendSeq 0, a successful read, is handled; res needs at least 8 bytes because bytes
        // 1 and 7 are read.
        ParaFragment.studyCallback = new ResponseCallback() {
            @Override
            public void onResponse(String s, int sendSeq, int paketCount, byte[] res) {
                switch (sendSeq) {
                    case 0:
                        //读取成功
                        byte greenbyte = res[1];
                        byte secondByte = res[7];
                        // byteToBits puts the lowest bit at index 7, so green is bit 0 of res[1],
                        // taiStatus is bit 0 and jiangStatus bit 1 of res[7]; for example res[7] =
                        // 0x02 gives bits2[6] = 1, so only jiangStatus is true.
                        byte[] bits1 = byteToBits(greenbyte);
                        byte[] bits2 = byteToBits(secondByte);
                        //增加绿灯亮状态显示
                        boolean greenStatus = (bits1[7] == 1);
                        boolean taiStatus = (bits2[7] == 1);
                        boolean jiangStatus = (bits2[6] == 1);

                        Logger.debug(String.format("greenStatus:%s, taiStatus:%s,jiangStatus:%s",
                                greenStatus, taiStatus, jiangStatus));

                        if (greenStatus) {
                            // Each reading with the bit set resets remainingMs to the full
                            // lightDuration before restarting the countdown; a clear bit hides the
                            // view at once.
                            greenStatusView.remainingMs = greenStatusView.lightDuration;
                            if (greenStatusView.getVisibility() != View.VISIBLE) {
                                greenStatusView.setVisibility(View.VISIBLE);
                            }
                            greenStatusView.startCountdown();
                        } else {
                            greenStatusView.remainingMs = 0;
                            greenStatusView.setVisibility(View.GONE);
                        }
                        //检查信息异常
                        if (taiStatus && jiangStatus) {
                            // With both bits set, secondStatusView is left as it was and the
                            // reading is only logged.
                            Logger.error("抬降杆信息异常：不可同时为true");
                        } else {
                            if (taiStatus) {
                                secondStatusView.remainingMs = secondStatusView.lightDuration;
                                if (secondStatusView.getVisibility() != View.VISIBLE) {
                                    secondStatusView.setVisibility(View.VISIBLE);
                                }
                                secondStatusView.setImageResource(R.mipmap.icon_tai);
                            } else if (jiangStatus) {
                                secondStatusView.remainingMs = secondStatusView.lightDuration;
                                if (secondStatusView.getVisibility() != View.VISIBLE) {
                                    secondStatusView.setVisibility(View.VISIBLE);
                                }
                                secondStatusView.setImageResource(R.mipmap.icon_jiang);
                            } else {
                                secondStatusView.remainingMs = 0;
                                secondStatusView.setVisibility(View.GONE);
                                // The return keeps startCountdown from running on a hidden view.
                                return;
                            }
                            secondStatusView.startCountdown();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Reads Settings.Secure.LOCATION_MODE; a missing setting counts as disabled and any mode other
     * than LOCATION_MODE_OFF as enabled.
     */
    public boolean isLocationEnabled() {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return !(locationMode == Settings.Secure.LOCATION_MODE_OFF);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //6.0以上
            int locationPermissionCount = 0, readPhoneCount = 0;
            int readStorageCount = 0, writeStorageCount = 0, cameraCount = 0;

            locationPermissionCount = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            locationPermissionCount += checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

            readStorageCount += checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            writeStorageCount += checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            cameraCount += checkSelfPermission(Manifest.permission.CAMERA);

            if (locationPermissionCount + readPhoneCount + readStorageCount + writeStorageCount + cameraCount != 0) {
                // Request code 1; the answer arrives in onRequestPermissionsResult, which repeats
                // the location check below.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA
                        }
                        , 1);
            } else {
                if (isLocationEnabled()) {
                    Logger.debug("定位打开");
                    //发起定位
                    startLocating();
                } else {
                    Logger.debug("定位未打开");
                    promptEnableLocation();
                }
            }
        }
    }

    //提示打开位置服务
    public final void promptEnableLocation() {
        // Local manager, separate from the static field. Settings open only when both GPS and
        // network providers are off; with either one on, this method does nothing.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //没有一个可用的位置服务提供者
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Toast.makeText(MainActivity.this, getString(R.string.please_open_location_service), Toast.LENGTH_SHORT).show();
            //打开设置页面
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Request code 2 is handled in onActivityResult.
            startActivityForResult(intent, 2);
        }
    }

    //发起定位
    public final void startLocating() {
        try {
            // Wraps requestLocation so a failure, such as a SecurityException when permission was
            // withdrawn, is logged rather than thrown.
            requestLocation(this);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.log(e);
        }
    }

    @SuppressLint("MissingPermission")
    public static void requestLocation(Context c) {
        //获取所有可用的位置提供器
        locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        List<String> providerList = locationManager.getProviders(true);
        String provider = null;
        if (providerList.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
            Log.i("zlb", "is GPS");
        } else if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
            Log.i("zlb", "is network");
        }
        if (provider != null) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        reverseGeocode(l);
                    }
                }).start();
            }
            // A null looper makes the listener run on the calling thread's looper, so this must be
            // called from a thread that has one, such as the main thread.
            locationManager.requestSingleUpdate(provider, locationListener, null);
        }
    }

    /**
     * Blocking lookup of at most one address for the fix, run on worker threads. An empty list
     * leaves lastAddress unchanged; an IOException, for example with no network, is printed and
     * ignored.
     */
    public static void reverseGeocode(Location l) {
        double lat = l.getLatitude();
        double lon = l.getLongitude();

        Geocoder geocoder = new Geocoder(MainActivity.activityContext);
        List<Address> addressList = null;
        try {
            addressList = geocoder.getFromLocation(lat, lon, 1);
            for (Address add : addressList) {
                lastAddress = add;
                Logger.debug("当前位置：" + add.getCountryName() + add.getAdminArea() + add.getLocality() + add.getSubLocality() + add.getSubAdminArea() + add.getFeatureName());
                // When ParaFragment has flagged the location as missing, the upload is started
                // from this worker thread.
                if (ParaFragment.locationMissing) {
                    ParaFragment.uploadLocation();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Splits a byte into 8 bits, most significant first, with buffer[7 - i] holding bit i; 0x05
     * gives {0,0,0,0,0,1,0,1}. For negative bytes the arithmetic shift copies the sign bit in, but
     * each of the 8 reads still sees an original bit, so 0x80 gives {1,0,0,0,0,0,0,0}.
     */
    public static byte[] byteToBits(byte val) {
        byte[] buffer = new byte[8];
        for (int i = 0; i < 8; i++, val >>= 1) {
            buffer[7 - i] = (byte) (val & 0x01);
        }
        return buffer;
    }
}
