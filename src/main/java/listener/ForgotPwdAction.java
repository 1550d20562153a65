/*
 * When the forgot-password notice is confirmed, the user is asked for the password again.
 */
package listener;

import android.content.DialogInterface;

import com.zalritra.radar.fragment.RadarStateFragment;

import callback.PasswordCallback;

/** "Forgot password" notice, confirmed: the password is asked for again. */
public class ForgotPwdAction implements DialogInterface.OnClickListener {
    public final RadarStateFragment fragment;
    public final PasswordCallback callback;

    public ForgotPwdAction(RadarStateFragment fragment, PasswordCallback callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The same callback is passed on, so the new entry is handled as the first one was.
        fragment.promptPassword(callback);
    }
}
