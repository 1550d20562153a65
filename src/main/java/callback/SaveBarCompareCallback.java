package callback;

import android.app.Activity;

/** The answer to DeveloperActivity's write of the group 3 (distance limit and bar range), 0101. */
public class SaveBarCompareCallback extends SaveResultCallback {
    public SaveBarCompareCallback(Activity activity) {
        super(activity);
    }
}
