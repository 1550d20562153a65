package util;

/**
 * Process-wide state that is not a setting: {@code isUpdating} is true while a firmware update is
 * sending packets; clearing it stops the update.
 */
public class AppState {
    private static final AppState INSTANCE = new AppState();

    public volatile boolean isUpdating = false;

    private AppState() {
    }

    public static AppState getInstance() {
        return INSTANCE;
    }
}
