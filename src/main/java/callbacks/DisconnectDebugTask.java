/*
 * Tears down the remote-debug link in three steps. The reader is told to stop, the activity's
 * fields are cleared, and then the socket is closed. The close helper is shared with the V2
 * disconnect.
 */
package callbacks;

import com.zalritra.radar.activity.RemoteDebugActivity;

import java.io.IOException;
import java.net.Socket;

import util.Logger;

/** Runs off the UI thread: stops the reader, closes the channel to the service and forgets it. */
public class DisconnectDebugTask implements Runnable {
    public final RemoteDebugActivity activity;

    public DisconnectDebugTask(RemoteDebugActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.debugWorker != null) {
            activity.debugWorker.running = false;
        }
        // The socket is kept in a local before the fields are nulled, so it can still be closed
        // after the activity lets go of it.
        Socket socket = activity.socket;
        activity.outputStream = null;
        activity.socket = null;
        activity.deviceAddress = null;
        close(socket);
    }

    static void close(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
            Logger.log("远程调试服务连接已关闭");
        } catch (IOException e) {
            Logger.error("remote debug: close " + e);
        }
    }
}
