package callback;

import com.zalritra.radar.activity.DeveloperActivity;

/**
 * "Cancel" of DeveloperActivity's second bar-range warning (bar_compare_notice2): nothing is written,
 * like {@link BarCompareCancelListener}.
 */
public class BarCompareWarnCancelListener extends BarCompareCancelListener {
    public BarCompareWarnCancelListener(DeveloperActivity activity) {
        super(activity);
    }
}
