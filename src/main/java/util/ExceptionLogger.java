package util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends exceptions with their stack trace to a file of the day, {@code logDir/yyyy-MM-dd.log}.
 * {@code logDir} is set by MyApplication at start-up; while it is unset only logcat gets them.
 */
public class ExceptionLogger {
    public static String logDir;

    public static synchronized void log(Throwable e) {
        if (e == null) {
            return;
        }
        Logger.error("exception", e);
        if (logDir == null) {
            return;
        }
        Date now = new Date();
        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, DateUtil.format(now, "yyyy-MM-dd") + ".log");
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println("==== " + DateUtil.format(now, "yyyy-MM-dd HH:mm:ss.SSS"));
            e.printStackTrace(out);
        } catch (Exception io) {
            Logger.error("cannot write " + file + ": " + io);
        }
    }
}
