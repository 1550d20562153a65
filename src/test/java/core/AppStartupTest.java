/*
 * Checks what the application sets up when Robolectric boots MyApplication: the folders under the
 * external files dir, Bugly, the default uncaught-exception handler and the ConnectionState flags.
 * The crash check swaps CrashHandler's previous handler to capture what it passes on, and restores
 * it in a finally. The flag check first joins any StartupThread still running from startup. It
 * then reruns StartupThread synchronously with FLAG_DEBUGGABLE cleared and set again.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;

import com.tencent.bugly.CrashModule;
import com.tencent.bugly.crashreport.CrashReport;
import com.zalritra.radar.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import state.ConnectionState;
import task.StartupThread;
import util.CrashHandler;

/** What MyApplication sets up when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    @Test
    public void startUpMakesFoldersCatchesCrashesAndSetsFlags() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        String root = app.getExternalFilesDir(null) + "/radar/";
        for (String dir : new String[]{"log/", "pdf/", "soft/", "cmdTmpFile/", "radarLog/"}) {
            assertTrue(dir, new File(root + dir).isDirectory());
        }
        // logDir must equal the folder with its trailing slash, because the log lookup further
        // down lists exactly this path.
        assertEquals(root + "log/", MyApplication.logDir);

        // Bugly is initialised with the app's id.
        assertTrue(CrashModule.getInstance().hasInitialized());
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());

        // An uncaught exception lands in a file under log/, then goes on to the earlier handler.
        assertSame(CrashHandler.INSTANCE, Thread.getDefaultUncaughtExceptionHandler());
        // The handler runs on the crashing thread, so the captured exception goes through an
        // AtomicReference and is read here only after join.
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = CrashHandler.INSTANCE.previous;
        // Redirecting previous captures what CrashHandler passes on. The finally puts the earlier
        // handler back even if the thread start or join throws.
        CrashHandler.INSTANCE.previous = (t, e) -> passedOn.set(e);
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash-marker-42");
            });
            crashing.start();
            // The join is bounded at 5 s; if the thread never finishes, passedOn stays null and
            // the next line fails with a NullPointerException instead of hanging.
            crashing.join(5000);
        } finally {
            CrashHandler.INSTANCE.previous = before;
        }
        assertEquals("crash-marker-42", passedOn.get().getMessage());
        File[] logs = new File(MyApplication.logDir).listFiles();
        // Exactly one file is expected, so nothing else in this run may have written to log/
        // before this crash.
        assertEquals(1, logs.length);
        // The name is a four-digit year, two-digit month and two-digit day with a .log suffix.
        assertTrue(logs[0].getName().matches("\\d{4}-\\d{2}-\\d{2}\\.log"));
        String text = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(text, text.contains("IllegalStateException: crash-marker-42"));

        // The flags follow the build being debuggable (the manifest's is).
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof StartupThread) {
                t.join(5000);
            }
        }
        assertTrue(ConnectionState.debugMode);
        assertTrue(ConnectionState.advancedMode);
        ApplicationInfo info = app.getApplicationInfo();
        // After the debuggable bit is cleared, calling run() directly on the test thread
        // recomputes both flags at once, with no waiting.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        new StartupThread().run();
        assertFalse(ConnectionState.debugMode);
        assertFalse(ConnectionState.advancedMode);
        // The bit is set back so that rerunning turns debugMode on again and the app's info is
        // left as the manifest gave it.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new StartupThread().run();
        assertTrue(ConnectionState.debugMode);
    }
}
