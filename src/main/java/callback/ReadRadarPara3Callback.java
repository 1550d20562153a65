package callback;

import com.zalritra.radar.activity.DeveloperActivity;

/** The answer to 0006 {3, 0}: parameter group 3 into DeveloperActivity's fields. */
public class ReadRadarPara3Callback extends GroupReadCallback {
    public ReadRadarPara3Callback(DeveloperActivity activity, byte[] request) {
        super(activity, request, 3);
    }
}
