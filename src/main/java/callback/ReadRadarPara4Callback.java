package callback;

import com.zalritra.radar.activity.DeveloperActivity;

/** The answer to 0006 {4, 0}: parameter group 4 into DeveloperActivity's fields. */
public class ReadRadarPara4Callback extends GroupReadCallback {
    public ReadRadarPara4Callback(DeveloperActivity activity, byte[] request) {
        super(activity, request, 4);
    }
}
