package callback;

import java.util.List;

import protocol.ByteUtils;

/**
 * One link of the chained 16-bit encoding of DeveloperActivity's integer limits: appends the
 * previous value's byte 0 (its low byte) to the payload, then returns the next value as
 * ByteUtils.intToBytes gives it, whose byte 1 the caller appends next. So each value goes on the
 * wire big-endian, byte 1 then byte 0.
 */
public class ChainedByteEncoder {
    public static byte[] encode(byte previousLow, List<Byte> payload, int value) {
        payload.add(previousLow);
        return ByteUtils.intToBytes(value);
    }
}
