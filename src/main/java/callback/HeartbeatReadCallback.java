package callback;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.SuperParaActivity;

import dialog.DialogHelper;
import protocol.ByteUtils;
import util.ToastUtil;

/**
 * The answer to 0126: two bytes as 0125 writes them, the green light (1 open, 0 no_open) and the
 * signal input's index in xinhaoshuru_array. It ends the reads of the screen's binary settings;
 * the CLI settings are read next ({@link CliParaReadCallback}), whatever this answer was.
 */
public class HeartbeatReadCallback implements ResponseCallback {
    public final SuperParaActivity activity;

    public HeartbeatReadCallback(SuperParaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        if (ByteUtils.isActivityDestroyed(activity)) {
            DialogHelper.dismissProgress();
            return;
        }
        if (code != 0 || dataLength < 2) {
            ToastUtil.show(activity.getString(R.string.para_load_failed, code));
        } else {
            activity.greenShowView.setValue(activity.getString(data[0] == 1 ? R.string.open : R.string.no_open));
            String[] options = activity.getString(R.string.xinhaoshuru_array).split(",");
            int idx = data[1] & 0xFF;
            if (idx < options.length) {
                activity.tailuoganView.setValue(options[idx]);
            }
        }
        CliParaReadCallback.readAll(activity);
    }
}
