package util;

import android.content.Context;

/**
 * The process's uncaught-exception handler: writes the exception through ExceptionLogger (a dated
 * file under {@code logDir}), then hands it to the handler that was installed before (on a device
 * the platform's, which ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final CrashHandler INSTANCE = new CrashHandler();

    public Context context;
    /** The handler installed before this one, taken when this class is first used. */
    public Thread.UncaughtExceptionHandler previous;

    private CrashHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        previous = current == this ? null : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Logger.error("uncaught exception in " + thread.getName());
        ExceptionLogger.log(e);
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, e);
        }
    }
}
