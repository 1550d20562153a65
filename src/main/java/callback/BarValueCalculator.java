package callback;

import java.util.List;

/**
 * One link of the chained 16-bit encoding DeveloperActivity and SuperParaActivity write: appends
 * the previous value's low byte to the payload, then returns the next value (text) times
 * {@code scale}, whose high byte the caller appends next.
 */
public class BarValueCalculator {
    public static float calculate(byte previousLow, List<Byte> payload, String value, float scale) {
        payload.add(previousLow);
        return Float.parseFloat(value) * scale;
    }
}
