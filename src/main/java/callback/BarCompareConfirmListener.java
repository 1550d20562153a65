/*
 * Writes bar-range group 3 with command "0101" once the user accepts the warning, showing a
 * progress dialog while the answer is awaited. BarCompareWarnOkListener inherits this click
 * handling unchanged.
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
 * "Save anyway" of DeveloperActivity's bar-range warning (bar_compare_notice1: maximum and minimum
 * too far apart): writes group 3 as the fields stand (limit, maximum, minimum, each times 100).
 */
public class BarCompareConfirmListener implements DialogInterface.OnClickListener {
    public final DeveloperActivity activity;

    public BarCompareConfirmListener(DeveloperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DeveloperActivity a = activity;
        Logger.log("bar range saved despite the warning");
        try {
            // The three values are read from the fields at click time, so the save uses exactly
            // what the user left in the fields behind the warning.
            byte[] data = ParaPayload.scaled(3, 100.0f, a.distanceModelLimit.getValue(), a.barRangeMax.getValue(),
                    a.barRangeMin.getValue());
            // The progress dialog is shown before sending, so it is already up when the send
            // starts and the answer is awaited.
            DialogHelper.showProgress(a, a.getString(R.string.para_setting), null);
            // SaveBarCompareCallback receives the radar's answer to this write.
            BleSender.send("0101", data, new SaveBarCompareCallback(a));
        } catch (Exception e) {
            ExceptionLogger.log(e);
            ToastUtil.show(a.getString(R.string.save_para_exception));
        }
    }
}
