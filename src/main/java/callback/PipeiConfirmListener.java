/*
 * Takes the confirm click of a warning dialog and turns DeveloperActivity's seven group-4 fields
 * into one 0101 payload. It then opens the progress and sends the payload over BLE.
 * SaveMatchParaCallback later closes the progress and toasts the result.
 */
package callback;

import android.content.DialogInterface;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.DeveloperActivity;

import ble.BleSender;
import dialog.DialogHelper;
import util.ExceptionLogger;
import util.Logger;
import util.ToastUtil;

/**
 * "Save anyway" of DeveloperActivity's match warning (pipei_weiwen_xishu_he: matching environment
 * plus weiwen coefficient above 1): writes group 4 as the seven fields stand, each times 100.
 */
public class PipeiConfirmListener implements DialogInterface.OnClickListener {
    public final DeveloperActivity activity;

    public PipeiConfirmListener(DeveloperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DeveloperActivity a = activity;
        Logger.log("match parameters saved despite the warning");
        try {
            // The field order sets the payload layout after {4, 0}. Each value becomes two
            // big-endian bytes, so 1.25 goes out as 125 (0x00 0x7D).
            byte[] data = ParaPayload.scaled(4, 100.0f, a.targetLimit.getValue(), a.learnEnvX.getValue(),
                    a.mateEnvX.getValue(), a.weiwenBeiShu.getValue(), a.guanliandianshu.getValue(),
                    a.weiwenXiShu.getValue(), a.xueXishiMaxFangCha.getValue());
            DialogHelper.showProgress(a, a.getString(R.string.para_setting), null);
            BleSender.send("0101", data, new SaveMatchParaCallback(a));
        } catch (Exception e) {
            // A field that Float.parseFloat cannot read lands here before the progress opens, so
            // nothing is sent.
            ExceptionLogger.log(e);
            ToastUtil.show(a.getString(R.string.save_para_exception));
        }
    }
}
