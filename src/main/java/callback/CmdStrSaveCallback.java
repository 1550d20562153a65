package callback;

import android.app.Activity;

/** The answer to SuperParaActivity's write of the anti-crush switch's "WriteCLI setAntiSmashParas ..." line. */
public class CmdStrSaveCallback extends CliSaveCallback {
    public CmdStrSaveCallback(Activity activity) {
        super(activity);
    }
}
