package callback;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.DeveloperActivity;

import protocol.ByteUtils;
import util.PacketLogger;
import util.ToastUtil;

/**
 * The answer to a DeveloperActivity group read (0006 {group, 0}): recorded with
 * PacketLogger.logPacket and shown through {@link DeveloperActivity#applyReadResponse}. An error,
 * or an answer shorter than the group's fields need ({@link #minLength}), toasts and leaves the
 * fields as they were.
 */
public class GroupReadCallback implements ResponseCallback {
    public final DeveloperActivity activity;
    public final byte[] request;
    public final int group;

    public GroupReadCallback(DeveloperActivity activity, byte[] request, int group) {
        this.activity = activity;
        this.request = request;
        this.group = group;
    }

    /** Bytes applyReadResponse reads: 2 one int32, 3 three, 4 seven; 5 and 6 a 2-byte head and eight int16. */
    public static int minLength(int group) {
        switch (group) {
            case 2:
                return 4;
            case 3:
                return 12;
            case 4:
                return 28;
            case 5:
            case 6:
                return 18;
            default:
                return 0;
        }
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        if (ByteUtils.isActivityDestroyed(activity)) {
            return;
        }
        if (code != 0) {
            ToastUtil.show(activity.getString(R.string.para_load_failed, code));
            return;
        }
        if (dataLength < minLength(group)) {
            ToastUtil.show(activity.getString(R.string.read_para_fail));
            return;
        }
        PacketLogger.logPacket(cmd, ByteUtils.toHexString(request), data);
        DeveloperActivity.applyReadResponse(activity, data, group);
    }
}
