package action;

import android.app.Activity;
import android.content.DialogInterface;

/** "Cancel" of AboutActivity's new-APK offer: nothing is downloaded, the dialog closes. */
public class DownloadCancelListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public DownloadCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
