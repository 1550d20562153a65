package statusbar;

/**
 * Status bar colours.
 */
public class StatusBarUtil {

    /** {@code color} darkened by {@code alpha} (0 keeps it, 255 gives black), fully opaque. */
    public static int calculateStatusColor(int color, int alpha) {
        if (alpha == 0) {
            return color | 0xFF000000;
        }
        float a = 1 - alpha / 255f;
        int red = (int) (((color >> 16) & 0xFF) * a + 0.5);
        int green = (int) (((color >> 8) & 0xFF) * a + 0.5);
        int blue = (int) ((color & 0xFF) * a + 0.5);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }
}
