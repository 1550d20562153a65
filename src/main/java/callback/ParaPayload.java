package callback;

import java.util.ArrayList;
import java.util.List;

import protocol.ByteUtils;

/**
 * The 0101 write of a parameter group as DeveloperActivity and SuperParaActivity chain it:
 * {group, 0x00}, then each value (text) times scale, cast to int, as a big-endian int16. The
 * warning dialogs' "save anyway" buttons write through it without the screens' range checks.
 */
public class ParaPayload {
    public static byte[] scaled(int group, float scale, String... values) {
        List<Byte> list = new ArrayList<>();
        list.add((byte) group);
        list.add((byte) 0x0);
        for (String value : values) {
            byte[] b = ByteUtils.intToBytes((int) (Float.parseFloat(value) * scale));
            list.add(b[1]);
            list.add(b[0]);
        }
        return ByteUtils.toByteArray(list);
    }
}
