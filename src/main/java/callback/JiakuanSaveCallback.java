package callback;

import android.app.Activity;


/** The answer to SuperParaActivity's write of jiakuan, 011D {0, tenths}. */
public class JiakuanSaveCallback extends SaveResultCallback {
    public JiakuanSaveCallback(Activity activity) {
        super(activity);
    }
}
