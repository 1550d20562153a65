package chart;

import com.zalritra.radar.view.DotChartView;

/**
 * Keeps a DotChartView redrawing while points keep arriving: every {@link #PERIOD_MS} it asks
 * for a redraw, until no update came for {@link #IDLE_MS}; then it clears {@code drawing} so the
 * next update starts a new one.
 */
public class RefreshRunnable implements Runnable {
    public static final long PERIOD_MS = 50;
    public static final long IDLE_MS = 1000;

    public final DotChartView view;

    public RefreshRunnable(DotChartView view) {
        this.view = view;
    }

    @Override
    public void run() {
        try {
            while (System.currentTimeMillis() - view.lastUpdate < IDLE_MS) {
                view.postInvalidate();
                Thread.sleep(PERIOD_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            view.drawing = false;
            view.postInvalidate();
        }
    }
}
