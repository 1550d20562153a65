package callback;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.SuperParaActivity;

import dialog.DialogHelper;
import protocol.ByteUtils;
import util.ToastUtil;

/**
 * The answer to 0123: one byte, the relay outputs as 0122 writes them (bit 1 the blue-green relay,
 * bit 0 the brown-purple one), shown as output_yes / output_no. With forOthers 011D (jiakuan) is
 * read next, whatever this answer was; without, the progress closes.
 */
public class ParaQueryCallback implements ResponseCallback {
    public final SuperParaActivity activity;
    public final boolean forOthers;

    public ParaQueryCallback(SuperParaActivity activity, boolean forOthers) {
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
            activity.jidianqiLanlvView.setValue(activity.getString((data[0] & 2) != 0 ? R.string.output_yes : R.string.output_no));
            activity.jidianqiZongziView.setValue(activity.getString((data[0] & 1) != 0 ? R.string.output_yes : R.string.output_no));
        }
        if (forOthers) {
            SuperParaActivity.queryJiakuan(activity, true);
        } else {
            DialogHelper.dismissProgress();
        }
    }
}
