package callbacks;

import com.zalritra.radar.activity.RadarLogActivity;

/**
 * The radar log asked for by time range (0110, or 011B with target values); the payload is the
 * start and end time, 7 bytes each. The answer is read as {@link QueryNumCallback} reads it.
 */
public class QueryTimeCallback extends QueryNumCallback {

    public QueryTimeCallback(RadarLogActivity activity, byte[] param) {
        super(activity, param);
    }
}
