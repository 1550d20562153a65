package callback;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.SuperParaActivity;

import dialog.DialogHelper;
import protocol.ByteUtils;
import util.ToastUtil;

/**
 * The answer to 011D {1}: jiakuan in tenths of a metre, one unsigned byte (25 shows "2.5"). With
 * forOthers the heartbeat settings (0126) are read next, whatever this answer was; without, the
 * progress closes.
 */
public class JiakuanQueryCallback implements ResponseCallback {
    public final SuperParaActivity activity;
    public final boolean forOthers;

    public JiakuanQueryCallback(SuperParaActivity activity, boolean forOthers) {
        this.activity = activity;
        this.forOthers = forOthers;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        if (ByteUtils.isActivityDestroyed(activity)) {
            DialogHelper.dismissProgress();
            return;
        }
        if (code != 0 || dataLength < 1) {
            ToastUtil.show(activity.getString(R.string.para_load_failed, code));
        } else {
            activity.jiakuanView.setValue(String.valueOf((data[0] & 0xFF) / 10.0f));
        }
        if (forOthers) {
            SuperParaActivity.queryHeartbeatConfig(activity);
        } else {
            DialogHelper.dismissProgress();
        }
    }
}
