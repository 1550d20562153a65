package chart;

import android.graphics.Paint;

/** Paints derived from another. */
public class PaintUtils {
    /** A copy of {@code base} (colour, style, flags) with the stroke width {@code width}. */
    public static Paint glowPaint(Paint base, float width) {
        Paint paint = new Paint(base);
        paint.setStrokeWidth(width);
        return paint;
    }
}
