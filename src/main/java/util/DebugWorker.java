package util;

import com.zalritra.radar.MyApplication;
import com.zalritra.radar.R;
import com.zalritra.radar.activity.RemoteDebugActivity;
import com.zalritra.radar.activity.RemoteDebugV2Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ble.BleSender;
import callback.ResponseCallback;
import protocol.ByteUtils;

/**
 * Reads the remote-debug service's frames (each ends in "#*#*") off the socket and carries them to
 * the radar; the radar's answers go back through the screen's queue.
 * <p>
 * From the service: {@code 01 01 00 01 <text>} answers the registration; {@code 01 01 00 03
 * <address length> <address> <length> <radar frame>} asks the radar something for the engineer at
 * that address: the frame (A5 5A, command, flags, length, data, checksum, as BleSender writes) is
 * sent as that command, and the reply comes back with
 * {@link RemoteDebugActivity#sendDebugCommand} as {@code com} = the reply's status (0 success, a
 * BleSender code such as TIMEOUT -6 below 0, {@link #BAD_FRAME} for a request that is no frame)
 * and {@code data} = the reply frame (A5 5A, command, status, length, data, checksum; empty when
 * no reply came). {@code 02 01 00 <bytes>} (V2 screen) writes the bytes to the radar as they are;
 * every piece the radar sends afterwards goes back with {@link RemoteDebugV2Activity#sendPacket}.
 * <p>
 * Ends when {@link #running} is cleared or the socket closes; a service that drops the channel
 * while running disconnects the screen.
 */
public class DebugWorker extends Thread {
    public static final byte[] END = "#*#*".getBytes(StandardCharsets.US_ASCII);
    public static final int REGISTER = 0x01;
    public static final int FORWARD = 0x03;
    /** The answer's status for a request that is not a radar frame. */
    public static final int BAD_FRAME = -16;

    public volatile boolean running = true;
    public final Socket socket;
    /** The screen served: exactly one of the two is set. */
    public final RemoteDebugActivity activity;
    public final RemoteDebugV2Activity activityV2;

    public DebugWorker(RemoteDebugActivity activity, Socket socket) {
        super("remote-debug-reader");
        this.activity = activity;
        this.activityV2 = null;
        this.socket = socket;
    }

    public DebugWorker(RemoteDebugV2Activity activity, Socket socket) {
        super("remote-debug-v2-reader");
        this.activity = null;
        this.activityV2 = activity;
        this.socket = socket;
    }

    @Override
    public void run() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            InputStream in = socket.getInputStream();
            byte[] chunk = new byte[1024];
            int read;
            while (running && (read = in.read(chunk)) >= 0) {
                for (int i = 0; i < read; i++) {
                    buf.write(chunk[i]);
                    if (endsWithEnd(buf)) {
                        byte[] all = buf.toByteArray();
                        buf.reset();
                        handle(Arrays.copyOf(all, all.length - END.length));
                    }
                }
            }
        } catch (IOException e) {
            Logger.debug("remote-debug channel: " + e);
        }
        if (running && !socket.isClosed()) {
            // the service dropped the channel
            running = false;
            Logger.log("远程调试服务断开");
            ToastUtil.show(text(R.string.remote_debug_lost));
            if (activity != null) {
                RemoteDebugActivity.disconnect(activity);
            } else {
                RemoteDebugV2Activity.disconnect(activityV2);
            }
        }
    }

    private static boolean endsWithEnd(ByteArrayOutputStream buf) {
        if (buf.size() < END.length) {
            return false;
        }
        byte[] a = buf.toByteArray();
        for (int i = 0; i < END.length; i++) {
            if (a[a.length - END.length + i] != END[i]) {
                return false;
            }
        }
        return true;
    }

    static String text(int id) {
        return MyApplication.instance == null ? null : MyApplication.instance.getString(id);
    }

    /** One frame from the service, without its "#*#*". */
    public void handle(byte[] frame) {
        Logger.log("远程通讯服务下发:" + ByteUtils.toHexString(frame));
        if (frame.length >= 4 && frame[0] == 1 && frame[1] == 1 && frame[2] == 0) {
            byte[] data = Arrays.copyOfRange(frame, 4, frame.length);
            int cmd = frame[3] & 0xFF;
            if (cmd == REGISTER) {
                ToastUtil.show(text(R.string.remote_debug_registered));
            } else if (cmd == FORWARD && activity != null) {
                forward(data);
            } else {
                Logger.error("remote debug: unexpected command " + cmd);
            }
        } else if (frame.length >= 3 && frame[0] == 2 && frame[1] == 1 && frame[2] == 0 && activityV2 != null) {
            BleSender.sendRaw(Arrays.copyOfRange(frame, 3, frame.length), false, true, null, new ResponseCallback() {
                @Override
                public void onResponse(String cmd, int code, int dataLength, byte[] data) {
                    if (code == 0 && data.length > 0 && activityV2.outputStream == null) {
                        // the channel closed since: what the radar still sends stays here
                        Logger.debug("remote debug V2 closed, dropped " + ByteUtils.toHexString(data));
                    } else if (code == 0 && data.length > 0) {
                        RemoteDebugV2Activity.sendPacket(activityV2, data);
                    } else if (code != 0) {
                        Logger.error("remote debug: the radar was not reached: " + code);
                    }
                }
            });
        } else {
            Logger.error("remote debug: frame not understood");
        }
    }

    /** {@code <address length> <address> <length> <radar frame>}: sent on, the reply answered. */
    void forward(byte[] data) {
        int addrLen = data.length > 0 ? data[0] & 0xFF : -1;
        if (addrLen < 1 || data.length < 2 + addrLen) {
            Logger.error("remote debug: request without address");
            return;
        }
        activity.deviceAddress = new String(data, 1, addrLen, StandardCharsets.UTF_8);
        int len = data[1 + addrLen] & 0xFF;
        byte[] req = Arrays.copyOfRange(data, 2 + addrLen, data.length);
        int n = req.length >= 7 ? ByteUtils.toInt(req, 5, 2) : -1;
        if (len != req.length || req.length < 8 || (req[0] & 0xFF) != BleSender.HEAD0
                || (req[1] & 0xFF) != BleSender.HEAD1 || req.length != 8 + n) {
            RemoteDebugActivity.sendDebugCommand(activity, (byte) BAD_FRAME, new byte[0]);
            return;
        }
        String cmd = ByteUtils.toHexString(new byte[]{req[2], req[3]});
        BleSender.sendCommandWithTimeout(cmd, Arrays.copyOfRange(req, 7, 7 + n), BleSender.DEFAULT_TIMEOUT, false,
                new ResponseCallback() {
                    @Override
                    public void onResponse(String replyCmd, int code, int dataLength, byte[] reply) {
                        RemoteDebugActivity.sendDebugCommand(activity, (byte) code,
                                code < 0 ? new byte[0] : BleSender.frame(replyCmd, code, reply, true));
                    }
                });
    }
}
