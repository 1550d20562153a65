package listener;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.ChufaParaSettingActivity;
import com.zalritra.radar.view.KeyValueTextView;

import callback.ResponseCallback;
import dialog.DialogHelper;
import protocol.ByteUtils;
import util.ToastUtil;

/**
 * The answer to 0204: the eight trigger parameters, signed int16 big-endian each, in the order of
 * the 0202 payload (target X width, target Y width, width sum, SNR sum, reserved 1-4). Each goes
 * into its row of ChufaParaSettingActivity; an error or a short answer leaves the rows and toasts.
 */
public class ParaLoadCallback implements ResponseCallback {
    public static final int COUNT = 8;

    public final ChufaParaSettingActivity activity;

    public ParaLoadCallback(ChufaParaSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        DialogHelper.dismissProgress();
        if (ByteUtils.isActivityDestroyed(activity)) {
            return;
        }
        if (code != 0 || dataLength < COUNT * 2) {
            ToastUtil.show(activity.getString(R.string.para_load_failed, code));
            return;
        }
        KeyValueTextView[] rows = {activity.mubiaoXWidthView, activity.mubiaoYWidthView, activity.mubiaoWidthSumView,
                activity.snrSumView, activity.reserved1View, activity.reserved2View, activity.reserved3View,
                activity.reserved4View};
        for (int i = 0; i < COUNT; i++) {
            rows[i].setValue((short) ByteUtils.toInt(data, i * 2, 2));
        }
    }
}
