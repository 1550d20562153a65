package res;

import com.zalritra.radar.R;

/**
 * Attribute id arrays for obtainStyledAttributes, from res/values/attrs.xml. The views read the
 * TypedArray by index, so each array is in the index order they read; obtainStyledAttributes also
 * needs the ids ascending, which holds because attrs.xml declares them in this order and in
 * alphabetical order (the order aapt gives ids in).
 */
public class Styleable {
    /**
     * The value rows (KeyValueTextView, KeyValueTextView2, KeyValueTextView3): 0 kvAdjustable
     * (left/right step buttons), 1 kvInputEnabled (tap opens the input dialog), 2 kvMax, 3 kvMin,
     * 4 kvStep, 5 kvStringArray (comma-separated choices), 6 kvTitle, 7 kvUnit, 8 kvValue,
     * 9 kvValueType ("number" or "string").
     */
    public static final int[] ATTRS = {
            R.attr.kvAdjustable,
            R.attr.kvInputEnabled,
            R.attr.kvMax,
            R.attr.kvMin,
            R.attr.kvStep,
            R.attr.kvStringArray,
            R.attr.kvTitle,
            R.attr.kvUnit,
            R.attr.kvValue,
            R.attr.kvValueType,
    };

    /** MessageCircle: 0 mcCircleColor, 1 mcFontColor, 2 mcFontSize, 3 mcLabel, 4 mcPadding. */
    public static final int[] MESSAGE_CIRCLE = {
            R.attr.mcCircleColor,
            R.attr.mcFontColor,
            R.attr.mcFontSize,
            R.attr.mcLabel,
            R.attr.mcPadding,
    };
}
