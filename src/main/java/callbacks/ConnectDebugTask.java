package callbacks;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.RemoteDebugActivity;
import com.zalritra.radar.fragment.RadarStateFragment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import util.DebugWorker;
import util.Logger;
import util.PacketLogger;
import util.ToastUtil;

/**
 * Runs off the UI thread: opens the socket to the remote-debug service ({@link PacketLogger#serverDebug}),
 * registers the radar ({@code 01 01 00 01 <radar id>}) and starts the {@link DebugWorker} reading
 * it. A failed connection is toasted and the button reset.
 */
public class ConnectDebugTask implements Runnable {
    public static final int CONNECT_TIMEOUT = 10000;

    public final RemoteDebugActivity activity;
    /** Read on the UI thread, where the task is made. */
    public final String radarId;

    public ConnectDebugTask(RemoteDebugActivity activity) {
        this.activity = activity;
        this.radarId = RadarStateFragment.getDeviceId();
    }

    @Override
    public void run() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(PacketLogger.debugHost(), PacketLogger.debugPort()), CONNECT_TIMEOUT);
            if (!activity.running) {
                // the screen closed while connecting
                socket.close();
                return;
            }
            DebugWorker worker = new DebugWorker(activity, socket);
            activity.socket = socket;
            activity.debugWorker = worker;
            activity.outputStream = socket.getOutputStream();
            activity.enqueuePacket((byte) DebugWorker.REGISTER, radarId.getBytes(StandardCharsets.UTF_8));
            worker.start();
            Logger.log("远程调试服务已连接 " + PacketLogger.serverDebug);
        } catch (IOException e) {
            Logger.error("remote debug: no connection to " + PacketLogger.serverDebug, e);
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            activity.outputStream = null;
            activity.socket = null;
            ToastUtil.show(activity.getString(R.string.remote_debug_connect_failed));
            activity.runOnUiThread(new ResetDebugUiTask(activity));
        }
    }
}
