package callbacks;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.NewFalseAlarmActivity;

import callback.ResponseCallback;
import protocol.ByteUtils;
import util.Logger;
import util.ToastUtil;

/**
 * The answer to 0103 {0}, the stop of the display. The screen has already stopped showing; a
 * refusal is toasted while the screen is still open (onDestroy sends the stop too, unanswered or
 * not).
 */
public class StopShowCallback implements ResponseCallback {
    public final NewFalseAlarmActivity activity;

    public StopShowCallback(NewFalseAlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        if (code == 0) {
            Logger.debug("false-alarm display stopped");
        } else if (!ByteUtils.isActivityDestroyed(activity)) {
            ToastUtil.show(activity.getString(R.string.stop_show_failed, code));
        } else {
            Logger.error("stop of the false-alarm display: " + code);
        }
    }
}
