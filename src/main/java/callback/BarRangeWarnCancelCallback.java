package callback;

import android.content.DialogInterface;

import com.zalritra.radar.activity.SuperParaActivity;

import util.Logger;

/**
 * "Cancel" of SuperParaActivity's bar-range warning (bar_compare_notice1): nothing is written and the fields keep the
 * entered values for the user to change.
 */
public class BarRangeWarnCancelCallback implements DialogInterface.OnClickListener {
    public final SuperParaActivity activity;

    public BarRangeWarnCancelCallback(SuperParaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Logger.log("not saved: bar range left for the user to change");
    }
}
