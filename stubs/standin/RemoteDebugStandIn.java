/*
 * Stands in for the vendor's remote-debug service (the TCP service at PacketLogger.serverDebug
 * through which an engineer elsewhere talks to a radar). A plain replacement on 127.0.0.1 only:
 * it takes the app's frames, records them, answers a registration, and sends commands to the app.
 * Start it from a test with start(0), or from the command line:
 *   java standin.RemoteDebugStandIn PORT
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Frames end in "#*#*". From the app: {@code 01 01 00 <cmd> <data>} (cmd 01 registers, data the
 * radar's id; cmd 04 a radar's answer: address length, address, length, answer) and
 * {@code 02 01 00 <data>} (the V2 screen's packets). To the app: {@code 01 01 00 <cmd> <data>}; a
 * registration is answered with cmd 01 and "OK"; {@link #forward} sends cmd 03 (address length,
 * address, length, a radar frame), which the app answers with cmd 04; {@link #sendRaw} sends
 * {@code 02 01 00 <bytes>} for the V2 screen.
 */
public class RemoteDebugStandIn {
    public static final byte[] END = "#*#*".getBytes(StandardCharsets.US_ASCII);
    public static final int REGISTER = 0x01;
    public static final int FORWARD = 0x03;
    public static final int ANSWER = 0x04;

    /** One frame from the app, without its "#*#*". */
    public static final class Frame {
        /** The first byte: 1, or 2 for the V2 screen's packets. */
        public final int kind;
        /** The command byte of a kind-1 frame; -1 for kind 2. */
        public final int cmd;
        public final byte[] data;

        Frame(byte[] f) {
            kind = f.length > 0 ? f[0] & 0xFF : -1;
            int dataFrom = kind == 1 ? 4 : 3;
            cmd = kind == 1 && f.length > 3 ? f[3] & 0xFF : -1;
            data = f.length > dataFrom ? Arrays.copyOfRange(f, dataFrom, f.length) : new byte[0];
        }

        @Override
        public String toString() {
            return kind + "/" + cmd + ":" + RadarStandIn.hex(data);
        }
    }

    /** Every frame received, in order. */
    public final List<Frame> received = Collections.synchronizedList(new ArrayList<Frame>());
    /** The ids radars registered with. */
    public final List<String> registered = Collections.synchronizedList(new ArrayList<String>());
    /** Bytes received in all, frames or not. */
    public volatile int bytesReceived;

    private ServerSocket server;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

    /** Listens on 127.0.0.1:port (0 for a free one); returns this. */
    public RemoteDebugStandIn start(int port) throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(this::acceptLoop, "remote-debug-standin");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** "127.0.0.1:port", the form of PacketLogger.serverDebug. */
    public String hostPort() {
        return "127.0.0.1:" + port();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> readLoop(s), "remote-debug-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket s) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            InputStream in = s.getInputStream();
            int b;
            while ((b = in.read()) >= 0) {
                bytesReceived++;
                buf.write(b);
                byte[] a = buf.toByteArray();
                if (a.length >= END.length && Arrays.equals(Arrays.copyOfRange(a, a.length - END.length, a.length), END)) {
                    buf.reset();
                    handle(s, new Frame(Arrays.copyOf(a, a.length - END.length)));
                }
            }
        } catch (IOException e) {
            // the app closed the channel
        } finally {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private void handle(Socket s, Frame f) throws IOException {
        received.add(f);
        if (f.kind == 1 && f.cmd == REGISTER) {
            registered.add(new String(f.data, StandardCharsets.UTF_8));
            write(s, frame(REGISTER, "OK".getBytes(StandardCharsets.US_ASCII)));
        }
    }

    /** {@code 01 01 00 <cmd> <data> #*#*}. */
    public static byte[] frame(int cmd, byte[] data) {
        byte[] f = new byte[4 + data.length + END.length];
        f[0] = 1;
        f[1] = 1;
        f[2] = 0;
        f[3] = (byte) cmd;
        System.arraycopy(data, 0, f, 4, data.length);
        System.arraycopy(END, 0, f, 4 + data.length, END.length);
        return f;
    }

    /** Sends a command frame to every connected app. */
    public void send(int cmd, byte[] data) throws IOException {
        toAll(frame(cmd, data));
    }

    private void toAll(byte[] bytes) throws IOException {
        List<Socket> all;
        synchronized (clients) {
            all = new ArrayList<>(clients);
        }
        for (Socket s : all) {
            write(s, bytes);
        }
    }

    private static void write(Socket s, byte[] bytes) throws IOException {
        synchronized (s) {
            OutputStream out = s.getOutputStream();
            out.write(bytes);
            out.flush();
        }
    }

    /** An engineer at {@code address} asks the radar: cmd 03 with the radar frame, answered with cmd 04. */
    public void forward(String address, byte[] radarFrame) throws IOException {
        byte[] a = address.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[2 + a.length + radarFrame.length];
        data[0] = (byte) a.length;
        System.arraycopy(a, 0, data, 1, a.length);
        data[1 + a.length] = (byte) radarFrame.length;
        System.arraycopy(radarFrame, 0, data, 2 + a.length, radarFrame.length);
        send(FORWARD, data);
    }

    /** {@code 02 01 00 <bytes> #*#*} to every connected app (the V2 screen's raw channel). */
    public void sendRaw(byte[] bytes) throws IOException {
        byte[] f = new byte[3 + bytes.length + END.length];
        f[0] = 2;
        f[1] = 1;
        System.arraycopy(bytes, 0, f, 3, bytes.length);
        System.arraycopy(END, 0, f, 3 + bytes.length, END.length);
        toAll(f);
    }

    /** The apps connected now. */
    public int connectedCount() {
        return clients.size();
    }

    /** Waits until {@code count} frames came, up to {@code ms}; true when they did. */
    public boolean awaitFrames(int count, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (received.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return received.size() >= count;
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
            // stopping anyway
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // stopping anyway
                }
            }
            clients.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 33340;
        RemoteDebugStandIn s = new RemoteDebugStandIn().start(port);
        System.out.println("remote-debug stand-in on " + s.hostPort());
        Thread.currentThread().join();
    }
}
