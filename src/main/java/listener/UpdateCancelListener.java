/*
 * Only shows a toast that the update was not started; nothing is sent to the radar and no state
 * changes.
 */
package listener;

import android.content.DialogInterface;

import com.zalritra.radar.R;
import com.zalritra.radar.fragment.SoftwareManagerFragment;

import util.ToastUtil;

/** "Cancel" of the software tab's update confirmation: nothing is sent. */
public class UpdateCancelListener implements DialogInterface.OnClickListener {
    public final SoftwareManagerFragment fragment;

    public UpdateCancelListener(SoftwareManagerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The which argument is ignored, so any button wired to this listener gives the same toast.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ToastUtil.show(fragment.getString(R.string.update_not_started));
    }
}
