package callbacks;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.TestActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;

import protocol.ByteUtils;
import util.DebugWorker;
import util.Logger;
import util.ToastUtil;

/**
 * One frame TestActivity got from the remote-debug service, on the UI thread: its command byte,
 * then its data (the "01 01 00" head and the "#*#*" end already taken off). The answer to a
 * registration (command 01) is shown as its text, any other command as hex.
 */
public class ReceivedPacketRunnable implements Runnable {

    public final TestActivity activity;
    public final List<Byte> packet;

    public ReceivedPacketRunnable(TestActivity activity, List<Byte> packet) {
        this.activity = activity;
        this.packet = packet;
    }

    @Override
    public void run() {
        if (packet.isEmpty() || ByteUtils.isActivityDestroyed(activity)) {
            return;
        }
        int cmd = packet.get(0) & 0xFF;
        byte[] data = ByteUtils.toByteArray(packet.subList(1, packet.size()));
        Logger.info("远程调试指令 " + cmd + ": " + ByteUtils.toHexString(data));
        if (cmd == DebugWorker.REGISTER) {
            ToastUtil.show(activity.getString(R.string.remote_register_answer, new String(data, StandardCharsets.UTF_8)));
        } else {
            ToastUtil.show(activity.getString(R.string.remote_packet, String.format("%02X", cmd), ByteUtils.toHexString(data)));
        }
    }
}
