/*
 * Runs the radar connection screen: it scans for Bluetooth devices, connects to the chosen one,
 * checks a password over BleSender, and then shows the connected state. There are two connection
 * paths. When newConnectMethod is true, ChatService threads report back through handler; otherwise
 * the shared bluetoothClient is used and data arrives through notifyResponse. Bytes from either
 * path are hex-encoded and passed the same way to BleSender.dispatch and ParaFragment.onRawBytes.
 * Many fields are static so that static helpers and other classes can reach the views, chatService
 * and the connection mode. The static setters and resetState use views that are only assigned in
 * onViewCreated.
 */
package com.zalritra.radar.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.utils.BluetoothUtils;
import com.inuker.bluetooth.library.utils.StringUtils;
import com.zalritra.radar.MyApplication;
import com.zalritra.radar.R;
import com.zalritra.radar.activity.MainActivity;

import adapter.DeviceListAdapter;

import ble.BleSender;
import ble.ChatService;

import callback.InputDialogCallback;
import callback.PasswordCallback;
import callback.ResponseCallback;

import common.DebugLog;

import dialog.DeviceDismissListener;
import dialog.DeviceItemClickListener;
import dialog.DialogHelper;

import listener.ConnectCallback;
import listener.PwdCheckCallback;
import listener.ForgotPwdAction;
import listener.CancelPwdAction;
import listener.QueryCallback;
import listener.DeviceSelectListener;
import listener.ScanCallback;
import listener.ConnectTipCallback;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import state.ConnectionState;

import protocol.ByteUtils;

import util.AppIds;
import util.DateUtil;
import util.Logger;
import util.ToastUtil;

/**
 * Handles clicks for both the connect/disconnect button and the rename button through a single
 * onClick that switches on the view id.
 */
public class RadarStateFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Assigned in onCreateView, so it refers to the most recently created instance of this
     * fragment.
     */
    public static RadarStateFragment instance;
    public Button connectButton;
    public ImageView stateImage;
    /**
     * Static so that setWorkModel, setDeviceSn and getDeviceId can reach them without an instance;
     * each holds the view bound by the latest onViewCreated.
     */
    public static TextView nameView, addrView, hardwareVerView, softwareVerView, workModelView,snView;

    public AnimationDrawable stateAnimation;
    public BluetoothAdapter bluetoothAdapter = null;
    public static View noRadarView;

    /**
     * Chooses the branch taken in connectDevice and disconnectDevice: true uses ChatService
     * threads, false uses bluetoothClient. It starts false, but every resetState sets it back to
     * true.
     */
    public static boolean newConnectMethod = false;
    /**
     * Rebuilt in each onViewCreated around this fragment's handler, so its state, read, write and
     * device messages arrive in handleMessage.
     */
    public static ChatService chatService;
    /**
     * Set back to false each time the connect button starts a new scan.
     */
    public static boolean deviceListShown = false;
    /**
     * Cleared together with addressToName at the start of each scan.
     */
    public List<String> deviceList = new ArrayList<>();

    public DeviceListAdapter deviceAdapter;
    /**
     * The MESSAGE_CONNECT_FAILED case reads this to retry the same device over the old path; a
     * null or empty value skips the retry.
     */
    public String currentMac;//当前准备连接设备的蓝牙mac地址
    /**
     * Maps a device address to its display name; the ACL connected broadcast looks the address up
     * here, and an address with no entry leaves nameView with null text.
     */
    public Map<String, String> addressToName = new HashMap<>();
    /**
     * Holds the BluetoothDevice.getType value of the last device passed to connectDevice.
     */
    public static int deviceType = 0;

    /**
     * The handler removes any pending run of this task whenever a MESSAGE_WRITE arrives.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Prefers the serial number shown in snView, trimmed. If that is blank, it falls back to the
     * active BLE address with its colons stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
     * With neither available it returns "".
     */
    public static String getDeviceId() {
        String sn = snView.getText().toString().trim();
        if (!TextUtils.isEmpty(sn)) {
            return sn;
        } else {
            return BleSender.bleAddress == null ? "" : BleSender.bleAddress.replaceAll(":", "");
        }
    }

    /**
     * Logs the switch before setting it; resetState, the connect-failed case and the disconnect
     * confirmation all change the mode through this method.
     */
    public static void setNewConnectMethod(boolean isNew) {
        Logger.debug("切换newConnectMethod=" + isNew);
        newConnectMethod = isNew;
    }

    /**
     * 用于Service和Fragment通信
     */
    public final Handler handler = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            // Dispatches on msg.what, and for state changes also on msg.arg1, using the message
            // constants defined by ChatService.
            switch (msg.what) {
                case ChatService.MESSAGE_STATE_CHANGE:
                    // Only the NONE and LISTEN states reset the screen; other states, such as
                    // connecting, leave the UI as it is.
                    switch (msg.arg1) {
                        case ChatService.STATE_NONE:
                        case ChatService.STATE_LISTEN:
                            resetState();
                            break;
                    }
                    break;
                // 收到新连接方式返回的报文
                case ChatService.MESSAGE_READ:
                    // Only the first arg1 bytes of the buffer are data, so the buffer is cut to
                    // that length before encoding; for example, a 1024-byte buffer with arg1 of 5
                    // yields 5 bytes.
                    byte[] readBuf = (byte[]) msg.obj;
                    byte[] readData = Arrays.copyOf(readBuf, msg.arg1);
                    String dataString = ByteUtils.toHexString(readData);
                    Logger.debug("返回报文New：" + dataString);
                    // Uses the same dispatch call as onNotify in notifyResponse, so replies are
                    // handled the same way whichever connection method is active.
                    BleSender.dispatch(2, dataString);
                    ParaFragment.onRawBytes(readData);
                    break;
                case ChatService.MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // A finished write cancels any pending timeoutRunnable on this handler.
                    handler.removeCallbacks(timeoutRunnable);
                    try {
                        // construct a string from the buffer
                        String writeMessage = new String(writeBuf, "GBK");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                // 开始notify监听后校验密码
                case ChatService.MESSAGE_DEVICE:
                    // A new link arrives unverified: the send, verify and parameter flags are
                    // cleared first, so nothing acts on the link until the password check passes.
                    // The mac from the message bundle then becomes the active address.
                    BleSender.enable = false;
                    BleSender.verified = false;
                    ParaFragment.paraSet = false;

                    BleSender.bleAddress = msg.getData().getString("mac");
                    Logger.debug("-----------------进行notify监听-----------------------");
                    // Starts the password step, either with the saved password or by asking the
                    // user.
                    verifyStoredPassword(RadarStateFragment.this);
                    break;
                case ChatService.MESSAGE_TOAST:
                    ToastUtil.show(msg.getData().getString("toast"));
                    break;
                // 改用旧连接方式重新连接
                case ChatService.MESSAGE_CONNECT_FAILED:
                    // The mode must be set to false before connectDevice runs, because
                    // connectDevice reads newConnectMethod to pick a branch; this retry therefore
                    // goes through bluetoothClient.
                    setNewConnectMethod(false);
                    Logger.debug("切换newConnectMethod=false");
                    String mac = currentMac;
                    if (mac != null && !mac.isEmpty()) {
                        connectDevice(RadarStateFragment.this, mac);
                    }
                    break;
            }
        }
    };

    /**
     * Receives characteristic notifications on the old connection path and routes them like
     * MESSAGE_READ on the new path.
     */
    public BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            String dataString = ByteUtils.toHexString(value);
            Logger.debug("返回报文Old：" + dataString);
            BleSender.dispatch(2, dataString);
            ParaFragment.onRawBytes(value);
        }

        @Override
        public void onResponse(int code) {
            // The notify setup result is only logged; a failing code does not change any state
            // here.
            Logger.debug("notify#onResponse:" + code);
        }
    };

    /**
     * 监听蓝牙连接状态变化
     */
    public final BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            Logger.debug("status====>" + status);
            // A connected status only shows a toast; the connected UI is applied later, by
            // setConnectedState, once the password check succeeds.
            if (status == Constants.STATUS_CONNECTED) {
                ToastUtil.show(getString(R.string.success_connect_to) + mac);
            } else if (status == Constants.STATUS_DISCONNECTED) {
                ToastUtil.show(getString(R.string.disconnect) + "：" + mac);
                // The active address is cleared only if it matches the disconnected device, but
                // resetState runs for any disconnect this listener reports.
                if (mac.equals(BleSender.bleAddress)) {
                    BleSender.bleAddress = null;
                }
                resetState();
            } else {
                Logger.debug("蓝牙" + mac + "状态变化：" + status);
            }
        }
    };

    /**
     * Uses MainActivity.activityContext to resolve the string, so it works without an instance of
     * this fragment.
     */
    public static void setWorkModel(boolean isFangza) {
        workModelView.setText(MainActivity.activityContext.getString(isFangza ? R.string.fangza : R.string.chufa));
    }

    /**
     * noRadarView is GONE for a blank serial and VISIBLE otherwise; resetState passes "" and so
     * hides it.
     */
    public static void setDeviceSn(String sn) {
        snView.setText(sn);
        noRadarView.setVisibility(StringUtils.isBlank(sn) ? View.GONE : View.VISIBLE);
    }

    /**
     * Registered for three actions. ACTION_STATE_CHANGED matches neither branch below and is only
     * logged.
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug("action===>" + action);

            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {  // 连接成功

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // The name comes from addressToName, which is filled while scanning; a device that
                // was not seen in the current scan gets a null name.
                addrView.setText(device.getAddress());
                nameView.setText(addressToName.get(device.getAddress()));

            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String mac = device.getAddress();
                ToastUtil.show(getString(R.string.disconnect) + "：" + mac);
                // Unlike connectStatusListener, this receiver resets the screen only when the
                // disconnected device is the active address.
                if (mac.equals(BleSender.bleAddress)) {
                    BleSender.bleAddress = null;
                    resetState();
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Stops the status animation and unregisters the receiver before the view is torn down,
        // undoing what onViewCreated registered.
        if (stateAnimation != null && stateAnimation.isRunning())
            stateAnimation.stop();
        BluetoothUtils.unregisterReceiver(bluetoothReceiver);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noRadarView = view.findViewById(R.id.ll_radar_no);
        // Each new view replaces the static chatService with one bound to this fragment's handler.
        chatService = new ChatService(handler);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectButton = view.findViewById(R.id.btn_connect_device);
        connectButton.setOnClickListener(this);
        stateImage = view.findViewById(R.id.imageView);
        nameView = view.findViewById(R.id.bleName);
        addrView = view.findViewById(R.id.bleAddr);
        hardwareVerView = view.findViewById(R.id.tvHardwareVer);
        softwareVerView = view.findViewById(R.id.tvSoftwareVer);
        snView = view.findViewById(R.id.tvDeviceSn);

        workModelView = view.findViewById(R.id.tvWorkModel);

        /**
         * 功能：修改当前设备名称
         */
        view.findViewById(R.id.btn_modify).setOnClickListener(this);
        // Three single-action filters are registered one after another on the same receiver, so it
        // handles all three actions.
        IntentFilter monitorState = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        IntentFilter connState = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnState = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        BluetoothUtils.registerReceiver(bluetoothReceiver, monitorState);    //注册蓝牙状态的监听
        BluetoothUtils.registerReceiver(bluetoothReceiver, connState);    //注册连接状态的监听
        BluetoothUtils.registerReceiver(bluetoothReceiver, disconnState);    //注册断开连接状态的监听
    }

    /**
     * 验证已保存的密码
     */
    public static void verifyStoredPassword(RadarStateFragment radarStateFragment) {
        // Reads the password saved under "user_pwd". A null or empty value opens the prompt;
        // otherwise the saved value is checked with isSave false, since it is already stored.
        String password = DateUtil.getString("user_pwd");
        PasswordCallback callback = new PwdCheckCallback(radarStateFragment);
        if (password == null || password.length() == 0) {
            radarStateFragment.promptPassword(callback);
        } else {
            DebugLog.log("sharedPre==>", password);
            radarStateFragment.verifyPassword(password, callback, false);
        }
    }

    /*
     *功能：连接设备
     */
    public static void connectDevice(RadarStateFragment radarStateFragment, String mac) {
        // The progress dialog, status listener registration and "connecting" label apply to both
        // paths; the status listener is registered for this mac on bluetoothClient even when
        // ChatService does the connecting.
        DialogHelper.showProgress(radarStateFragment.getActivity(), radarStateFragment.getString(R.string.connect_to) + mac, new ConnectTipCallback(radarStateFragment, mac));
        MainActivity.bluetoothClient.registerConnectStatusListener(mac, radarStateFragment.connectStatusListener);
        radarStateFragment.connectButton.setText(radarStateFragment.getString(R.string.connecting));
        // 建立与其他设备的连接
        BluetoothDevice device = radarStateFragment.bluetoothAdapter.getRemoteDevice(mac);
        // Recorded before choosing a branch, so it is set for both connection methods.
        deviceType = device.getType();

        if (newConnectMethod) {
            ChatService btChatService = chatService;
            // Holds the ChatService lock while its threads are cancelled and replaced and its
            // state is set, so other code synchronizing on the same object sees these steps as one
            // change.
            synchronized (btChatService) {
                Log.d("BluetoothChatService", "connect to: " + device);

                // Cancel any thread attempting to make a connection
                if (btChatService.state == ChatService.STATE_CONNECTING) {
                    if (btChatService.connectThread != null) {
                        btChatService.connectThread.cancel();
                        btChatService.connectThread = null;
                    }
                }
                // Cancel any thread currently running a connection
                if (btChatService.connectedThread != null) {
                    btChatService.connectedThread.cancel();
                    btChatService.connectedThread = null;
                }
                // Start the thread to connect with the given device
                btChatService.connectThread = btChatService.new ConnectThread(device);
                btChatService.connectThread.start();
                btChatService.setState(ChatService.STATE_CONNECTING);
            }
        } else {
            // Old path: up to 3 connect retries and 3 service discovery retries, each with a 15000
            // ms timeout; ConnectCallback receives the mac for its follow-up steps.
            BleConnectOptions options = new BleConnectOptions.Builder().setConnectRetry(3).setConnectTimeout(15000).
                    setServiceDiscoverRetry(3).setServiceDiscoverTimeout(15000).build();
            MainActivity.bluetoothClient.connect(mac, options, new ConnectCallback(radarStateFragment, mac));
        }
    }

    // 查询雷达状态
    public static void readStatus(RadarStateFragment radarStateFragment, PasswordCallback passwordCallback) {
        // Shows a progress dialog, then sends command "0106" with payload byte 2; QueryCallback
        // handles the reply and carries passwordCallback forward.
        DialogHelper.showProgress(radarStateFragment.getActivity(), radarStateFragment.getString(R.string.request_data), null);
        BleSender.send("0106", new byte[]{(byte) 2}, new QueryCallback(radarStateFragment, passwordCallback));
    }

    // 888 表示密码校验成功
    public static void setConnectedState(RadarStateFragment radarStateFragment, int flag) {
        // Any flag other than 888 only clears ConnectionState.connected and leaves the button and
        // image unchanged.
        if (flag == 888) {
            //连接成功后进行初始化的工作
            ConnectionState.connected = true;
            radarStateFragment.stateImage.setBackground(radarStateFragment.getResources().getDrawable(R.drawable.anim_state_green));
            //获取AnimationDrawable对象
            radarStateFragment.stateAnimation = (AnimationDrawable) radarStateFragment.stateImage.getBackground();
            //开始播放序列帧动画
            radarStateFragment.stateAnimation.start();
            radarStateFragment.connectButton.setText(radarStateFragment.getString(R.string.disconnect));
            radarStateFragment.connectButton.setBackgroundResource(R.drawable.select_red_button);
            // The "connect" tag sends the next click on this button to the disconnect confirmation
            // instead of a new scan.
            radarStateFragment.connectButton.setTag("connect");
        } else {
            ConnectionState.connected = false;
        }
    }

    /**
     * 当前页面构造
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Sets the static instance during view creation, before onViewCreated binds the views.
        instance = this;
        View view = inflater.inflate(R.layout.fragment_radar_state, container, false);
        return view;
    }

    /**
     * Sends "0106" with payload byte 1. On code 0 it reverses the reply bytes, converts them with
     * ByteUtils.toInt, and compares the result to the typed password parsed as a decimal int, so
     * "0123" matches 123. A match applies the connected state and reports true to the callback.
     */
    public final void verifyPassword(String password, PasswordCallback callback, boolean isSave) {
        DialogHelper.showProgress(getActivity(), getString(R.string.checking), null);
        BleSender.send("0106", new byte[]{(byte) 1}, new ResponseCallback() {
            @Override
            public void onResponse(String cmd, int code, int dataLength, byte[] bs) {
                DialogHelper.dismissProgress();
                if (code == 0) {
                    int radarPassword = ByteUtils.toInt(ByteUtils.reverse(bs));
                    if (Integer.parseInt(password) == radarPassword) {
                        // The password is saved only when it matched and the user asked to keep
                        // it.
                        if (isSave)
                            DateUtil.putString("user_pwd", password);// 保存雷达的密码
                        setConnectedState(RadarStateFragment.this, 888);
                        callback.onResult(true);
                    } else {
                        ToastUtil.show(getString(R.string.pwd_error_input_again));
                        // A wrong password reopens the prompt with the same callback, so the loop
                        // continues until a match, the forgot-password path, or a cancel.
                        promptPassword(callback);
                    }
                } else {
                    // A non-zero reply code is treated as a failed exchange, and the password is
                    // requested again.
                    ToastUtil.show(getString(R.string.connect_radar_fail));
                    promptPassword(callback);
                }
            }
        });
    }

    /*
     * 功能方法 ：弹提示框,要求输入密码
     * 若勾选了"记住密码"，则密码会被保存，以后再次连接上雷达时不需要再手工输入密码了。
     *
     */
    public final void promptPassword(final PasswordCallback callback) {
        // The dialog reports which button was pressed together with the keep-password choice and
        // the text typed.
        DialogHelper.showInputDialog(getActivity(), getString(R.string.please_input_user_pwd), true, true, true, new InputDialogCallback() {
            @Override
            public void onInput(int flag, boolean keepPassword, String input) {
                // The negative button leads to the forgot-password confirmation, whose two actions
                // get this fragment, and the first also gets the callback.
                if (flag == DialogInterface.BUTTON_NEGATIVE) {//忘记密码
                    Logger.debug("忘记密码");
                    DialogHelper.showConfirm(getActivity(), getString(R.string.notice), getString(R.string.contact_fac_notice),
                            new ForgotPwdAction(RadarStateFragment.this, callback),
                            new CancelPwdAction(RadarStateFragment.this));
                    return;
                }
                // The positive button cancels the check and disconnects, which also resets the
                // screen.
                if (flag == DialogInterface.BUTTON_POSITIVE) {
                    ToastUtil.show(getString(R.string.cancle));
                    disconnectDevice();
                    return;
                }
                // Any other flag with empty input reopens the prompt; non-empty input is verified,
                // with keepPassword deciding whether it is saved.
                if (TextUtils.isEmpty(input)) {
                    promptPassword(callback);
                    return;
                } else {
                    verifyPassword(input, callback, keepPassword);
                }
            }
        });
    }

    /*
     * 硬件连接按钮监听的相应处理
     * */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_connect_device:
                // If Bluetooth is off, it asks to turn it on and returns; the user must click
                // again once it is on.
                if (!MainActivity.bluetoothClient.isBluetoothOpened()) {//如果未打开蓝牙，提示用户打开蓝牙
                    ToastUtil.show(getString(R.string.please_agree_open_ble));
                    MainActivity.bluetoothClient.openBluetooth();
                    return;
                }
                // A null tag (first use) or "disconnect" starts a scan; the "connect" tag set by
                // setConnectedState leads to the disconnect confirmation.
                if (v.getTag() == null || v.getTag().equals("disconnect")) {
                    //连接设备
                    deviceList.clear();
                    addressToName.clear();
                    deviceListShown = false;
                    deviceAdapter = new DeviceListAdapter(getActivity());
                    FragmentActivity activity = getActivity();
                    String title = getString(R.string.click_and_connect_device);
                    DeviceSelectListener selectCallback = new DeviceSelectListener(this);
                    // The list dialog is shown only while the activity is alive, but the scan
                    // below starts either way.
                    if (ByteUtils.isActivityDestroyed(activity)) {
                        Logger.error("context窗口已销毁");
                    } else {
                        ListView listView = new ListView(activity);
                        listView.setAdapter(deviceAdapter);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(title);
                        builder.setView(listView);
                        AlertDialog deviceDialog = builder.create();
                        // The dismiss listener and the item click listener share one
                        // DeviceSelectListener, so both paths report to the same place.
                        deviceDialog.setOnDismissListener(new DeviceDismissListener(activity, selectCallback));
                        deviceDialog.show();
                        listView.setOnItemClickListener(new DeviceItemClickListener(activity, deviceDialog, selectCallback));
                    }
                    // Per the builder arguments: a BLE scan of 15000 ms run 2 times and a classic
                    // scan of 3000 ms run 2 times.
                    SearchRequest request = new SearchRequest.Builder()
                            .searchBluetoothLeDevice(15000, 2)
                            .searchBluetoothClassicDevice(3000, 2)
                            .build();
                    // ScanCallback receives the results and holds this fragment.
                    MainActivity.bluetoothClient.search(request, new ScanCallback(this));

                } else {
                    //点击断开连接按钮，提示 是否需要断开连接
                    DialogHelper.showConfirm(getActivity(), getString(R.string.notice), getString(R.string.confirm_disconnect),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Disconnects first, then puts the next connect back on the
                                    // ChatService path.
                                    disconnectDevice();
                                    setNewConnectMethod(true);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
                break;
            case R.id.btn_modify:
                /**
                 * 功能：从键盘获得输入新名字
                 */
                //提示用户  输入新名字
                View dialogInputView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_view, null);
                final EditText input = (EditText) dialogInputView.findViewById(R.id.editText);
                final TextView tvNamePre = (TextView) dialogInputView.findViewById(R.id.tvNamePre);

                // The fixed prefix is "radar" unless the current name is longer than 5 characters,
                // in which case its first 5 characters are used; "RadarX12" gives "Radar", while a
                // 5-character name keeps "radar".
                String preString = "radar";
                String preNameString = nameView.getText().toString();
                if (preNameString.length() > 5)
                    preString = preNameString.substring(0, 5);
                tvNamePre.setText(preString);
                // A final copy so the button listener below can use the chosen prefix.
                final String fixedPrefix = preString;

                DialogHelper.showViewDialog(getActivity(), getString(R.string.please_input_new_name), dialogInputView,
                        null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                // Replacing the positive button's listener on the dialog that is already shown
                // keeps the dialog open after a rejected input; it closes only through the
                // explicit dismiss below.
                DialogHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String inputText = input.getText().toString();
                        // Only the typed part is limited, to 1 through 10 characters; the prefix
                        // does not count.
                        if (inputText.length() > 10) {
                            ToastUtil.show(getString(R.string.no_more_than_10_warn));
                            return;
                        }
                        if (inputText.length() < 1) {
                            ToastUtil.show(getString(R.string.please_input_new_name));
                            return;
                        }
                        DialogHelper.dialog.dismiss();
                        DialogHelper.showProgress(getActivity(), getString(R.string.name_modifing), null);
                        // The sent name is prefix, input and CRLF encoded as UTF-8; prefix "radar"
                        // with input "01" gives "radar01\r\n", which is 9 bytes.
                        String name = fixedPrefix + inputText + "\r\n";
                        BleSender.send("010E", name.getBytes(StandardCharsets.UTF_8), new ResponseCallback() {
                            @Override
                            public void onResponse(String cmd, int code, int dataLength, byte[] res) {
                                DialogHelper.dismissProgress();
                                int resId;
                                if (code != 0) {
                                    resId = R.string.name_modifing_fail;
                                } else {
                                    // On success a "010F" command with an empty payload follows,
                                    // and no reply is handled.
                                    BleSender.sendCommand("010F", new byte[]{}, null, false, null);
                                    resId = R.string.name_modifing_success;
                                }
                                // A result dialog is shown in both cases, chosen by resId.
                                BaseFragment.showMessageDialog(getString(resId));
                            }
                        });
                    }
                });
                break;
        }
    }

    /**
     * Ends the link according to the current mode. The old path also disconnects through
     * bluetoothClient and stops notifications on the AppIds service and characteristic, ignoring
     * the result. Both paths then clear the address, reset the screen and show a toast.
     */
    public void disconnectDevice() {
        if (RadarStateFragment.newConnectMethod) {
            chatService.stop();
        } else {
            MainActivity.bluetoothClient.disconnect(BleSender.bleAddress);
            MainActivity.bluetoothClient.unnotify(BleSender.bleAddress, AppIds.serviceUuid, AppIds.characterUuid, new BleUnnotifyResponse() {
                @Override
                public void onResponse(int code) {
                }
            });
        }
        // Cleared on both paths, so getDeviceId falls back to "" once the serial is also cleared.
        BleSender.bleAddress = null;
        resetState();
        ToastUtil.show(getString(R.string.device_disconnect_success));
    }

    /**
     * 重置为未连接状态
     */
    public void resetState() {
        // Restores the disconnected look: the animation is stopped, the image is gray, and the
        // button is green with the tag "disconnect" so the next click scans again.
        // MyApplication.verifyEnabled is also cleared.
        if (stateAnimation != null && stateAnimation.isRunning())
            stateAnimation.stop();

        stateImage.setBackground(getResources().getDrawable(R.mipmap.state_gray));
        connectButton.setText(getString(R.string.connect_device));
        connectButton.setBackgroundResource(R.drawable.select_green_button);
        connectButton.setTag("disconnect");
        MyApplication.verifyEnabled = false;
        addrView.setText("");
        nameView.setText("");
        softwareVerView.setText("");
        workModelView.setText("");
        hardwareVerView.setText("");
        workModelView.setText("");
        // Clears the serial through the static setter, which also hides noRadarView.
        RadarStateFragment.setDeviceSn("");
        // Each reset makes the next connect try ChatService first; the MESSAGE_CONNECT_FAILED case
        // then falls back to bluetoothClient for the same mac.
        setNewConnectMethod(true);
    }
}
