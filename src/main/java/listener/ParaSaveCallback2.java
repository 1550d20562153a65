package listener;

import android.app.Activity;

import com.zalritra.radar.R;

import callback.ResponseCallback;
import dialog.DialogHelper;
import protocol.ByteUtils;
import util.ToastUtil;

/** The answer to a parameter save (0202): closes the progress and says whether the radar took it. */
public class ParaSaveCallback2 implements ResponseCallback {
    public final Activity activity;

    public ParaSaveCallback2(Activity activity) {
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
