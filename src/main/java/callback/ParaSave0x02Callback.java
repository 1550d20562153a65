package callback;

import android.app.Activity;


/** The answer to SuperParaActivity's write of group 2 (time delay), 0101. */
public class ParaSave0x02Callback extends SaveResultCallback {
    public ParaSave0x02Callback(Activity activity) {
        super(activity);
    }
}
