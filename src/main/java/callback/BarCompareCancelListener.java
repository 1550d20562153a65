package callback;

import android.content.DialogInterface;

import com.zalritra.radar.activity.DeveloperActivity;

import util.Logger;

/**
 * "Cancel" of DeveloperActivity's bar-range warning (bar_compare_notice1): nothing is written and the fields keep the
 * entered values for the user to change.
 */
public class BarCompareCancelListener implements DialogInterface.OnClickListener {
    public final DeveloperActivity activity;

    public BarCompareCancelListener(DeveloperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Logger.log("not saved: bar-range warning left for the user to change");
    }
}
