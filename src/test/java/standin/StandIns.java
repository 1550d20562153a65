package standin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import ble.BleSender;
import protocol.ByteUtils;
import util.AppIds;
import util.PacketLogger;

/** Test support: starts the stand-ins on 127.0.0.1, points the app's settings at them, waits for them. */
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

    /** Points SharedPreferences "config" and PacketLogger's serverDebug at hostPort (a remote-debug service). */
    public static void debugAt(String hostPort) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", 0).edit().putString("serverDebug", hostPort).commit();
        PacketLogger.loadConfig(app);
    }

    /** Links the radar over BLE through a new client, as the connect screen does. */
    public static RadarStandIn link(RadarStandIn radar) {
        return link(radar, new BluetoothClient(RuntimeEnvironment.getApplication()));
    }

    /** Links the radar through client as the connect screen does (without the password step). */
    public static RadarStandIn link(RadarStandIn radar, BluetoothClient client) {
        final int[] connected = {-99};
        client.connect(radar.address, null, (code, profile) -> connected[0] = code);
        client.notify(radar.address, AppIds.serviceUuid, AppIds.characterUuid, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                BleSender.dispatch(2, ByteUtils.toHexString(value));
            }

            @Override
            public void onResponse(int code) {
            }
        });
        BleSender.linkBle(client, radar.address);
        idle();
        assertEquals(0, connected[0]);
        return radar;
    }

    /** The complete lines of a file the vendor server appends to (none while it is missing). */
    public static List<String> lines(File file) {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            text = text.substring(0, text.lastIndexOf('\n') + 1);
            return text.isEmpty() ? List.of() : Arrays.asList(text.split("\n"));
        } catch (IOException e) {
            return List.of();
        }
    }

    /** The first ListView in v's tree, or null. */
    public static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock standing, until done holds (at most 10 s); returns whether it did. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        return loop(done, 20, StandIns::idle);
    }

    /** Runs the main looper, its clock 20 ms a step, until done holds (at most 10 s); returns whether it did. */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        return loop(done, 5, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)));
    }

    private static boolean loop(BooleanSupplier done, long sleepMs, Runnable step) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            step.run();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(sleepMs);
        }
        return false;
    }
}
