package callbacks;

import com.zalritra.radar.activity.RemoteDebugV2Activity;

import java.net.Socket;

/** DisconnectDebugTask for the V2 screen: closing the socket ends its reader. */
public class DisconnectDebugV2Task implements Runnable {
    public final RemoteDebugV2Activity activity;

    public DisconnectDebugV2Task(RemoteDebugV2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Socket socket = activity.socket;
        activity.outputStream = null;
        activity.socket = null;
        DisconnectDebugTask.close(socket);
    }
}
