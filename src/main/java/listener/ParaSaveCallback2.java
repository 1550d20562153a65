package listener;

import android.app.Activity;

import callback.SaveResultCallback;

/** The answer to ChufaParaSettingActivity's parameter save (0202). */
public class ParaSaveCallback2 extends SaveResultCallback {
    public ParaSaveCallback2(Activity activity) {
        super(activity);
    }
}
