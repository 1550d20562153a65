package listener;

import android.app.Activity;

import callback.SaveResultCallback;

/** The answer to ChufaParaSettingActivity's parameter save (0202). */
public class ChufaParaSaveCallback extends SaveResultCallback {
    public ChufaParaSaveCallback(Activity activity) {
        super(activity);
    }
}
