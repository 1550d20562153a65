package callback;

import android.app.Activity;

import com.zalritra.radar.R;

import java.nio.charset.StandardCharsets;

import dialog.DialogHelper;
import protocol.ByteUtils;
import util.ToastUtil;

/**
 * The radar's answer to a "WriteCLI ..." line (through CommandSender): "OK" when it took the
 * values. Closes the progress and toasts the outcome; an answer other than OK counts as failed.
 */
public class CliSaveCallback implements ResponseCallback {
    public final Activity activity;

    public CliSaveCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        DialogHelper.dismissProgress();
        if (ByteUtils.isActivityDestroyed(activity)) {
            return;
        }
        if (code == 0 && new String(data, StandardCharsets.UTF_8).trim().equals("OK")) {
            ToastUtil.show(activity.getString(R.string.para_save_success));
        } else if (code == 0) {
            ToastUtil.show(activity.getString(R.string.para_set_fail));
        } else {
            ToastUtil.show(activity.getString(R.string.para_save_failed, code));
        }
    }
}
