package action;

import android.content.DialogInterface;

/** "Cancel" of a plain notice: it only closes the notice. */
public class NoticeCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
