/*
 * Stands in for the barrier-gate radar itself (the device the app configures over Bluetooth). A
 * plain replacement: it keeps a small table of values and answers the frames ble.BleSender writes,
 * parsing them itself. The BLE path reaches it through the Bluetooth library's stand-in
 * (com.inuker.bluetooth.library.BluetoothClient, which finds it with all()/find()); the
 * classic-Bluetooth path through serve(in, out), which tests join to Robolectric's
 * ShadowBluetoothSocket streams.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The frame both ways (multi-byte fields big-endian):
 * <pre>
 *   A5 5A | command (2) | flag (1) | length n (2) | data (n) | checksum (1)
 * </pre>
 * flag: in a request bit 0 says the checksum is filled in (then it is checked); in a reply it is
 * the status, 0 for success. checksum: the low byte of the sum of the bytes from the command to the
 * end of the data. Statuses of its own: 1 unknown command, 2 bad data, 3 checksum mismatch.
 * <p>
 * Text lines that do not start with A5 (ending in '\n') are CLI lines: "WriteCLI name v..." stores
 * the values and answers "OK\r\n", "ReadCLI name" answers "name v...\r\n", "ReadCLI all" every such
 * line; anything else "ERROR\r\n".
 * <p>
 * Commands (data layouts; add more with {@link #on}):
 * <ul>
 * <li>0002 software version text; 0009 Bluetooth firmware version text.</li>
 * <li>0003 stop, 0004 start the radar; 0005 restart (ends any stream).</li>
 * <li>0006 {group, 0}: that parameter group's bytes; 0101 {group, 0, bytes...} stores them. Groups 2
 * to 4 are written as int16 values and read back as int32 ones (group 3 signed); groups 5 and 6
 * are read back as written, {group, 0} and int16 values (see {@link #stored}).</li>
 * <li>011C {2}: the rain-threshold switch {@link #rainSwitch}, one byte; 011C {0 or 1} sets it.
 * 011D {1}: {@link #jiakuan} in tenths of a metre, one byte; 011D {0, v} sets it.
 * 0122 {bits}: the relay outputs {@link #relayOutputs} (bit 1 blue-green, bit 0 brown-purple);
 * 0123 answers them. 0125 {green light 0/1, signal input}: stored; 0126 answers the two.</li>
 * <li>0102 {sub}: false-alarm points, each 4 bytes (x int16, y uint16, in cm). sub 0 streams the
 * live points, one a frame every {@link #streamMillis} (silent when there are none); 1 removes them
 * (empty answer; silent when there are none); 2 answers every removed point in one frame; 3 puts
 * the removed ones back and streams them as 0 does (silent when there are none); 4 stops. Every
 * answer carries {@link #falseAlarmStatus} when that is not 0.</li>
 * <li>0103 {22}: streams the display frames, one a frame every streamMillis, 14 bytes: x int16 cm,
 * y int16 cm, speed int16 cm/s, energy int32, trigger-condition bits, area bits, threshold bits,
 * strongest-point index; silent with no points. 0103 {0} stops (empty answer). 0103 {0x0C}: study
 * data, 136 int16 values (272 bytes).</li>
 * <li>0104 {count int16} and 011A (the same, with target values): the newest count log entries;
 * 0110 / 011B {start, end}, each year int16 + month day hour minute second: the entries in that
 * range. An entry is 16 bytes: year int16, month, day, hour, minute, second, event code, then four
 * int16 values (target x cm, target y cm, speed cm/s, energy).</li>
 * <li>0105 {mode}: background study; answers after {@link #studyMillis} with status
 * {@link #studyStatus} (0 done, 1 a target in the area, 2 unsteady surroundings, 3 parameters not
 * set).</li>
 * <li>0106 {2}: the status, SN (16 bytes), hardware version (16), software version (32), each
 * ASCII padded with zero bytes.</li>
 * <li>0106 {1}: the password, int32. 010E name text (a trailing "\r\n" dropped); 010F applies it.</li>
 * <li>0107 {1, password int32}: sets the password.</li>
 * <li>0202 8 trigger parameters, int16 each (16 bytes) stored; 0204 answers them.</li>
 * <li>Firmware: 00F0 {length int32, packets int16} begins, 00F1 {index int16, bytes} one packet in
 * order (answered with its index), 00F2 {sum of the image's bytes, low 16 bits} checks the image and
 * takes it as {@link #firmware}, 00F9 cancels; out of order or a wrong sum: status 2.</li>
 * <li>FFFF: answers the data it got (loop test).</li>
 * </ul>
 */
public class RadarStandIn {

    /** Where the radar's bytes go: a BLE session or a serial stream. */
    public interface Sink {
        void send(byte[] bytes);
    }

    /** One request. */
    public final class Request {
        public final String cmd;
        public final byte[] data;
        final Sink to;

        Request(String cmd, byte[] data, Sink to) {
            this.cmd = cmd;
            this.data = data;
            this.to = to;
        }

        public int u8(int i) {
            return i < data.length ? data[i] & 0xFF : -1;
        }

        public void reply(int status, byte[] body) {
            emit(to, frame(cmd, status, body));
        }

        public void ok(byte[] body) {
            reply(0, body);
        }
    }

    /** A command's handler. */
    public interface Command {
        void handle(Request r);
    }

    public static final int HEAD0 = 0xA5, HEAD1 = 0x5A;
    public static final int UNKNOWN = 1, BAD_DATA = 2, CHECKSUM = 3;

    // ---- the table ----
    public String name = "radar-A01";
    public String address = "C4:7F:51:00:00:01";
    public String sn = "RD20240501001";
    public int password = 123456;
    public int rssi = -52;
    public String hardwareVersion = "HW_V2.0";
    public String softwareVersion = "ITS_BX200_011_1.3.5_230601_RC";
    public String bleVersion = "BLE_V1.2.0";
    public UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public UUID characterUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public boolean running = true;
    public int rainSwitch = 0, jiakuan = 25, relayOutputs = 3, greenLight = 1, signalInput = 0;
    /** Parameter groups by number, 32 bytes each to start with (group 4: the study threshold 85 at 4..7). */
    public final Map<Integer, byte[]> groups = new HashMap<>();
    /** The 8 trigger parameters of 0202/0204. */
    public final int[] triggerParams = {3, 4, 8, 100, 0, 0, 0, 0};
    /** Log entries of 16 bytes, oldest first. */
    public final List<byte[]> logEntries = new ArrayList<>();
    /** Live and removed false-alarm points, {x, y} in cm. */
    public final List<int[]> falseAlarmPoints = new ArrayList<>();
    public final List<int[]> removedPoints = new ArrayList<>();
    public int falseAlarmStatus = 0;
    public int studyStatus = 0;
    public long studyMillis = 1500;
    public long streamMillis = 300;
    /** The firmware image last taken (00F2); one starting with "ITS_" names the new software version in its first line. */
    public byte[] firmware;
    private ByteArrayOutputStream fwImage;
    private int fwLength, fwPackets, fwNext;
    /** CLI parameters, by name. */
    public final Map<String, String> cli = new LinkedHashMap<>();

    // ---- what tests look at or set ----
    /** Each request received: "cmd:hexdata", or the text line. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** The next this-many frames are ignored (a lost write). */
    public volatile int dropNext = 0;
    /** Ignore everything. */
    public volatile boolean silent = false;

    public final Map<String, Command> commands = new HashMap<>();

    private Sink sink;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private final Map<String, ScheduledFuture<?>> streams = new HashMap<>();
    private int streamIndex = 0;
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "radar-standin");
            t.setDaemon(true);
            return t;
        }
    });

    // ---- the radars around ----
    private static final List<RadarStandIn> radars = new ArrayList<>();

    /** The radars a search finds; one default radar when none was added. */
    public static synchronized List<RadarStandIn> all() {
        if (radars.isEmpty()) {
            radars.add(new RadarStandIn());
        }
        return new ArrayList<>(radars);
    }

    public static synchronized RadarStandIn find(String mac) {
        for (RadarStandIn r : all()) {
            if (r.address.equalsIgnoreCase(mac)) {
                return r;
            }
        }
        return null;
    }

    /** Forgets every radar and puts in one fresh default radar, which it returns. */
    public static synchronized RadarStandIn reset() {
        for (RadarStandIn r : radars) {
            r.stopStreams();
        }
        radars.clear();
        RadarStandIn r = new RadarStandIn();
        radars.add(r);
        return r;
    }

    public static synchronized void add(RadarStandIn radar) {
        radars.add(radar);
    }

    public RadarStandIn() {
        for (int g = 1; g <= 6; g++) {
            groups.put(g, new byte[32]);
        }
        groups.put(2, stored(2, new byte[]{2, 0, 0, 6}));
        groups.put(3, stored(3, new byte[]{3, 0, 0, 35, 0, 120, 0, 100}));
        groups.put(4, stored(4, new byte[]{4, 0, 0x12, (byte) 0xC0, 0, 85, 0, 0, 0, 45, 0x03, (byte) 0xE8, 0, 68, 0, (byte) 150}));
        groups.put(5, stored(5, new byte[]{5, 0, 1, 94, 1, 44, 0, (byte) 250, 0, (byte) 220, 0, (byte) 200, 0, (byte) 150, 0, 0, 0, 0}));
        groups.put(6, stored(6, new byte[]{6, 0, 2, 38, 1, (byte) 194, 1, (byte) 144, 1, (byte) 134, 1, 124, 1, 94, 1, 44, 0, 0}));
        int[][] targets = {{-50, 300}, {20, 450}, {120, 520}, {-10, 150}};
        for (int i = 0; i < 12; i++) {
            int minutes = 8 * 60 + i * 97;
            int[] t = targets[i % targets.length];
            logEntries.add(logEntry(2024, 5, 1 + i / 6, minutes / 60 % 24, minutes % 60, i * 7 % 60, i,
                    t[0], t[1], 30 + i, 1000 + i * 50));
        }
        falseAlarmPoints.add(new int[]{-50, 300});
        falseAlarmPoints.add(new int[]{20, 450});
        falseAlarmPoints.add(new int[]{120, 520});
        cli.put("PeakThresholdBuffRain", "550 450 400 390 380 350 300 0");
        cli.put("PeakThresholdBuff", "350 300 250 220 200 150 0 0");
        cli.put("rodDirection", "1 0");
        cli.put("setUpRodSubArea", "0 0 0");
        cli.put("setThresholdParas", "480 0.86 0.00 0.45 10 0.68 1.50");
        cli.put("setDelayTimeParas", "6");
        cli.put("setFilterPara", "0 0 7 2.0 2 10 7 32 0 0 1");
        cli.put("setAntiSmashParas", "1 1 0 0");
        addCommands();
    }

    /** Adds or replaces a command. */
    public RadarStandIn on(String cmd, Command command) {
        commands.put(cmd.toUpperCase(), command);
        return this;
    }

    private void addCommands() {
        on("0002", r -> r.ok(ascii(softwareVersion)));
        on("0009", r -> r.ok(ascii(bleVersion)));
        on("0003", r -> {
            running = false;
            r.ok(new byte[0]);
        });
        on("0004", r -> {
            running = true;
            r.ok(new byte[0]);
        });
        on("0005", r -> {
            stopStreams();
            r.ok(new byte[0]);
        });
        on("0006", r -> {
            byte[] g = groups.get(r.u8(0));
            if (g == null) {
                r.reply(BAD_DATA, new byte[0]);
            } else {
                r.ok(g.clone());
            }
        });
        on("0101", r -> {
            if (r.data.length < 2 || !groups.containsKey(r.u8(0))) {
                r.reply(BAD_DATA, new byte[0]);
            } else {
                groups.put(r.u8(0), stored(r.u8(0), r.data));
                r.ok(new byte[0]);
            }
        });
        on("0102", this::falseAlarm);
        on("0103", r -> {
            if (r.u8(0) == 22) {
                startStream(r, () -> {
                    int[] p = nextPoint(falseAlarmPoints);
                    if (p == null) {
                        return null;
                    }
                    int i = streamIndex;
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    put16(b, p[0]);
                    put16(b, p[1]);
                    put16(b, 20 + i % 10);
                    put16(b, 0);
                    put16(b, 5000 + i * 10);
                    b.write(0x05);
                    b.write(0x03);
                    b.write(0x01);
                    b.write(i % 4);
                    return b.toByteArray();
                });
            } else if (r.u8(0) == 0) {
                stopStreams();
                r.ok(new byte[0]);
            } else if (r.u8(0) == 0x0C) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (int i = 0; i < 136; i++) {
                    put16(b, 200 + (int) (100 * Math.sin(i / 10.0)));
                }
                r.ok(b.toByteArray());
            } else {
                r.reply(BAD_DATA, new byte[0]);
            }
        });
        Command byCount = r -> {
            if (r.data.length != 2) {
                r.reply(BAD_DATA, new byte[0]);
                return;
            }
            int count = r.u8(0) << 8 | r.u8(1);
            int from = Math.max(0, logEntries.size() - count);
            r.ok(join(logEntries.subList(from, logEntries.size())));
        };
        on("0104", byCount);
        on("011A", byCount);
        Command byTime = r -> {
            if (r.data.length != 14) {
                r.reply(BAD_DATA, new byte[0]);
                return;
            }
            long start = timeKey(r.data, 0), end = timeKey(r.data, 7);
            List<byte[]> hits = new ArrayList<>();
            for (byte[] e : logEntries) {
                long t = timeKey(e, 0);
                if (t >= start && t <= end) {
                    hits.add(e);
                }
            }
            r.ok(join(hits));
        };
        on("0110", byTime);
        on("011B", byTime);
        on("0105", r -> timer.schedule(() -> {
            synchronized (RadarStandIn.this) {
                r.reply(studyStatus, new byte[0]);
            }
        }, studyMillis, TimeUnit.MILLISECONDS));
        on("0106", r -> {
            if (r.u8(0) == 1) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                put32(b, password);
                r.ok(b.toByteArray());
            } else if (r.u8(0) == 2) {
                r.ok(status());
            } else {
                r.reply(BAD_DATA, new byte[0]);
            }
        });
        on("010E", r -> {
            name = new String(r.data, StandardCharsets.UTF_8).replace("\r", "").replace("\n", "");
            r.ok(new byte[0]);
        });
        on("010F", r -> r.ok(new byte[0]));
        on("0107", r -> {
            if (r.data.length != 5 || r.u8(0) != 1) {
                r.reply(BAD_DATA, new byte[0]);
                return;
            }
            password = r.u8(1) << 24 | r.u8(2) << 16 | r.u8(3) << 8 | r.u8(4);
            r.ok(new byte[0]);
        });
        on("0202", r -> {
            if (r.data.length != 16) {
                r.reply(BAD_DATA, new byte[0]);
                return;
            }
            for (int i = 0; i < 8; i++) {
                triggerParams[i] = (short) (r.u8(i * 2) << 8 | r.u8(i * 2 + 1));
            }
            r.ok(new byte[0]);
        });
        on("0204", r -> {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int v : triggerParams) {
                put16(b, v);
            }
            r.ok(b.toByteArray());
        });
        on("00F0", r -> {
            if (r.data.length != 6) {
                r.reply(BAD_DATA, new byte[0]);
                return;
            }
            fwLength = r.u8(0) << 24 | r.u8(1) << 16 | r.u8(2) << 8 | r.u8(3);
            fwPackets = r.u8(4) << 8 | r.u8(5);
            fwNext = 0;
            fwImage = new ByteArrayOutputStream();
            r.ok(new byte[0]);
        });
        on("00F1", r -> {
            if (fwImage == null || r.data.length < 2 || (r.u8(0) << 8 | r.u8(1)) != fwNext) {
                r.reply(BAD_DATA, new byte[0]);
                return;
            }
            fwImage.write(r.data, 2, r.data.length - 2);
            fwNext++;
            r.ok(new byte[]{r.data[0], r.data[1]});
        });
        on("00F2", r -> {
            byte[] img = fwImage == null ? null : fwImage.toByteArray();
            fwImage = null;
            if (img == null || img.length != fwLength || fwNext != fwPackets || r.data.length != 2
                    || (r.u8(0) << 8 | r.u8(1)) != (sum(img, 0, img.length) & 0xFFFF)) {
                r.reply(BAD_DATA, new byte[0]);
                return;
            }
            firmware = img;
            String text = new String(img, 0, Math.min(img.length, 64), StandardCharsets.ISO_8859_1);
            if (text.startsWith("ITS_")) {
                softwareVersion = text.split("[\\r\\n\\x00]")[0].trim();
            }
            r.ok(new byte[0]);
        });
        on("00F9", r -> {
            fwImage = null;
            fwNext = 0;
            r.ok(new byte[0]);
        });
        on("011C", r -> {
            if (r.u8(0) == 2) {
                r.ok(new byte[]{(byte) rainSwitch});
            } else if (r.data.length == 1 && r.u8(0) <= 1) {
                rainSwitch = r.u8(0);
                r.ok(new byte[0]);
            } else {
                r.reply(BAD_DATA, new byte[0]);
            }
        });
        on("011D", r -> {
            if (r.u8(0) == 1) {
                r.ok(new byte[]{(byte) jiakuan});
            } else if (r.u8(0) == 0 && r.data.length == 2) {
                jiakuan = r.u8(1);
                r.ok(new byte[0]);
            } else {
                r.reply(BAD_DATA, new byte[0]);
            }
        });
        on("0122", r -> {
            if (r.data.length != 1 || r.u8(0) > 3) {
                r.reply(BAD_DATA, new byte[0]);
                return;
            }
            relayOutputs = r.u8(0);
            r.ok(new byte[0]);
        });
        on("0123", r -> r.ok(new byte[]{(byte) relayOutputs}));
        on("0125", r -> {
            if (r.data.length != 2) {
                r.reply(BAD_DATA, new byte[0]);
                return;
            }
            greenLight = r.u8(0);
            signalInput = r.u8(1);
            r.ok(new byte[0]);
        });
        on("0126", r -> r.ok(new byte[]{(byte) greenLight, (byte) signalInput}));
        on("FFFF", r -> r.ok(r.data));
    }

    private void falseAlarm(Request r) {
        int sub = r.u8(0);
        if (falseAlarmStatus != 0) {
            r.reply(falseAlarmStatus, new byte[0]);
            return;
        }
        switch (sub) {
            case 3:
                falseAlarmPoints.addAll(removedPoints);
                if (removedPoints.isEmpty()) {
                    return;
                }
                removedPoints.clear();
                // fall through: the restored points stream like live ones
            case 0:
                startStream(r, () -> {
                    int[] p = nextPoint(falseAlarmPoints);
                    if (p == null) {
                        return null;
                    }
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    put16(b, p[0]);
                    put16(b, p[1]);
                    return b.toByteArray();
                });
                break;
            case 1:
                stopStreams();
                if (!falseAlarmPoints.isEmpty()) {
                    removedPoints.addAll(falseAlarmPoints);
                    falseAlarmPoints.clear();
                    r.ok(new byte[0]);
                }
                break;
            case 2: {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (int[] p : removedPoints) {
                    put16(b, p[0]);
                    put16(b, p[1]);
                }
                r.ok(b.toByteArray());
                break;
            }
            case 4:
                stopStreams();
                r.ok(new byte[0]);
                break;
            default:
                r.reply(BAD_DATA, new byte[0]);
        }
    }

    /** Body of the next stream frame, or null for nothing to send. */
    private interface FrameBody {
        byte[] next();
    }

    /** Sends a frame of this command now and every streamMillis, until a stop. */
    private void startStream(final Request r, final FrameBody body) {
        stopStreams();
        streamIndex = 0;
        Runnable tick = () -> {
            synchronized (RadarStandIn.this) {
                byte[] b = body.next();
                if (b != null) {
                    r.ok(b);
                }
            }
        };
        tick.run();
        streams.put(r.cmd, timer.scheduleAtFixedRate(tick, streamMillis, streamMillis, TimeUnit.MILLISECONDS));
    }

    public synchronized void stopStreams() {
        for (ScheduledFuture<?> f : streams.values()) {
            f.cancel(false);
        }
        streams.clear();
    }

    private int[] nextPoint(List<int[]> points) {
        if (points.isEmpty()) {
            return null;
        }
        return points.get(streamIndex++ % points.size());
    }

    // ---- links ----

    /** A link came up: the radar now talks to this sink. */
    public synchronized void connect(Sink to) {
        sink = to;
        rx.reset();
    }

    /** The link to this sink went down: streams end. */
    public synchronized void disconnect(Sink from) {
        if (sink == from) {
            sink = null;
            stopStreams();
            rx.reset();
        }
    }

    public synchronized boolean isConnected() {
        return sink != null;
    }

    /**
     * The serial link: reads requests from {@code in} and writes answers to {@code out} on a
     * thread of its own, until {@code in} ends.
     */
    public Thread serve(final InputStream in, final OutputStream out) {
        final Sink to = new Sink() {
            @Override
            public void send(byte[] bytes) {
                try {
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    disconnect(this);
                }
            }
        };
        connect(to);
        Thread t = new Thread(() -> {
            byte[] buf = new byte[256];
            try {
                int n;
                while ((n = in.read(buf)) > 0) {
                    receive(to, Arrays.copyOf(buf, n));
                }
            } catch (IOException e) {
                // the link closed
            }
            disconnect(to);
        }, "radar-standin-serial");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Bytes from the app, in pieces of any size. */
    public synchronized void receive(Sink from, byte[] bytes) {
        rx.write(bytes, 0, bytes.length);
        while (true) {
            byte[] b = rx.toByteArray();
            if (b.length == 0) {
                return;
            }
            if ((b[0] & 0xFF) == HEAD0) {
                if (b.length < 7) {
                    return;
                }
                int n = (b[5] & 0xFF) << 8 | (b[6] & 0xFF);
                if (b.length < 8 + n) {
                    return;
                }
                keep(b, 8 + n);
                handleFrame(from, Arrays.copyOf(b, 8 + n));
            } else {
                int nl = indexOf(b, (byte) '\n');
                int head = indexOf(b, (byte) HEAD0);
                if (head > 0 && (nl < 0 || head < nl) && b.length > head + 1 && (b[head + 1] & 0xFF) == HEAD1) {
                    keep(b, head);
                    continue;
                }
                if (nl < 0) {
                    return;
                }
                keep(b, nl + 1);
                handleLine(from, new String(b, 0, nl, StandardCharsets.UTF_8).trim());
            }
        }
    }

    private void keep(byte[] b, int consumed) {
        rx.reset();
        rx.write(b, consumed, b.length - consumed);
    }

    private void handleFrame(Sink from, byte[] f) {
        if (silent) {
            return;
        }
        if (dropNext > 0) {
            dropNext--;
            return;
        }
        String cmd = String.format("%02X%02X", f[2], f[3]);
        byte[] data = Arrays.copyOfRange(f, 7, f.length - 1);
        received.add(cmd + ":" + hex(data));
        Request r = new Request(cmd, data, from);
        if ((f[4] & 1) != 0 && (sum(f, 2, f.length - 1) & 0xFF) != (f[f.length - 1] & 0xFF)) {
            r.reply(CHECKSUM, new byte[0]);
            return;
        }
        Command c = commands.get(cmd);
        if (c == null) {
            r.reply(UNKNOWN, new byte[0]);
        } else {
            c.handle(r);
        }
    }

    private void handleLine(Sink from, String line) {
        if (silent || line.isEmpty()) {
            return;
        }
        received.add(line);
        String[] parts = line.split("\\s+", 3);
        StringBuilder answer = new StringBuilder();
        if (parts[0].equals("WriteCLI") && parts.length == 3) {
            cli.put(parts[1], parts[2].trim().replaceAll("\\s+", " "));
            answer.append("OK\r\n");
        } else if (parts[0].equals("ReadCLI") && parts.length >= 2) {
            if (parts[1].equals("all")) {
                for (Map.Entry<String, String> e : cli.entrySet()) {
                    answer.append(e.getKey()).append(' ').append(e.getValue()).append("\r\n");
                }
            } else if (cli.containsKey(parts[1])) {
                answer.append(parts[1]).append(' ').append(cli.get(parts[1])).append("\r\n");
            } else {
                answer.append("ERROR\r\n");
            }
        } else {
            answer.append("ERROR\r\n");
        }
        emit(from, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void emit(Sink to, byte[] bytes) {
        if (to != null && to == sink) {
            to.send(bytes);
        }
    }

    // ---- bytes ----

    /** A frame as this radar sends it (its checksum always filled in). */
    public static byte[] frame(String cmd, int status, byte[] data) {
        int n = data.length;
        byte[] f = new byte[8 + n];
        f[0] = (byte) HEAD0;
        f[1] = (byte) HEAD1;
        f[2] = (byte) Integer.parseInt(cmd.substring(0, 2), 16);
        f[3] = (byte) Integer.parseInt(cmd.substring(2, 4), 16);
        f[4] = (byte) status;
        f[5] = (byte) (n >> 8);
        f[6] = (byte) n;
        System.arraycopy(data, 0, f, 7, n);
        f[7 + n] = (byte) sum(f, 2, 7 + n);
        return f;
    }

    public static byte[] logEntry(int year, int month, int day, int hour, int min, int sec, int code,
                                  int x, int y, int speed, int energy) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        put16(b, year);
        for (int v : new int[]{month, day, hour, min, sec, code}) {
            b.write(v);
        }
        put16(b, x);
        put16(b, y);
        put16(b, speed);
        put16(b, energy);
        return b.toByteArray();
    }

    /**
     * What a 0101 write of {@code group} keeps, as 0006 answers it: groups 2 to 4 each int16 after
     * the {group, 0} head as an int32 (group 3 signed, 2 and 4 unsigned); 5 and 6 the whole write;
     * the others the bytes after the head.
     */
    public static byte[] stored(int group, byte[] write) {
        if (group < 2 || group > 6) {
            return Arrays.copyOfRange(write, 2, write.length);
        }
        if (group > 4) {
            return write.clone();
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 2; i + 1 < write.length; i += 2) {
            int v = (write[i] & 0xFF) << 8 | (write[i + 1] & 0xFF);
            put32(b, group == 3 ? (short) v : v);
        }
        return b.toByteArray();
    }

    /** The 0106 {2} status: SN, hardware and software version in fields of 16, 16 and 32 bytes. */
    public byte[] status() {
        byte[] b = new byte[64];
        int off = 0;
        for (Object[] f : new Object[][]{{sn, 16}, {hardwareVersion, 16}, {softwareVersion, 32}}) {
            byte[] t = ascii((String) f[0]);
            System.arraycopy(t, 0, b, off, Math.min(t.length, (Integer) f[1]));
            off += (Integer) f[1];
        }
        return b;
    }

    /** The advertisement: the name as a complete-local-name field. */
    public byte[] scanRecord() {
        byte[] n = ascii(name);
        byte[] rec = new byte[n.length + 2];
        rec[0] = (byte) (n.length + 1);
        rec[1] = 0x09;
        System.arraycopy(n, 0, rec, 2, n.length);
        return rec;
    }

    private static long timeKey(byte[] b, int off) {
        long key = (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
        for (int i = 2; i < 7; i++) {
            key = key * 100 + (b[off + i] & 0xFF);
        }
        return key;
    }

    private static byte[] join(List<byte[]> parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }

    static void put16(ByteArrayOutputStream b, int v) {
        b.write(v >> 8);
        b.write(v);
    }

    static void put32(ByteArrayOutputStream b, int v) {
        put16(b, v >> 16);
        put16(b, v);
    }

    static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) {
            s += b[i] & 0xFF;
        }
        return s;
    }

    private static int indexOf(byte[] b, byte v) {
        for (int i = 0; i < b.length; i++) {
            if (b[i] == v) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }
}
