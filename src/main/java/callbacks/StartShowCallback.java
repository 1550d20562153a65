package callbacks;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.NewFalseAlarmActivity;

import callback.ResponseCallback;
import protocol.ByteUtils;
import util.ToastUtil;

/**
 * The stream 0103 {22} starts: each frame is {@link #FRAME} bytes, big-endian: x int16 cm, y int16
 * cm, speed int16 cm/s, energy int32, then the trigger-condition bits, the area bits, the threshold
 * bits and the strongest point's index, a byte each. Each fills NewFalseAlarmActivity's eight
 * fields and moves the chart's point (x, y in metres). An error ends the display (Back works
 * again, Start is enabled); frames after a stop are ignored.
 */
public class StartShowCallback implements ResponseCallback {
    public static final int FRAME = 14;

    public final NewFalseAlarmActivity activity;

    public StartShowCallback(NewFalseAlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        if (ByteUtils.isActivityDestroyed(activity) || !activity.running) {
            return;
        }
        if (code != 0) {
            activity.running = false;
            activity.start.setEnabled(true);
            ToastUtil.show(activity.getString(R.string.show_false_alarm_failed, code));
            return;
        }
        if (dataLength < FRAME) {
            return;
        }
        float x = (short) ByteUtils.toInt(data, 0, 2) / 100f;
        float y = (short) ByteUtils.toInt(data, 2, 2) / 100f;
        float speed = (short) ByteUtils.toInt(data, 4, 2) / 100f;
        activity.distanceXText.setText(activity.getString(R.string.unit_metre, activity.formateFloat(x)));
        activity.distanceYText.setText(activity.getString(R.string.unit_metre, activity.formateFloat(y)));
        activity.speedXText.setText(activity.getString(R.string.unit_speed, activity.formateFloat(speed)));
        activity.setIntText(R.id.energy_value, ByteUtils.toInt(data, 6, 4));
        activity.chufatianjianText.setText(bits(data[10]));
        activity.manzuquyuText.setText(bits(data[11]));
        activity.manzumenxianText.setText(bits(data[12]));
        activity.setIntText(R.id.zuiqiangdian, data[13] & 0xFF);
        activity.chartView.updatePoint(new float[]{x, y});
    }

    /** The byte's eight bits, most significant first: 5 gives "00000101". */
    public static String bits(byte b) {
        StringBuilder s = new StringBuilder(8);
        for (byte bit : NewFalseAlarmActivity.toBits(b)) {
            s.append(bit);
        }
        return s.toString();
    }
}
