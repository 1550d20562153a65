package common;

import util.Logger;

/**
 * Tagged debug lines ("tag value"), through {@link Logger#debug}.
 */
public class DebugLog {
    public static void log(String tag, Object value) {
        Logger.debug(tag + " " + value);
    }
}
