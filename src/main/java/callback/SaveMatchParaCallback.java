package callback;

import android.app.Activity;

/** The answer to DeveloperActivity's write of the group 4 (study and match parameters), 0101. */
public class SaveMatchParaCallback extends SaveResultCallback {
    public SaveMatchParaCallback(Activity activity) {
        super(activity);
    }
}
