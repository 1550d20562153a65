package ble;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.zalritra.radar.MyApplication;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callback.ResponseCallback;
import protocol.ByteUtils;
import settings.AppSettings;
import util.Logger;

/**
 * The radar protocol: turns a command id and a payload into a frame, writes it through the active
 * link ({@link #connection}), and hands each reply to the callback waiting for that command as
 * {@code onResponse(cmd, code, dataLength, data)} on the main thread.
 *
 * <p>The frame, both ways (multi-byte fields big-endian):
 * <pre>
 *   offset  size  field
 *   0       2     head A5 5A
 *   2       2     command: "0106" is 01 06
 *   4       1     request: flags, bit 0 set when the checksum is filled in (AppSettings.verifyEnabled2);
 *                 reply: status, 0 for success
 *   5       2     data length n
 *   7       n     data
 *   7+n     1     checksum: low byte of the sum of bytes 2 .. 6+n (0 when bit 0 of the flags is clear)
 * </pre>
 * Example: "0106" with data {01} and the checksum on is {@code A5 5A 01 06 01 00 01 01 0A}.
 * Received frames have their checksum checked while {@link AppSettings#verifyEnabled} is on.
 *
 * <p>Codes: the reply's status (0 success, otherwise the radar's error), or {@link #NOT_CONNECTED},
 * {@link #WRITE_FAILED}, {@link #CHECKSUM_ERROR}, {@link #TIMEOUT} (no reply in time; what a stream
 * that stays silent gets).
 *
 * <p>Waiting: replies are matched by command. A request waits for its first reply for its timeout
 * (a retry writes the same frame again first, up to {@link #MAX_RETRIES} times); a newer request of
 * the same command waits behind it. With keepListening the callback then stays for every further
 * reply of that command (a stream, a many-part answer) until the next request of that command
 * takes over. {@link #send} keeps listening.
 *
 * <p>Raw: {@link #sendRaw} writes bytes unframed; its callback gets each incoming piece as it is,
 * while it waits (keepListening: until a framed request comes) or always while raw mode is on
 * ({@link #rawModeActive()}).
 *
 * <p>Every frame written is broadcast as {@code DEBUG_LOG} with type 0, every retry with type 1 and
 * every piece received with type 2 ({@code msg} the hex), for DebugLogFloatService.
 */
public class BleSender {
    public static final int NOT_CONNECTED = -1;
    public static final int WRITE_FAILED = -2;
    public static final int CHECKSUM_ERROR = -3;
    public static final int TIMEOUT = -6;

    public static final int DEFAULT_TIMEOUT = 5000;
    public static final int MAX_RETRIES = 2;
    /** A part-frame older than this is dropped when the next piece comes. */
    public static final long STALE_MILLIS = 2000;
    public static final String DEBUG_LOG = "DEBUG_LOG";
    /** The command a raw piece is handed with. */
    public static final String RAW = "RAW";

    public static final int HEAD0 = 0xA5, HEAD1 = 0x5A;

    /** The active link, null while no radar is linked. */
    public static volatile RadarLink connection;
    /** The linked radar's address. */
    public static volatile String bleAddress;
    /** True once a valid frame came over the current link (the app clears it when a link comes up). */
    public static volatile boolean enable;
    /** The radar accepted the password on the current link (set by the password check). */
    public static volatile boolean verified;
    /** What a study waits on (ByteUtils.startStudy); notify() on it gives up the wait. */
    public static final Object lock = new Object();

    private static final Object state = new Object();
    private static final Map<String, Deque<Pending>> waiting = new HashMap<>();
    private static final Map<String, Pending> listeners = new HashMap<>();
    private static ResponseCallback rawCallback;
    private static boolean rawKeep;
    private static Runnable rawTimer;
    private static byte[] rx = new byte[0];
    private static long lastPiece;
    private static Handler handler;

    /**
     * Raw mode (incoming pieces go to the raw callback as they are instead of being parsed) is on
     * while DebugActivity or RemoteDebugV2Activity is open (their {@code debugActive}).
     */
    public static boolean rawModeActive() {
        return com.zalritra.radar.activity.DebugActivity.debugActive
                || com.zalritra.radar.activity.RemoteDebugV2Activity.debugActive;
    }

    /** A request waiting for its first reply, then (keepListening) for the further ones. */
    private static final class Pending implements Runnable {
        final String cmd;
        final byte[] frame;
        final int timeout;
        int retriesLeft;
        final boolean keep;
        final ResponseCallback cb;

        Pending(String cmd, byte[] frame, int timeout, int retries, boolean keep, ResponseCallback cb) {
            this.cmd = cmd;
            this.frame = frame;
            this.timeout = timeout;
            this.retriesLeft = retries;
            this.keep = keep;
            this.cb = cb;
        }

        /** The timeout: write again while retries are left, then give up with TIMEOUT. */
        @Override
        public void run() {
            boolean resend;
            synchronized (state) {
                Deque<Pending> q = waiting.get(cmd);
                if (q == null || !q.contains(this)) {
                    return;
                }
                resend = retriesLeft > 0;
                if (resend) {
                    retriesLeft--;
                } else {
                    q.remove(this);
                }
            }
            if (!resend) {
                deliver(cb, cmd, TIMEOUT, null);
                return;
            }
            broadcast(1, ByteUtils.toHexString(frame));
            RadarLink link = connection;
            if (link != null && link.write(frame)) {
                main().postDelayed(this, timeout);
            } else if (forget(this)) {
                deliver(cb, cmd, link == null ? NOT_CONNECTED : WRITE_FAILED, null);
            }
        }
    }

    // ---- sending ----

    /** Sends and keeps listening for the command's replies; no reply in DEFAULT_TIMEOUT ms gives TIMEOUT. */
    public static void send(String cmd, byte[] data, ResponseCallback cb) {
        request(cmd, data, null, true, DEFAULT_TIMEOUT, 0, true, cb);
    }

    /**
     * Sends to the radar {@code mac} (null: the linked one; another than the linked one gives
     * NOT_CONNECTED). Without waitReply nothing is awaited and cb (if any) gets 0 once written.
     */
    public static void sendCommand(String cmd, byte[] data, String mac, boolean waitReply, ResponseCallback cb) {
        request(cmd, data, mac, waitReply, DEFAULT_TIMEOUT, 0, true, cb);
    }

    public static void sendCommandWithTimeout(String cmd, byte[] data, int ms, boolean keepListening, ResponseCallback cb) {
        request(cmd, data, null, true, ms, 0, keepListening, cb);
    }

    /** With retry, a reply that does not come in {@code ms} makes it write the frame again (MAX_RETRIES times). */
    public static void sendCommandWithRetry(String cmd, byte[] data, int ms, boolean retry, boolean keepListening, ResponseCallback cb) {
        request(cmd, data, null, true, ms, retry ? MAX_RETRIES : 0, keepListening, cb);
    }

    /**
     * Writes bytes unframed (CLI text, hand-made frames). cb gets the next incoming piece as it is
     * (command {@link #RAW}), with keepListening every piece until a framed request comes; with
     * waitReply no piece in DEFAULT_TIMEOUT ms gives TIMEOUT.
     */
    public static void sendRaw(byte[] bytes, boolean waitReply, boolean keepListening, String mac, final ResponseCallback cb) {
        RadarLink link = connection;
        if (link == null || (mac != null && !mac.equalsIgnoreCase(link.address()))) {
            deliver(cb, RAW, NOT_CONNECTED, null);
            return;
        }
        Runnable timer = null;
        synchronized (state) {
            if (rawTimer != null) {
                main().removeCallbacks(rawTimer);
            }
            rawCallback = cb;
            rawKeep = keepListening;
            rawTimer = null;
            if (waitReply && cb != null) {
                rawTimer = timer = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (state) {
                            if (rawTimer != this) {
                                return;
                            }
                            rawTimer = null;
                            rawCallback = null;
                        }
                        deliver(cb, RAW, TIMEOUT, null);
                    }
                };
            }
        }
        if (timer != null) {
            main().postDelayed(timer, DEFAULT_TIMEOUT);
        }
        broadcast(0, ByteUtils.toHexString(bytes));
        if (!link.write(bytes)) {
            synchronized (state) {
                if (rawCallback == cb) {
                    rawCallback = null;
                }
            }
            deliver(cb, RAW, WRITE_FAILED, null);
        }
    }

    private static void request(String cmd, byte[] data, String mac, boolean waitReply, int ms, int retries,
                                boolean keep, ResponseCallback cb) {
        String key = cmd.toUpperCase();
        byte[] frame;
        try {
            frame = buildFrame(key, data, AppSettings.verifyEnabled2);
        } catch (RuntimeException e) {
            Logger.error("bad command " + cmd, e);
            deliver(cb, key, WRITE_FAILED, null);
            return;
        }
        RadarLink link = connection;
        if (link == null || (mac != null && !mac.equalsIgnoreCase(link.address()))) {
            deliver(cb, key, NOT_CONNECTED, null);
            return;
        }
        Pending p = null;
        if (waitReply && cb != null) {
            p = new Pending(key, frame, ms, retries, keep, cb);
            synchronized (state) {
                listeners.remove(key);
                if (!rawModeActive()) {
                    endRawWait();
                }
                Deque<Pending> q = waiting.get(key);
                if (q == null) {
                    waiting.put(key, q = new ArrayDeque<>());
                }
                q.add(p);
            }
            main().postDelayed(p, ms);
        }
        broadcast(0, ByteUtils.toHexString(frame));
        if (!link.write(frame)) {
            if (p == null || forget(p)) {
                deliver(cb, key, WRITE_FAILED, null);
            }
            return;
        }
        if (!waitReply) {
            deliver(cb, key, 0, null);
        }
    }

    /** The frame of the class comment; the checksum only when {@code withChecksum}. */
    public static byte[] buildFrame(String cmd, byte[] data, boolean withChecksum) {
        return frame(cmd, withChecksum ? 1 : 0, data, withChecksum);
    }

    /** A frame with {@code flag} in byte 4 (a request's flags, a reply's status). */
    public static byte[] frame(String cmd, int flag, byte[] data, boolean withChecksum) {
        if (data == null) {
            data = new byte[0];
        }
        byte[] id = ByteUtils.hexToBytes(cmd);
        if (id.length != 2 || data.length > 0xFFFF) {
            throw new IllegalArgumentException("command " + cmd + ", " + data.length + " bytes");
        }
        int n = data.length;
        byte[] f = new byte[8 + n];
        f[0] = (byte) HEAD0;
        f[1] = (byte) HEAD1;
        f[2] = id[0];
        f[3] = id[1];
        f[4] = (byte) flag;
        f[5] = (byte) (n >> 8);
        f[6] = (byte) n;
        System.arraycopy(data, 0, f, 7, n);
        f[7 + n] = withChecksum ? checksum(f, 2, 7 + n) : 0;
        return f;
    }

    /** Low byte of the sum of {@code b[from..to)}. */
    public static byte checksum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) {
            s += b[i] & 0xFF;
        }
        return (byte) s;
    }

    // ---- receiving ----

    /**
     * One piece the link received, as hex ({@code source} is the DEBUG_LOG type it is logged with,
     * 2 for incoming): reassembles frames across pieces and hands each to the request waiting for
     * its command; in raw mode, or while a raw request waits, the piece goes to it as it is.
     */
    public static void dispatch(int source, String hex) {
        byte[] piece;
        try {
            piece = ByteUtils.hexToBytes(hex);
        } catch (IllegalArgumentException e) {
            Logger.error("not hex: " + hex);
            return;
        }
        broadcast(source, hex);
        List<Object[]> out = new ArrayList<>();
        synchronized (state) {
            if (rawCallback != null) {
                ResponseCallback cb = rawCallback;
                if (rawTimer != null) {
                    main().removeCallbacks(rawTimer);
                    rawTimer = null;
                }
                if (!rawKeep) {
                    rawCallback = null;
                }
                out.add(new Object[]{cb, RAW, 0, piece});
            } else {
                parse(piece, out);
            }
        }
        for (Object[] d : out) {
            deliver((ResponseCallback) d[0], (String) d[1], (Integer) d[2], (byte[]) d[3]);
        }
    }

    private static void parse(byte[] piece, List<Object[]> out) {
        long now = SystemClock.uptimeMillis();
        if (rx.length > 0 && now - lastPiece > STALE_MILLIS) {
            rx = new byte[0];
        }
        lastPiece = now;
        byte[] b = ByteUtils.concat(rx, piece);
        int off = 0;
        while (true) {
            int h = off;
            while (h < b.length && !((b[h] & 0xFF) == HEAD0 && (h + 1 == b.length || (b[h + 1] & 0xFF) == HEAD1))) {
                h++;
            }
            off = h;
            if (b.length - off < 7) {
                break;
            }
            int n = ByteUtils.toInt(b, off + 5, 2);
            if (b.length - off < 8 + n) {
                break;
            }
            byte[] f = Arrays.copyOfRange(b, off, off + 8 + n);
            off += 8 + n;
            String cmd = ByteUtils.toHexString(new byte[]{f[2], f[3]});
            boolean valid = !AppSettings.verifyEnabled || checksum(f, 2, 7 + n) == f[7 + n];
            if (valid) {
                enable = true;
            } else {
                Logger.error("checksum error: " + ByteUtils.toHexString(f));
            }
            Pending p = match(cmd);
            if (p == null) {
                Logger.debug("nobody waits for " + cmd);
                continue;
            }
            out.add(new Object[]{p.cb, cmd, valid ? f[4] & 0xFF : CHECKSUM_ERROR,
                    valid ? Arrays.copyOfRange(f, 7, 7 + n) : null});
        }
        rx = Arrays.copyOfRange(b, off, b.length);
    }

    /** The request a reply of {@code cmd} belongs to: the oldest waiting one, else the listening one. */
    private static Pending match(String cmd) {
        Deque<Pending> q = waiting.get(cmd);
        if (q != null && !q.isEmpty()) {
            Pending p = q.poll();
            main().removeCallbacks(p);
            if (p.keep) {
                listeners.put(cmd, p);
            }
            return p;
        }
        return listeners.get(cmd);
    }

    /** Drops a waiting request; false when it had already gone. */
    private static boolean forget(Pending p) {
        synchronized (state) {
            main().removeCallbacks(p);
            Deque<Pending> q = waiting.get(p.cmd);
            return q != null && q.remove(p);
        }
    }

    private static void endRawWait() {
        if (rawTimer != null) {
            main().removeCallbacks(rawTimer);
            rawTimer = null;
        }
        rawCallback = null;
    }

    /** Stops waiting for this command: its waiting requests and its listener are dropped unanswered. */
    public static void cancel(String cmd) {
        String key = cmd.toUpperCase();
        synchronized (state) {
            Deque<Pending> q = waiting.remove(key);
            if (q != null) {
                for (Pending p : q) {
                    main().removeCallbacks(p);
                }
            }
            listeners.remove(key);
        }
    }

    /** Forgets every waiting request, the raw callback and any part-frame (the link is gone or new). */
    public static void reset() {
        synchronized (state) {
            for (Deque<Pending> q : waiting.values()) {
                for (Pending p : q) {
                    main().removeCallbacks(p);
                }
            }
            waiting.clear();
            listeners.clear();
            endRawWait();
            rx = new byte[0];
        }
    }

    // ---- links ----

    /**
     * Makes the Bluetooth library's link to {@code mac} the active one; it stops being active when
     * the library reports that radar disconnected.
     */
    public static void linkBle(BluetoothClient client, final String mac) {
        final BleLink link = new BleLink(client, mac);
        connection = link;
        bleAddress = mac;
        client.registerConnectStatusListener(mac, new BleConnectStatusListener() {
            @Override
            public void onConnectStatusChanged(String address, int status) {
                if (status == Constants.STATUS_DISCONNECTED) {
                    unlink(link);
                }
            }
        });
    }

    /** The link went down: if it is the active one, there is no active link any more. */
    public static void unlink(RadarLink link) {
        if (connection == link) {
            connection = null;
            reset();
        }
    }

    // ---- delivery ----

    private static Handler main() {
        synchronized (state) {
            if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
                handler = new Handler(Looper.getMainLooper());
            }
            return handler;
        }
    }

    /** Calls cb on the main thread (data null means none: an empty array). */
    private static void deliver(final ResponseCallback cb, final String cmd, final int code, byte[] data) {
        if (cb == null) {
            return;
        }
        final byte[] d = data == null ? new byte[0] : data;
        main().post(new Runnable() {
            @Override
            public void run() {
                cb.onResponse(cmd, code, d.length, d);
            }
        });
    }

    /** A DEBUG_LOG broadcast for the floating log window: type 0 out, 1 retry, 2 in. */
    public static void broadcast(int type, String msg) {
        Context context = MyApplication.instance;
        if (context == null) {
            return;
        }
        Intent intent = new Intent(DEBUG_LOG);
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("msg", msg);
        context.sendBroadcast(intent);
    }
}
