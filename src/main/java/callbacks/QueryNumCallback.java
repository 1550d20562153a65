package callbacks;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.RadarLogActivity;

import java.util.Locale;

import callback.ResponseCallback;
import dialog.DialogHelper;
import protocol.ByteUtils;
import util.Logger;
import util.ToastUtil;

/**
 * The radar log asked for by count (0104, or 011A with target values). The answer holds entries of
 * {@link #ENTRY} bytes: year int16, month, day, hour, minute, second, event code, then four int16
 * values (target x cm, target y cm, speed cm/s, energy), all big-endian. The first reply replaces
 * RadarLogActivity's list, further replies of a many-part answer are appended; each line is the
 * time, {@link RadarLogActivity#describeCode} text and the values, and the count is updated.
 */
public class QueryNumCallback implements ResponseCallback {
    public static final int ENTRY = 16;

    public final RadarLogActivity activity;
    /** The request's payload (the count asked for, big-endian int16). */
    public final byte[] param;
    public boolean first = true;

    public QueryNumCallback(RadarLogActivity activity, byte[] param) {
        this.activity = activity;
        this.param = param;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        DialogHelper.dismissProgress();
        if (ByteUtils.isActivityDestroyed(activity)) {
            return;
        }
        if (code != 0) {
            ToastUtil.show(activity.getString(R.string.query_failed, code));
            return;
        }
        Logger.debug("log " + cmd + " " + ByteUtils.toHexString(param) + ": " + dataLength + " bytes");
        if (first) {
            first = false;
            activity.list.clear();
            if (dataLength < ENTRY) {
                ToastUtil.show(activity.getString(R.string.no_log));
            }
        }
        for (int off = 0; off + ENTRY <= dataLength; off += ENTRY) {
            activity.list.add(describeEntry(activity, data, off));
        }
        activity.logAdapter.notifyDataSetChanged();
        activity.updateCount();
    }

    /** One entry as a line: "2024-05-01 08:00:00 text X:-0.5m Y:3m V:0.3m/s E:1000". */
    public static String describeEntry(RadarLogActivity activity, byte[] data, int off) {
        String time = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", ByteUtils.toInt(data, off, 2),
                data[off + 2] & 0xFF, data[off + 3] & 0xFF, data[off + 4] & 0xFF, data[off + 5] & 0xFF, data[off + 6] & 0xFF);
        String text = RadarLogActivity.describeCode(activity, data[off + 7] & 0xFF);
        return activity.getString(R.string.log_entry, time, text, metres((short) ByteUtils.toInt(data, off + 8, 2)),
                metres((short) ByteUtils.toInt(data, off + 10, 2)), metres((short) ByteUtils.toInt(data, off + 12, 2)),
                ByteUtils.toInt(data, off + 14, 2));
    }

    /** Centimetres as metres without trailing zeros: 300 gives "3", -50 gives "-0.5". */
    public static String metres(int cm) {
        return new java.math.BigDecimal(cm).movePointLeft(2).stripTrailingZeros().toPlainString();
    }
}
