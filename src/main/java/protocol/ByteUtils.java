package protocol;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.zalritra.radar.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import ble.BleSender;
import callback.ResponseCallback;

/**
 * Byte, hex and dp/sp helpers, and the radar-command helpers.
 *
 * <p>Byte order (the radar is big-endian on the wire): {@link #intToBytes} and
 * {@link #shortToBytes} give the value low byte first, so callers take {@code [1], [0]} for a
 * big-endian 16-bit field; {@link #toInt(byte[])}, {@link #toInt16} and {@link #toFloat} read low
 * byte first; {@link #toInt(byte[], int, int)} and {@link #fromBytes} read big-endian fields and
 * {@link #encodeInt} writes one.
 */
public class ByteUtils {

    // ---- numbers to bytes ----

    /** The int's 4 bytes, low byte first: 0x01020304 gives {04, 03, 02, 01}. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** The low 16 bits, low byte first: 0x07E8 gives {E8, 07}. */
    public static byte[] shortToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /** The int's 4 bytes big-endian, as the radar takes a 32-bit field. */
    public static List<Byte> encodeInt(int value) {
        List<Byte> list = new ArrayList<>(4);
        list.add((byte) (value >> 24));
        list.add((byte) (value >> 16));
        list.add((byte) (value >> 8));
        list.add((byte) value);
        return list;
    }

    // ---- bytes to numbers ----

    /** Up to 4 bytes read low byte first: {04, 03, 02, 01} gives 0x01020304, {E8, 07} gives 2024. */
    public static int toInt(byte[] bytes) {
        int value = 0;
        int n = Math.min(bytes.length, 4);
        for (int i = n - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /** {@code len} (up to 4) bytes from {@code off}, big-endian as the radar sends them. */
    public static int toInt(byte[] bytes, int off, int len) {
        int value = 0;
        for (int i = off; i < off + Math.min(len, 4); i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /** All bytes (up to 4) big-endian: {03, E8} gives 1000. */
    public static int fromBytes(byte[] bytes) {
        return toInt(bytes, 0, bytes.length);
    }

    /** A signed 16-bit value from 2 bytes, low byte first: {6A, FF} gives -150. */
    public static short toInt16(byte[] bytes) {
        return (short) ((bytes[0] & 0xFF) | (bytes[1] << 8));
    }

    /** The unsigned value of the bytes (up to 4) read low byte first, as a float: {5E, 01} gives 350. */
    public static float toFloat(byte[] bytes) {
        return (float) (toInt(bytes) & 0xFFFFFFFFL);
    }

    // ---- arrays ----

    public static byte[] toByteArray(List<Byte> list) {
        byte[] out = new byte[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }

    /** A reversed copy. */
    public static byte[] reverse(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[bytes.length - 1 - i];
        }
        return out;
    }

    // ---- hex ----

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex, two digits a byte, no separators; null gives "". */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Hex text to bytes; white space is ignored, either case is read. Throws
     * IllegalArgumentException for an odd digit count or a character that is no hex digit.
     */
    public static byte[] hexToBytes(String hex) {
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + hex);
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(i * 2), 16);
            int lo = Character.digit(s.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex digit in: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    // ---- screen units ----

    public static int dp2px(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int sp2px(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    // ---- radar commands ----

    /** Restarts the radar (it ends any stream it sends). */
    public static final String CMD_RESTART = "0005";
    /** Background study, data {mode}; the radar answers when the study ends (status 0 done). */
    public static final String CMD_STUDY = "0105";
    /** How long a study may take before it counts as not answered. */
    public static final int STUDY_TIMEOUT = 120000;

    public static void restartRadar(ResponseCallback cb) {
        BleSender.send(CMD_RESTART, null, cb);
    }

    /**
     * Starts a background study in {@code mode} and waits on {@link BleSender#lock} (on a thread of
     * its own) until the radar's answer or a {@code notify()} on the lock. The answer (status 0
     * done, else the radar's error code, TIMEOUT after STUDY_TIMEOUT) goes to cb on the main thread;
     * after a notify the study is given up and cb is not called.
     */
    public static void startStudy(final byte mode, final ResponseCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Object[] answer = new Object[1];
                synchronized (BleSender.lock) {
                    BleSender.sendCommandWithTimeout(CMD_STUDY, new byte[]{mode}, STUDY_TIMEOUT, false, new ResponseCallback() {
                        @Override
                        public void onResponse(String cmd, int code, int dataLength, byte[] data) {
                            synchronized (BleSender.lock) {
                                answer[0] = new Object[]{cmd, code, dataLength, data};
                                BleSender.lock.notifyAll();
                            }
                        }
                    });
                    try {
                        BleSender.lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    if (answer[0] == null) {
                        BleSender.cancel(CMD_STUDY);
                        return;
                    }
                }
                final Object[] a = (Object[]) answer[0];
                if (cb != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onResponse((String) a[0], (Integer) a[1], (Integer) a[2], (byte[]) a[3]);
                        }
                    });
                }
            }
        }, "study").start();
    }

    /** The text of a study's failure code (the radar's status, or a BleSender code). */
    public static String studyErrorText(Context context, int code) {
        switch (code) {
            case 1:
                return context.getString(R.string.study_error_1);
            case 2:
                return context.getString(R.string.study_error_2);
            case 3:
                return context.getString(R.string.study_error_3);
            case BleSender.TIMEOUT:
            case BleSender.NOT_CONNECTED:
            case BleSender.WRITE_FAILED:
                return context.getString(R.string.study_error_no_answer);
            default:
                return context.getString(R.string.study_error_unknown, code);
        }
    }

    /** Whether mobile data (GPRS) is switched on; false when it cannot be read. */
    public static boolean isGprsEnabled(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.isDataEnabled();
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- misc ----

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True when there is no activity, or it is finishing or destroyed. */
    public static boolean isActivityDestroyed(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
