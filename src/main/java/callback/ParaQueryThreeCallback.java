package callback;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.SuperParaActivity;

import dialog.DialogHelper;
import protocol.ByteUtils;
import util.PacketLogger;
import util.ToastUtil;

/**
 * The answer to 0006 {3, 0} on SuperParaActivity: group 3 (three int32 in hundredths) into the
 * distance-limit and bar-range rows. With forOthers the screen's other settings are read next
 * (0123 relay outputs, then 011D, 0126 and the CLI settings, see {@link ParaQueryCallback}), a
 * failed read toasting and the next one going on; without, the progress closes.
 */
public class ParaQueryThreeCallback implements ResponseCallback {
    public final SuperParaActivity activity;
    public final boolean forOthers;
    public final byte[] payload;

    public ParaQueryThreeCallback(SuperParaActivity activity, boolean forOthers, byte[] payload) {
        this.activity = activity;
        this.forOthers = forOthers;
        this.payload = payload;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        if (ByteUtils.isActivityDestroyed(activity)) {
            DialogHelper.dismissProgress();
            return;
        }
        if (code != 0) {
            ToastUtil.show(activity.getString(R.string.para_load_failed, code));
        } else if (dataLength < 12) {
            ToastUtil.show(activity.getString(R.string.read_para_fail));
        } else {
            PacketLogger.logPacket(cmd, ByteUtils.toHexString(payload), data);
            SuperParaActivity.handleResponse(activity, data, 3);
        }
        if (forOthers) {
            SuperParaActivity.requestStatus(activity, true);
        } else {
            DialogHelper.dismissProgress();
        }
    }
}
