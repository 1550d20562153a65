package callback;

import com.zalritra.radar.activity.DeveloperActivity;

/** The answer to 0006 {2, 0}: parameter group 2 into DeveloperActivity's fields. */
public class ReadRadarPara2Callback extends GroupReadCallback {
    public ReadRadarPara2Callback(DeveloperActivity activity, byte[] request) {
        super(activity, request, 2);
    }
}
