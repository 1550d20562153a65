/*
 * Turns the reply to a stop command into a toast; only the code matters, and any payload is
 * ignored.
 */
package callback;

import android.app.Activity;

import com.zalritra.radar.R;

import protocol.ByteUtils;
import util.ToastUtil;

/** The answer to 0003 (stop the radar, no payload): toasts whether the radar did it. */
public class StopRadarCallback implements ResponseCallback {
    public final Activity activity;

    public StopRadarCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        // Once the screen is destroyed, the reply is dropped silently.
        if (ByteUtils.isActivityDestroyed(activity)) {
            return;
        }
        if (code == 0) {
            ToastUtil.show(activity.getString(R.string.radar_stopped));
        } else {
            // The code goes into the failure text, so a missing reply shows as a negative number.
            ToastUtil.show(activity.getString(R.string.radar_stop_fail, code));
        }
    }
}
