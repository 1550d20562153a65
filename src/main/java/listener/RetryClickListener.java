package listener;

import android.content.DialogInterface;

import com.zalritra.radar.fragment.FalseAlarmFragment;

/**
 * The "no false alarm" notice's button: nothing is being shown, so the buttons come back and the
 * user can try again.
 */
public class RetryClickListener implements DialogInterface.OnClickListener {
    public final FalseAlarmFragment fragment;

    public RetryClickListener(FalseAlarmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FalseAlarmFragment.setButtonsEnabled(fragment, true);
        if (fragment.radarAnimation != null && fragment.radarAnimation.isRunning()) {
            fragment.radarAnimation.stop();
            fragment.radarAnimation.selectDrawable(0);
        }
    }
}
