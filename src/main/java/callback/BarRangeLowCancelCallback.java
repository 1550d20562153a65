package callback;

import com.zalritra.radar.activity.SuperParaActivity;

/**
 * "Cancel" of SuperParaActivity's second bar-range warning (bar_compare_notice2): nothing is written,
 * like {@link BarRangeWarnCancelCallback}.
 */
public class BarRangeLowCancelCallback extends BarRangeWarnCancelCallback {
    public BarRangeLowCancelCallback(SuperParaActivity activity) {
        super(activity);
    }
}
