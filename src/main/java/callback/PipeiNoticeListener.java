package callback;

import android.content.DialogInterface;

import com.zalritra.radar.activity.DeveloperActivity;

import util.Logger;

/**
 * "Cancel" of DeveloperActivity's match warning (pipei_weiwen_xishu_he): nothing is written and the fields keep the
 * entered values for the user to change.
 */
public class PipeiNoticeListener implements DialogInterface.OnClickListener {
    public final DeveloperActivity activity;

    public PipeiNoticeListener(DeveloperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Logger.log("not saved: match warning left for the user to change");
    }
}
