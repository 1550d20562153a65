/*
 * Closes the restart's progress, then reports the result: a non-zero status opens a message
 * dialog, and status 0 shows a toast.
 */
package listener;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.BackgroundLearnActivity;
import com.zalritra.radar.activity.BaseActivity;

import callback.ResponseCallback;

import dialog.DialogHelper;

import util.ToastUtil;

/** The radar's answer to the restart (0005) BackgroundLearnActivity asks for after a study was given up. */
public class RestartAction implements ResponseCallback {
    public final BackgroundLearnActivity activity;

    public RestartAction(BackgroundLearnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        DialogHelper.dismissProgress();
        // A finishing activity gets no dialog or toast, but the progress has already been closed
        // above, so it never stays on screen.
        if (activity.isFinishing()) {
            return;
        }
        if (code != 0) {
            BaseActivity.showMessageDialog(activity, activity.getString(R.string.restart_fail));
            return;
        }
        ToastUtil.show(activity.getString(R.string.restart_complete));
    }
}
