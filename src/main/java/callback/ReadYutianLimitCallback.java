package callback;

import com.zalritra.radar.activity.DeveloperActivity;

/** The answer to 0006 {6, 0}: group 6, the rain peak thresholds, into DeveloperActivity's eight rows. */
public class ReadYutianLimitCallback extends GroupReadCallback {
    public ReadYutianLimitCallback(DeveloperActivity activity, byte[] request) {
        super(activity, request, 6);
    }
}
