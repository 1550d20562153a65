package action;

import android.content.DialogInterface;

/** "Confirm" of a plain notice (a failed password change): it only closes the notice. */
public class NoticeConfirmListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
