/*
 * Tests BleSender end to end. Each test sends commands through BleSender's static calls, lets the
 * Robolectric main looper run, and checks three things: the replies that Replies gathers, what
 * RadarStandIn recorded in received, and the DEBUG_LOG broadcasts. Most tests use the radar linked
 * in linkRadar. Some replace BleSender.connection with a RadarLink whose write does nothing and
 * feed reply pieces by hand through dispatch(2, hex). The last two tests drive ChatService over a
 * shadow Bluetooth socket. BleSender keeps its state in statics, so linkRadar and unlink reset it
 * around every test.
 */
package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.idle;
import static standin.StandIns.idleUntil;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import callback.ResponseCallback;
import protocol.ByteUtils;
import settings.AppSettings;
import standin.RadarStandIn;
import standin.StandIns;

/** The radar protocol through BleSender, against the stand-in radar linked through the library's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleSenderTest {

    /** Records each reply as {cmd, code, data}. */
    static class Replies implements ResponseCallback {
        /**
         * Holds one entry per onResponse call, in arrival order; the index i passed to code and
         * data refers to these entries.
         */
        final List<Object[]> got = new ArrayList<>();

        @Override
        public void onResponse(String cmd, int code, int dataLength, byte[] data) {
            // Every reply in every test is also checked here: its declared length must equal the
            // length of the byte array it comes with.
            assertEquals(data.length, dataLength);
            got.add(new Object[]{cmd, code, data});
        }

        int code(int i) {
            return (Integer) got.get(i)[1];
        }

        byte[] data(int i) {
            return (byte[]) got.get(i)[2];
        }
    }

    RadarStandIn radar;
    Application app;

    @Before
    public void linkRadar() {
        app = RuntimeEnvironment.getApplication();
        // Both checksum flags start on here. Single tests turn one off, and this line turns it
        // back on for the next test.
        AppSettings.verifyEnabled = true;
        AppSettings.verifyEnabled2 = true;
        // Clears the static sender state before the radar is linked, so nothing from an earlier
        // test is still pending.
        BleSender.reset();
        com.zalritra.radar.activity.DebugActivity.debugActive = false;
        radar = StandIns.link(RadarStandIn.reset());
    }

    @After
    public void unlink() {
        // Streams are stopped first so no streamed reply reaches a later test. The sender is then
        // reset and unlinked, so each test starts with no connection unless it links one.
        radar.stopStreams();
        BleSender.reset();
        BleSender.connection = null;
        com.zalritra.radar.activity.DebugActivity.debugActive = false;
    }

    static void idleFor(long ms) {
        // Advances the paused main looper's clock by ms and runs each task that falls due. The
        // timeout tests use this to step just before and just past a deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Collects, in sending order, the msg extras of the DEBUG_LOG broadcasts of one type. As the
     * tests use them, type 0 holds frames written, type 1 frames written again on retry, and type
     * 2 pieces received, all as hex. Broadcasts pile up over a whole test.
     */
    List<String> debugLog(int type) {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (BleSender.DEBUG_LOG.equals(i.getAction()) && i.getIntExtra("type", -1) == type) {
                out.add(i.getStringExtra("msg"));
            }
        }
        return out;
    }

    @Test
    public void frameWithChecksumGetsTheRadarsReply() {
        // Built frames are compared byte for byte, so any change to the frame layout fails here
        // first.
        assertArrayEquals(ByteUtils.hexToBytes("A55A 0106 01 0001 01 0A"), BleSender.buildFrame("0106", new byte[]{1}, true));
        assertArrayEquals(ByteUtils.hexToBytes("A55A 0002 00 0000 00"), BleSender.buildFrame("0002", null, false));

        Replies r = new Replies();
        BleSender.send("0106", new byte[]{1}, r);
        idle();
        // The radar records each command as cmd:hex data.
        assertEquals("0106:01", radar.received.get(0));
        assertEquals(1, r.got.size());
        assertEquals("0106", r.got.get(0)[0]);
        assertEquals(0, r.code(0));
        // The reply data 00 01 E2 40 (see the frame below) read big-endian is 0x0001E240 = 65536 +
        // 57920 = 123456.
        assertEquals(123456, ByteUtils.fromBytes(r.data(0)));
        assertTrue(BleSender.enable);
        // the frame out and the pieces in, for the floating log
        assertEquals(ByteUtils.toHexString(BleSender.buildFrame("0106", new byte[]{1}, true)), debugLog(0).get(0));
        // This reply arrived in one piece, so the first type-2 entry is the whole reply frame as
        // hex.
        assertEquals(ByteUtils.toHexString(RadarStandIn.frame("0106", 0, new byte[]{0, 1, (byte) 0xE2, 0x40})), debugLog(2).get(0));
    }

    @Test
    public void frameWithoutChecksumIsTakenToo() {
        // Only verifyEnabled2 is off here; the reply must still be accepted with code 0 and its
        // text intact.
        AppSettings.verifyEnabled2 = false;
        Replies r = new Replies();
        BleSender.send("0009", null, r);
        idle();
        assertEquals(0, r.code(0));
        assertEquals("BLE_V1.2.0", new String(r.data(0), StandardCharsets.UTF_8));
    }

    @Test
    public void replySplitOverPiecesIsReassembled() {
        // 0204's reply is 24 bytes: two notifications
        Replies r = new Replies();
        BleSender.send("0204", new byte[0], r);
        idle();
        // Two pieces are received but there is one callback: the sender holds the first piece
        // until the frame is complete.
        assertEquals(2, debugLog(2).size());
        assertEquals(1, r.got.size());
        assertArrayEquals(ByteUtils.hexToBytes("0003 0004 0008 0064 0000 0000 0000 0000"), r.data(0));

        // pieces as RadarStateFragment hands them: junk first, a frame over three pieces, then two
        // frames in one piece
        Replies a = new Replies(), b = new Replies();
        // This link's write goes nowhere, so the replies below come only from the dispatch calls.
        BleSender.connection = new RadarLink() {
            public boolean write(byte[] bytes) {
                return true;
            }

            public String address() {
                return radar.address;
            }
        };
        // Two requests are pending at once; each reply must find the callback of its own command.
        BleSender.sendCommandWithTimeout("0002", null, 1000, false, a);
        BleSender.sendCommandWithTimeout("FFFF", null, 1000, false, b);
        String one = ByteUtils.toHexString(RadarStandIn.frame("0002", 0, "V1.0".getBytes()));
        String two = ByteUtils.toHexString(RadarStandIn.frame("FFFF", 0, new byte[]{9}));
        // Piece one is two junk bytes followed by the first five bytes of frame one (ten hex
        // characters). Piece two is the next two bytes, hex characters 10 to 14.
        BleSender.dispatch(2, "0102" + one.substring(0, 5 * 2));
        BleSender.dispatch(2, one.substring(10, 14));
        idle();
        // Only seven bytes of frame one have arrived, so nothing is delivered yet.
        assertEquals(0, a.got.size());
        // Piece three ends frame one and carries all of frame two, so both callbacks fire from
        // this one piece.
        BleSender.dispatch(2, one.substring(14) + two);
        idle();
        assertEquals("V1.0", new String(a.data(0)));
        assertArrayEquals(new byte[]{9}, b.data(0));
    }

    @Test
    public void noReplyInTimeGivesTimeout() {
        radar.falseAlarmPoints.clear(); // the live stream stays silent
        Replies r = new Replies();
        BleSender.sendCommandWithTimeout("0102", new byte[]{0}, 3000, true, r);
        // At 2990 ms the 3000 ms timeout has not fired. 20 ms more crosses it at 3010 ms and gives
        // exactly one TIMEOUT reply.
        idleFor(2990);
        assertEquals(0, r.got.size());
        idleFor(20);
        assertEquals(1, r.got.size());
        assertEquals(BleSender.TIMEOUT, r.code(0));
        // The command was still written, so the timeout comes from the missing reply and not from
        // a failed write.
        assertEquals("0102:00", radar.received.get(0));
    }

    @Test
    public void retryWritesTheFrameAgain() {
        radar.dropNext = 1; // the first write is lost
        Replies r = new Replies();
        BleSender.sendCommandWithRetry("0204", null, 1000, true, false, r);
        idle();
        assertEquals(0, r.got.size());
        // The retry waits the full 1000 ms timeout and then writes the same frame again. That
        // write is logged as type 1 and equals the first type-0 frame, and the radar answers this
        // second copy.
        idleFor(1000);
        assertEquals(1, debugLog(1).size());
        assertEquals(debugLog(0).get(0), debugLog(1).get(0));
        assertEquals(1, r.got.size());
        assertEquals(0, r.code(0));

        // without retry the lost write is a timeout
        radar.dropNext = 1;
        Replies noRetry = new Replies();
        // With retry false the dropped frame is not written again, so at 1001 ms the callback gets
        // TIMEOUT.
        BleSender.sendCommandWithRetry("0204", null, 1000, false, false, noRetry);
        idleFor(1001);
        assertEquals(BleSender.TIMEOUT, noRetry.code(0));
        // The single type-1 entry is still the rewrite from the first half of the test; none was
        // added.
        assertEquals(1, debugLog(1).size());
    }

    @Test
    public void checksumErrorIsReportedWhileVerifyEnabled() {
        byte[] bad = RadarStandIn.frame("0009", 0, "BLE".getBytes());
        // Changing the last byte makes the frame fail its checksum, as the CHECKSUM_ERROR below
        // confirms.
        bad[bad.length - 1]++;
        BleSender.connection = new RadarLink() {
            public boolean write(byte[] bytes) {
                return true;
            }

            public String address() {
                return radar.address;
            }
        };
        Replies r = new Replies();
        // send only writes into the silent link. The dispatch right after it hands the bad frame
        // in, and idle delivers the result.
        BleSender.send("0009", null, r);
        BleSender.dispatch(2, ByteUtils.toHexString(bad));
        idle();
        // With verifyEnabled on, a checksum failure gives CHECKSUM_ERROR and empty data instead of
        // the payload.
        assertEquals(BleSender.CHECKSUM_ERROR, r.code(0));
        assertEquals(0, r.data(0).length);

        AppSettings.verifyEnabled = false;
        Replies off = new Replies();
        BleSender.send("0009", null, off);
        BleSender.dispatch(2, ByteUtils.toHexString(bad));
        idle();
        // With verifyEnabled off, the same bad frame is taken as a good reply.
        assertEquals(0, off.code(0));
        assertEquals("BLE", new String(off.data(0)));
    }

    @Test
    public void keepListeningGetsEveryStreamedReplyUntilTheNextRequest() throws InterruptedException {
        radar.streamMillis = 40;
        final Replies live = new Replies();
        // keepListening is true, so each streamed reply reaches live, not only the first one.
        BleSender.sendCommandWithTimeout("0102", new byte[]{0}, 3000, true, live);
        assertTrue(idleUntil(() -> live.got.size() >= 4));
        // the radar's points in turn: x int16, y uint16
        assertArrayEquals(ByteUtils.hexToBytes("FFCE 012C"), live.data(0));
        assertArrayEquals(ByteUtils.hexToBytes("0014 01C2"), live.data(1));

        Replies stop = new Replies();
        // The next request, 0102 with data 04, ends the listening; after it, further stream output
        // must not reach live.
        BleSender.send("0102", new byte[]{4}, stop);
        idle();
        int seen = live.got.size();
        // Real time passes before idling, so anything the radar sent in the meantime gets run; the
        // count must not change.
        Thread.sleep(150);
        idle();
        assertEquals(seen, live.got.size());
        assertEquals(0, stop.code(0));

        // without keepListening only the first reply comes
        final Replies once = new Replies();
        BleSender.sendCommandWithTimeout("0102", new byte[]{0}, 3000, false, once);
        // received now holds 0102:00, 0102:04 and this new 0102:00, so three entries show this
        // request reached the radar.
        assertTrue(idleUntil(() -> radar.received.size() >= 3 && once.got.size() > 0));
        Thread.sleep(150);
        idle();
        assertEquals(1, once.got.size());
        // No TIMEOUT follows past the 3000 ms deadline, because the first reply already ended the
        // request.
        idleFor(3100);
        assertEquals(1, once.got.size());
    }

    @Test
    public void notLinkedGivesNotConnected() {
        BleSender.connection = null;
        Replies r = new Replies();
        BleSender.send("0002", null, r);
        idle();
        assertEquals(BleSender.NOT_CONNECTED, r.code(0));
    }

    @Test
    public void sendRawGetsTheCliTextAsItComes() {
        com.zalritra.radar.activity.DebugActivity.debugActive = true;
        Replies r = new Replies();
        // The radar records the CLI line without its CR LF. The reply reaches the callback with
        // cmd RAW and the text as sent, CR LF included.
        BleSender.sendRaw("ReadCLI rodDirection\r\n".getBytes(), false, true, null, r);
        idle();
        assertEquals("ReadCLI rodDirection", radar.received.get(0));
        assertEquals(BleSender.RAW, r.got.get(0)[0]);
        assertEquals("rodDirection 1 0\r\n", new String(r.data(0)));
        // raw mode: a framed reply comes raw too
        BleSender.sendCommand("FFFF", new byte[]{7}, null, false, null);
        idle();
        assertArrayEquals(RadarStandIn.frame("FFFF", 0, new byte[]{7}), r.data(1));
    }

    @Test
    public void studyWaitsForTheRadarOrGivesUpOnNotify() throws InterruptedException {
        // The radar answers the study after 100 ms with status 1, and that status comes back as
        // the reply code.
        radar.studyMillis = 100;
        radar.studyStatus = 1;
        final Replies r = new Replies();
        ByteUtils.startStudy((byte) 4, r);
        assertTrue(idleUntil(() -> r.got.size() > 0));
        assertEquals(1, r.code(0));
        assertEquals("0105:04", radar.received.get(0));
        // studyErrorText maps status 1 to the study_error_1 string.
        assertEquals(app.getString(com.zalritra.radar.R.string.study_error_1), ByteUtils.studyErrorText(app, (byte) r.code(0)));

        // the progress dialog's button: notify on the lock, and the answer is not awaited any more
        radar.studyMillis = 400;
        final Replies given = new Replies();
        ByteUtils.startStudy((byte) 4, given);
        // Waiting until the radar holds two requests makes sure the second study is pending before
        // the notify.
        assertTrue(idleUntil(() -> radar.received.size() >= 2));
        Thread.sleep(50);
        // The radar takes 400 ms to answer, and the 700 ms sleep after the notify lets that answer
        // come; it must still not reach given.
        synchronized (BleSender.lock) {
            BleSender.lock.notify();
        }
        Thread.sleep(700);
        idle();
        assertEquals(0, given.got.size());
    }

    @Test
    public void serialLinkThroughTheBluetoothSocket() throws InterruptedException {
        BleSender.connection = null;
        final List<Integer> what = new ArrayList<>();
        final List<String> macs = new ArrayList<>();
        // Forwards MESSAGE_READ bytes to BleSender as type-2 hex pieces and records the mac of
        // each MESSAGE_DEVICE. arg1 must equal the number of bytes read.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what.add(msg.what);
                if (msg.what == ChatService.MESSAGE_READ) {
                    assertEquals(msg.arg1, ((byte[]) msg.obj).length);
                    BleSender.dispatch(2, ByteUtils.toHexString((byte[]) msg.obj));
                } else if (msg.what == ChatService.MESSAGE_DEVICE) {
                    macs.add(msg.getData().getString("mac"));
                }
            }
        };
        // as RadarStateFragment.connectDevice drives it
        final ChatService chat = new ChatService(handler);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(radar.address);
        // The ConnectThread is built before it starts so the test can reach its socket and tie the
        // radar to it.
        chat.connectThread = chat.new ConnectThread(device);
        ShadowBluetoothSocket socket = shadowOf(chat.connectThread.socket);
        // The radar reads what the app writes to the socket and feeds its replies into the
        // socket's input.
        radar.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        chat.connectThread.start();
        chat.setState(ChatService.STATE_CONNECTING);
        assertTrue(idleUntil(() -> macs.size() > 0 && chat.state == ChatService.STATE_CONNECTED));
        assertEquals(radar.address, macs.get(0));
        // Once connected, ChatService itself is BleSender's link.
        assertSame(chat, BleSender.connection);
        assertEquals(ChatService.STATE_CONNECTED, chat.state);

        final Replies r = new Replies();
        BleSender.send("0002", null, r);
        assertTrue(idleUntil(() -> r.got.size() > 0));
        assertEquals(radar.softwareVersion, new String(r.data(0)));
        // The write went through ChatService, which reported MESSAGE_WRITE to the handler.
        assertTrue(what.contains(ChatService.MESSAGE_WRITE));

        // Stopping clears both the link and the state.
        chat.stop();
        idle();
        assertNull(BleSender.connection);
        assertEquals(ChatService.STATE_NONE, chat.state);
    }

    @Test
    public void serialConnectFailureIsReported() throws InterruptedException {
        final List<Integer> what = new ArrayList<>();
        ChatService chat = new ChatService(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what.add(msg.what);
            }
        });
        chat.connectThread = chat.new ConnectThread(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        try {
            chat.connectThread.socket.close(); // the shadow socket's connect then fails
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        chat.connectThread.start();
        assertTrue(idleUntil(() -> what.contains(ChatService.MESSAGE_CONNECT_FAILED)));
        assertEquals(ChatService.STATE_NONE, chat.state);
    }
}
