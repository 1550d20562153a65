/*
 * Connects the V2 remote-debug screen to the service off the UI thread. On success, the socket and
 * its stream are stored on the activity and a DebugWorker starts reading. On failure, the socket
 * is closed, both activity references are cleared, the failure is toasted and the screen's
 * controls are reset on the UI thread.
 */
package callbacks;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.RemoteDebugV2Activity;
import com.zalritra.radar.fragment.RadarStateFragment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import protocol.ByteUtils;
import util.DebugWorker;
import util.Logger;
import util.PacketLogger;
import util.ToastUtil;

/**
 * ConnectDebugTask for the V2 screen: the registration {@code 01 01 00 01 <radar id>} is written
 * before the screen's queue (whose packets carry the V2 header) gets the stream; the
 * {@link DebugWorker} then passes the service's bytes to the radar as they are.
 */
public class ConnectDebugV2Task implements Runnable {
    public final RemoteDebugV2Activity activity;
    public final String radarId;

    public ConnectDebugV2Task(RemoteDebugV2Activity activity) {
        this.activity = activity;
        this.radarId = RadarStateFragment.getDeviceId();
    }

    @Override
    public void run() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(PacketLogger.debugHost(), PacketLogger.debugPort()),
                    ConnectDebugTask.CONNECT_TIMEOUT);
            // The connect can take up to ten seconds. If the screen closed meanwhile, the new
            // socket is closed and nothing is stored.
            if (!activity.running) {
                socket.close();
                return;
            }
            OutputStream out = socket.getOutputStream();
            // The registration is written and flushed straight onto the stream before outputStream
            // is published. That way no queued V2 packet can reach the service ahead of it.
            out.write(ByteUtils.concat(new byte[]{1, 1, 0, (byte) DebugWorker.REGISTER},
                    radarId.getBytes(StandardCharsets.UTF_8), DebugWorker.END));
            out.flush();
            activity.socket = socket;
            activity.outputStream = out;
            new DebugWorker(activity, socket).start();
            Logger.log("远程调试服务已连接(V2) " + PacketLogger.serverDebug);
        } catch (IOException e) {
            Logger.error("remote debug V2: no connection to " + PacketLogger.serverDebug, e);
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            // These are cleared so the screen is left holding no stream or socket from the failed
            // attempt.
            activity.outputStream = null;
            activity.socket = null;
            ToastUtil.show(activity.getString(R.string.remote_debug_connect_failed));
            activity.runOnUiThread(new ResetDebugV2UiTask(activity));
        }
    }
}
