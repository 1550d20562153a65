package listener;

import android.os.Bundle;
import android.os.Message;

import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.zalritra.radar.R;
import com.zalritra.radar.activity.MainActivity;
import com.zalritra.radar.fragment.RadarStateFragment;

import ble.BleSender;

import dialog.DialogHelper;

import util.AppIds;
import util.Logger;
import util.ToastUtil;

/**
 * The BLE link's result: on success it becomes BleSender's connection, the radar's characteristic
 * is notified into the fragment's notifyResponse and the fragment's handler gets message 4 with the
 * address (the password check); on failure the screen goes back to "not connected".
 */
public class ConnectCallback implements BleConnectResponse {
    public final RadarStateFragment fragment;
    public final String mac;

    public ConnectCallback(RadarStateFragment fragment, String mac) {
        this.fragment = fragment;
        this.mac = mac;
    }

    @Override
    public void onResponse(int code, BleGattProfile profile) {
        DialogHelper.dismissProgress();
        if (code != Constants.REQUEST_SUCCESS) {
            Logger.error("连接失败：" + mac + " code=" + code);
            ToastUtil.show(fragment.getString(R.string.connect_radar_fail));
            fragment.resetState();
            return;
        }
        BleSender.reset();
        BleSender.linkBle(MainActivity.bluetoothClient, mac);
        MainActivity.bluetoothClient.notify(mac, AppIds.serviceUuid, AppIds.characterUuid, fragment.notifyResponse);
        Message msg = fragment.handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("mac", mac);
        msg.setData(bundle);
        fragment.handler.sendMessage(msg);
    }
}
