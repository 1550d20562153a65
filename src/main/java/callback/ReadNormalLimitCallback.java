package callback;

import com.zalritra.radar.activity.DeveloperActivity;

/** The answer to 0006 {5, 0}: group 5, the normal peak thresholds, into DeveloperActivity's eight rows. */
public class ReadNormalLimitCallback extends GroupReadCallback {
    public ReadNormalLimitCallback(DeveloperActivity activity, byte[] request) {
        super(activity, request, 5);
    }
}
