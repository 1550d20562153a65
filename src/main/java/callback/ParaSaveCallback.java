package callback;

import android.app.Activity;


/** The answer to SuperParaActivity's write of group 3 (distance limit and bar range), 0101. */
public class ParaSaveCallback extends SaveResultCallback {
    public ParaSaveCallback(Activity activity) {
        super(activity);
    }
}
