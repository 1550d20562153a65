package callback;

import android.app.Activity;


/** The answer to SuperParaActivity's write of relay outputs, 0122. */
public class JidianqiSaveCallback extends SaveResultCallback {
    public JidianqiSaveCallback(Activity activity) {
        super(activity);
    }
}
