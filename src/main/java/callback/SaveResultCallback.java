package callback;

import android.app.Activity;

import com.zalritra.radar.R;

import dialog.DialogHelper;
import protocol.ByteUtils;
import util.ToastUtil;

/** The answer to a parameter write: closes the progress and toasts whether the radar took it. */
public class SaveResultCallback implements ResponseCallback {
    public final Activity activity;

    public SaveResultCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        DialogHelper.dismissProgress();
        if (ByteUtils.isActivityDestroyed(activity)) {
            return;
        }
        if (code == 0) {
            ToastUtil.show(activity.getString(R.string.para_save_success));
        } else {
            ToastUtil.show(activity.getString(R.string.para_save_failed, code));
        }
    }
}
