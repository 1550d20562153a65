package callback;

import android.app.Activity;

/** The answer to DeveloperActivity's write of the group 5 (normal peak thresholds), 0101. */
public class SaveNormalLimitCallback extends SaveResultCallback {
    public SaveNormalLimitCallback(Activity activity) {
        super(activity);
    }
}
