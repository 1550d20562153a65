package callback;

import android.app.Activity;

/** The answer to DeveloperActivity's write of the group 2 (time delay), 0101. */
public class SaveTimeDelayCallback extends SaveResultCallback {
    public SaveTimeDelayCallback(Activity activity) {
        super(activity);
    }
}
