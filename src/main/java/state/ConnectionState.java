package state;

/**
 * App-wide connection and mode flags. {@code debugMode} and {@code advancedMode} are set once at
 * start-up by {@link task.StartupThread} from the build being debuggable.
 */
public class ConnectionState {
    public static volatile boolean connected = false;
    public static volatile boolean debugMode = false;
    public static volatile boolean advancedMode = false;
}
