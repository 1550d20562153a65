package callback;

import com.zalritra.radar.activity.DeveloperActivity;

/**
 * "Save anyway" of DeveloperActivity's second bar-range warning (bar_compare_notice2: maximum below
 * minimum): writes group 3 as the fields stand, like {@link BarCompareConfirmListener}.
 */
public class BarCompareWarnOkListener extends BarCompareConfirmListener {
    public BarCompareWarnOkListener(DeveloperActivity activity) {
        super(activity);
    }
}
