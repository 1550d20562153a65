package callback;

import android.app.Activity;


/** The answer to SuperParaActivity's write of green light and signal input, 0125. */
public class HeartbeatSaveCallback extends SaveResultCallback {
    public HeartbeatSaveCallback(Activity activity) {
        super(activity);
    }
}
