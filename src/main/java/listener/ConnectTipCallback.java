/*
 * When connecting is cancelled, the half-made link is stopped, the stored address is cleared and
 * the screen returns to "not connected".
 */
package listener;

import android.content.DialogInterface;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.MainActivity;
import com.zalritra.radar.fragment.RadarStateFragment;

import ble.BleSender;

import util.ToastUtil;

/** The "connecting" progress dialog's cancel button: gives up the link being made to mac. */
public class ConnectTipCallback implements DialogInterface.OnClickListener {
    public final RadarStateFragment fragment;
    public final String mac;

    public ConnectTipCallback(RadarStateFragment fragment, String mac) {
        this.fragment = fragment;
        this.mac = mac;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The static flag picks the connection path: chatService for the newer path, otherwise the
        // BLE client disconnecting by address.
        if (RadarStateFragment.newConnectMethod) {
            RadarStateFragment.chatService.stop();
        } else {
            MainActivity.bluetoothClient.disconnect(mac);
        }
        // Cleared before the reset, so BleSender no longer holds the abandoned device's address.
        BleSender.bleAddress = null;
        fragment.resetState();
        ToastUtil.show(fragment.getString(R.string.cancle));
    }
}
