/*
 * Writes bar-range group 3 with command "0101" after the user accepts SuperParaActivity's warning,
 * under a progress dialog. BarRangeLowConfirmCallback inherits the same click handling, so both of
 * that screen's warnings save the same way.
 */
package callback;

import android.content.DialogInterface;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.SuperParaActivity;

import ble.BleSender;
import dialog.DialogHelper;
import util.ExceptionLogger;
import util.Logger;
import util.ToastUtil;

/**
 * "Save anyway" of SuperParaActivity's bar-range warning (bar_compare_notice1: maximum more than
 * 1.4 times the minimum): writes group 3 as the fields stand (limit, maximum, minimum, each times 100).
 */
public class BarRangeWarnConfirmCallback implements DialogInterface.OnClickListener {
    public final SuperParaActivity activity;

    public BarRangeWarnConfirmCallback(SuperParaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SuperParaActivity a = activity;
        Logger.log("bar range saved despite the warning");
        try {
            // The three values are taken from the fields as they stand when the button is pressed,
            // so the save uses the entries that raised the warning.
            byte[] data = ParaPayload.scaled(3, 100.0f, a.distanceModelLimitView.getValue(), a.barRangeMaxView.getValue(),
                    a.barRangeMinView.getValue());
            // The progress dialog is shown before the send starts.
            DialogHelper.showProgress(a, a.getString(R.string.para_setting), null);
            // ParaSaveCallback handles the answer here, unlike DeveloperActivity's path, which
            // uses SaveBarCompareCallback.
            BleSender.send("0101", data, new ParaSaveCallback(a));
        } catch (Exception e) {
            ExceptionLogger.log(e);
            ToastUtil.show(a.getString(R.string.save_para_exception));
        }
    }
}
