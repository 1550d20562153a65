package util;

import android.util.Log;

/**
 * The app's log: every line goes to logcat under the tag "radar". {@code debug} and {@code log}
 * only while {@link #enabled}, {@code info} and {@code error} always.
 */
public class Logger {
    public static final String TAG = "radar";
    public static boolean enabled = true;

    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void log(String msg) {
        if (enabled) {
            Log.v(TAG, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}
