package callback;

/**
 * The false-alarm tab as the parameters tab sees it (ParaFragment.currentFragment): stop the live
 * points before parameters change, reload the removed points after.
 */
public interface FalseAlarmListener {
    /** Stops showing live points (nothing happens while none are shown). */
    void stopShowing();

    /** Loads the removed points into the chart; a non-null callback also gets a progress dialog. */
    void loadFalseAlarmPoints(BoolCallback callback);
}
