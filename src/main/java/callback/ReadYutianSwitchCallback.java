package callback;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.DeveloperActivity;

import protocol.ByteUtils;
import util.PacketLogger;
import util.ToastUtil;

/**
 * The answer to 011C {2}: one byte, 1 when the rain thresholds are switched on, 0 when off. The
 * matching open or close text goes into {@code yutianSwitch} (the texts the save compares with);
 * an error or an empty answer toasts and leaves the row.
 */
public class ReadYutianSwitchCallback implements ResponseCallback {
    public final DeveloperActivity activity;
    public final byte[] request;

    public ReadYutianSwitchCallback(DeveloperActivity activity, byte[] request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        if (ByteUtils.isActivityDestroyed(activity)) {
            return;
        }
        if (code != 0 || dataLength < 1) {
            ToastUtil.show(activity.getString(R.string.para_load_failed, code));
            return;
        }
        PacketLogger.logPacket(cmd, ByteUtils.toHexString(request), data);
        activity.yutianSwitch.setValue(activity.getString(data[0] == 1
                ? R.string.yutiankaiguan_str_open : R.string.yutiankaiguan_str_close));
    }
}
