package callback;

import com.zalritra.radar.view.KeyValueTextView;

import protocol.ByteUtils;

/** Shows a big-endian field of a radar reply ({@code len} bytes from {@code off}) in a row. */
public class ByteFieldDisplayer {
    public static void display(byte[] data, int off, int len, KeyValueTextView view) {
        view.setValue(String.valueOf(ByteUtils.toInt(data, off, len)));
    }
}
