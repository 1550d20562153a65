/*
 * When the forgot-password notice is cancelled, the radar is dropped through the fragment.
 */
package listener;

import android.content.DialogInterface;

import com.zalritra.radar.fragment.RadarStateFragment;

/** "Forgot password" notice, cancelled: the radar is disconnected. */
public class CancelPwdAction implements DialogInterface.OnClickListener {
    public final RadarStateFragment fragment;

    public CancelPwdAction(RadarStateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The connection itself is ended inside the fragment.
        fragment.disconnectDevice();
    }
}
