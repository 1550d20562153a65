/*
 * Drives RemoteDebugActivity and RemoteDebugV2Activity against a RemoteDebugStandIn service on a
 * local port and the RadarStandIn radar linked in setUp. Each test toggles the connection with
 * toRemote and waits with StandIns.idleUntil until the service or radar has seen the expected
 * traffic. It then checks the bytes in the service's received frames. The first activity wraps
 * each answer with the requester's name and a status byte, while the V2 activity passes radar
 * bytes through unchanged. Static state in BleSender, DialogHelper and RemoteDebugV2Activity is
 * cleared around each test so no test sees another's connection or dialog.
 */
package com.zalritra.radar.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.zalritra.radar.R;
import com.zalritra.radar.fragment.RadarStateFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ble.BleSender;
import dialog.DialogHelper;
import protocol.ByteUtils;
import standin.RadarStandIn;
import standin.RemoteDebugStandIn;
import standin.StandIns;
import util.DebugWorker;

/** Remote debugging through the stand-in service to the stand-in radar. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDebugTest {
    RemoteDebugStandIn service;
    RadarStandIn radar;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and debugAt then points the app at whatever
        // host and port the service actually bound.
        service = new RemoteDebugStandIn().start(0);
        StandIns.debugAt(service.hostPort());
        radar = AlarmActivityTest.linkRadar();
        // Cleared so confirm() can only click a dialog opened during this test.
        DialogHelper.dialog = null;
    }

    @After
    public void tearDown() {
        service.stop();
        // These fields are static and outlive the activities, so without resetting them the next
        // test would start with this test's link or active-debug flag still set.
        BleSender.connection = null;
        BleSender.reset();
        RemoteDebugV2Activity.debugActive = false;
    }

    /**
     * Scans while holding the received list's lock and returns a separate list, so callers polling
     * inside idleUntil can read the result outside the lock.
     */
    List<RemoteDebugStandIn.Frame> frames(int kind, int cmd) {
        List<RemoteDebugStandIn.Frame> out = new ArrayList<>();
        synchronized (service.received) {
            for (RemoteDebugStandIn.Frame f : service.received) {
                if (f.kind == kind && f.cmd == cmd) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /**
     * Accepts the latest dialog and runs pending work; a dialog must have been shown first, since
     * a null DialogHelper.dialog throws NullPointerException here.
     */
    static void confirm() {
        DialogHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
    }

    /**
     * The radar's expected answer to an empty "0002" request: status 0 followed by its software
     * version in ASCII.
     */
    byte[] versionReply() {
        return RadarStandIn.frame("0002", 0, radar.softwareVersion.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void commandReachesRadarAndAnswerComesBack_disconnectFromButton() throws Exception {
        RemoteDebugActivity a = Robolectric.buildActivity(RemoteDebugActivity.class).setup().get();
        a.toRemote(a.toggleButton);
        assertTrue(StandIns.idleUntil(() -> service.registered.contains(radar.sn)));
        service.forward("eng-1", BleSender.buildFrame("0002", new byte[0], true));
        assertTrue(StandIns.idleUntil(() -> frames(1, RemoteDebugStandIn.ANSWER).size() == 1));
        assertTrue(radar.received.contains("0002:"));
        byte[] reply = versionReply();
        // Answer layout is name length, name, body length, status byte, radar reply; "eng-1" gives
        // 5, the status is 0, and the body length is 1 + reply.length because it counts the status
        // byte too.
        assertArrayEquals(ByteUtils.concat(new byte[]{5}, "eng-1".getBytes(StandardCharsets.US_ASCII),
                new byte[]{(byte) (1 + reply.length), 0}, reply), frames(1, RemoteDebugStandIn.ANSWER).get(0).data);

        // A second toRemote while connected asks for confirmation before disconnecting; the tag
        // goes back to "0" only once the service counts no connections.
        a.toRemote(a.toggleButton);
        confirm();
        assertTrue(StandIns.idleUntil(() -> service.connectedCount() == 0 && "0".equals(a.toggleButton.getTag().toString())));
    }

    @Test
    public void v2PassesBytesBothWays_backDisconnects() throws Exception {
        ActivityController<RemoteDebugV2Activity> c = Robolectric.buildActivity(RemoteDebugV2Activity.class).setup();
        RemoteDebugV2Activity v = c.get();
        v.toRemote(v.toggleButton);
        assertTrue(StandIns.idleUntil(() -> service.registered.contains(radar.sn)));
        service.sendRaw(BleSender.buildFrame("0002", new byte[0], true));
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // The reply may arrive split over several kind-2 frames, so each poll rebuilds the whole
        // byte stream from scratch before comparing its length.
        assertTrue(StandIns.idleUntil(() -> {
            back.reset();
            for (RemoteDebugStandIn.Frame f : frames(2, -1)) {
                back.write(f.data, 0, f.data.length);
            }
            return back.size() >= versionReply().length;
        }));
        assertArrayEquals(versionReply(), back.toByteArray());

        // Back while connected also asks for confirmation; the lifecycle is then driven to
        // destroy, after which the service must see the socket closed and debugActive must be
        // false.
        v.onBackPressed();
        confirm();
        assertTrue(v.isFinishing());
        c.pause().stop().destroy();
        assertTrue(StandIns.idleUntil(() -> service.connectedCount() == 0));
        assertEquals(false, RemoteDebugV2Activity.debugActive);
    }

    @Test
    public void opensWithoutRadar_asksToConnect() {
        // Undoes the radar link made in setUp and blanks the shared serial-number view, so both
        // activities see no radar.
        BleSender.connection = null;
        BleSender.bleAddress = null;
        RadarStateFragment.snView.setText("");
        RemoteDebugActivity a = Robolectric.buildActivity(RemoteDebugActivity.class).setup().get();
        assertEquals(a.getString(R.string.myradarsn), ((TextView) a.findViewById(R.id.mySn)).getText().toString());
        a.toRemote(a.toggleButton);
        assertEquals(a.getString(R.string.please_connect_device), ShadowToast.getTextOfLatestToast());
        assertEquals("0", a.toggleButton.getTag().toString());  // still not connected
        RemoteDebugV2Activity v = Robolectric.buildActivity(RemoteDebugV2Activity.class).setup().get();
        v.toRemote(v.toggleButton);
        assertEquals("0", v.toggleButton.getTag().toString());
    }

    @Test
    public void aFailedWriteClosesTheChannelInsteadOfRetrying() throws Exception {
        AtomicInteger writes = new AtomicInteger();
        // Only write(int) is overridden, and OutputStream's array writes call it byte by byte, so
        // each write attempt fails on its first byte and counts exactly once.
        OutputStream broken = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                writes.incrementAndGet();
                throw new IOException("peer gone");
            }
        };
        RemoteDebugActivity a = Robolectric.buildActivity(RemoteDebugActivity.class).setup().get();
        RemoteDebugV2Activity v = Robolectric.buildActivity(RemoteDebugV2Activity.class).setup().get();
        a.outputStream = broken;
        v.outputStream = broken;
        a.enqueuePacket((byte) 4, new byte[]{1});
        RemoteDebugV2Activity.sendPacket(v, new byte[]{1});
        assertTrue(StandIns.until(() -> a.outputStream == null && v.outputStream == null));
        // Leaves time for a retry to show up; two writes means one attempt per activity, after
        // which each dropped its outputStream instead of writing again.
        Thread.sleep(300);
        assertEquals(2, writes.get());
    }

    @Test
    public void noServiceBadRequestAndDroppedService() throws Exception {
        int closed;
        // Binding and then closing a server socket on port 0 yields a local port with nothing
        // listening, so the connect attempt is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        StandIns.debugAt("127.0.0.1:" + closed);
        RemoteDebugActivity a = Robolectric.buildActivity(RemoteDebugActivity.class).setup().get();
        a.toRemote(a.toggleButton);
        assertTrue(StandIns.idleUntil(() -> a.getString(R.string.remote_debug_connect_failed).equals(ShadowToast.getTextOfLatestToast())
                && "0".equals(a.toggleButton.getTag().toString())));

        StandIns.debugAt(service.hostPort());
        a.toRemote(a.toggleButton);
        // Exactly one registration shows the refused attempt left nothing registered.
        assertTrue(StandIns.idleUntil(() -> service.registered.size() == 1));
        service.forward("e", new byte[]{1, 2, 3});
        assertTrue(StandIns.idleUntil(() -> frames(1, RemoteDebugStandIn.ANSWER).size() == 1));
        // Three bytes that aren't a valid frame get an answer whose body is just
        // DebugWorker.BAD_FRAME: name length 1, "e", body length 1, then the code.
        assertArrayEquals(new byte[]{1, 'e', 1, (byte) DebugWorker.BAD_FRAME}, frames(1, RemoteDebugStandIn.ANSWER).get(0).data);

        // Stopping the service while connected must report the lost connection and reset the
        // toggle.
        service.stop();
        assertTrue(StandIns.idleUntil(() -> a.getString(R.string.remote_debug_lost).equals(ShadowToast.getTextOfLatestToast())
                && "0".equals(a.toggleButton.getTag().toString())));
    }
}
