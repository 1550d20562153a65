/*
 * Runs one admin action after a password check reports its outcome. The constructor fixes the
 * activity and the action number, and onResult opens the matching settings screen only when the
 * password was right and the activity is not finishing.
 */
package action;

import android.app.Activity;
import android.content.Intent;

import com.zalritra.radar.activity.AppParaSettingActivity;
import com.zalritra.radar.activity.ChufaParaSettingActivity;

import callback.PasswordCallback;

/**
 * AboutActivity's admin actions, run once the admin password was accepted: {@code which} 0 opens
 * ChufaParaSettingActivity (trigger/follow-car settings), 1 AppParaSettingActivity.
 */
public class AdminActionCallback implements PasswordCallback {
    public static final int CHUFA_PARA = 0;
    public static final int APP_PARA = 1;

    public final Activity activity;
    public final int which;

    public AdminActionCallback(Activity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onResult(boolean isRight) {
        // A wrong password or a closing activity ends here, so no screen is started over an
        // activity that is going away.
        if (!isRight || activity.isFinishing()) {
            return;
        }
        if (which == CHUFA_PARA) {
            activity.startActivity(new Intent(activity, ChufaParaSettingActivity.class));
        } else if (which == APP_PARA) {
            // A which other than 0 or 1 opens nothing.
            activity.startActivity(new Intent(activity, AppParaSettingActivity.class));
        }
    }
}
