/*
 * Turns the reply to a start command into a toast; only the code is read, and the payload is
 * ignored.
 */
package callback;

import android.app.Activity;

import com.zalritra.radar.R;

import protocol.ByteUtils;
import util.ToastUtil;

/** The answer to 0004 (start the radar, no payload): toasts whether the radar did it. */
public class StartRadarCallback implements ResponseCallback {
    public final Activity activity;

    public StartRadarCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        // A closed screen gets no toast.
        if (ByteUtils.isActivityDestroyed(activity)) {
            return;
        }
        if (code == 0) {
            ToastUtil.show(activity.getString(R.string.radar_started));
        } else {
            // The failure text carries the code, which is negative when no valid reply came.
            ToastUtil.show(activity.getString(R.string.radar_start_fail, code));
        }
    }
}
