package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import util.PacketLogger;

/** Test support: starts the stand-ins on 127.0.0.1 and points the app's settings at them. */
public final class StandIns {
    private StandIns() {
    }

    /** A vendor server on a free port serving data; SharedPreferences "config" and PacketLogger point at it. */
    public static VendorServer vendor(File data) throws IOException {
        VendorServer server = new VendorServer(0, data).start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", 0).edit()
                .putString("serverApi", server.baseUrl())
                .putString("serverFile", server.fileUrl())
                .putString("serverDown", server.baseUrl())
                .commit();
        PacketLogger.loadConfig(app);
        return server;
    }

    /** Runs the main looper until done holds (at most 10 s); returns whether it did. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
