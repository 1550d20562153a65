package callback;

import android.content.DialogInterface;

import com.zalritra.radar.activity.DeveloperActivity;

import util.Logger;

/**
 * "Cancel" of DeveloperActivity's second bar-range warning (bar_compare_notice2): nothing is written and the fields keep the
 * entered values for the user to change.
 */
public class BarCompareWarnCancelListener implements DialogInterface.OnClickListener {
    public final DeveloperActivity activity;

    public BarCompareWarnCancelListener(DeveloperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Logger.log("not saved: second bar-range left for the user to change");
    }
}
