/*
 * Reports the same way for FalseAlarmFragment: the progress is closed, a failure goes into a
 * message dialog, and success into a toast.
 */
package listener;

import com.zalritra.radar.R;
import com.zalritra.radar.fragment.BaseFragment;
import com.zalritra.radar.fragment.FalseAlarmFragment;

import callback.ResponseCallback;

import dialog.DialogHelper;

import util.ToastUtil;

/** The radar's answer to a restart (0005) after a study was given up. */
public class RestartCallback implements ResponseCallback {
    public final FalseAlarmFragment fragment;

    public RestartCallback(FalseAlarmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        DialogHelper.dismissProgress();
        // A detached fragment has no activity, and getString would throw IllegalStateException, so
        // nothing is shown.
        if (fragment.getActivity() == null) {
            return;
        }
        if (code != 0) {
            BaseFragment.showMessageDialog(fragment.getString(R.string.restart_fail));
            return;
        }
        ToastUtil.show(fragment.getString(R.string.restart_complete));
    }
}
