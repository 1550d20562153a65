package listener;

import com.zalritra.radar.MyApplication;
import com.zalritra.radar.fragment.RadarStateFragment;

import ble.BleSender;

import callback.PasswordCallback;

/** The password check's result: an accepted password switches verification on and reads the status. */
public class PwdCheckCallback implements PasswordCallback {
    public final RadarStateFragment fragment;

    public PwdCheckCallback(RadarStateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(boolean isRight) {
        if (!isRight) {
            return;
        }
        MyApplication.verifyEnabled = true;
        BleSender.verified = true;
        RadarStateFragment.readStatus(fragment, this);
    }
}
