package callback;

import android.app.Activity;

/** The answer to DeveloperActivity's write of the rain-threshold switch, 011C {0 or 1}. */
public class SaveYutianSwitchCallback extends SaveResultCallback {
    public SaveYutianSwitchCallback(Activity activity) {
        super(activity);
    }
}
