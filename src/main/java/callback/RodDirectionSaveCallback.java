package callback;

import android.app.Activity;

/** The answer to SuperParaActivity's write of the "WriteCLI rodDirection id d" line. */
public class RodDirectionSaveCallback extends CliSaveCallback {
    public RodDirectionSaveCallback(Activity activity) {
        super(activity);
    }
}
