package callback;

import com.zalritra.radar.activity.SuperParaActivity;

/**
 * "Save anyway" of SuperParaActivity's second bar-range warning (bar_compare_notice2: maximum and
 * minimum of different signs): writes group 3 as the fields stand, like
 * {@link BarRangeWarnConfirmCallback}.
 */
public class BarRangeLowConfirmCallback extends BarRangeWarnConfirmCallback {
    public BarRangeLowConfirmCallback(SuperParaActivity activity) {
        super(activity);
    }
}
