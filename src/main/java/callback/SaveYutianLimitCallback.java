package callback;

import android.app.Activity;

/** The answer to DeveloperActivity's write of the group 6 (rain peak thresholds), 0101. */
public class SaveYutianLimitCallback extends SaveResultCallback {
    public SaveYutianLimitCallback(Activity activity) {
        super(activity);
    }
}
