package c1;

import android.app.Activity;

import callback.SaveResultCallback;

/** The answer to SuperParaActivity's write of jiakuan, 011D {0, tenths}. */
public class JiakuanSaveCallback extends SaveResultCallback {
    public JiakuanSaveCallback(Activity activity) {
        super(activity);
    }
}
