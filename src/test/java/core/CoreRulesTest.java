/*
 * Checks the shared helpers: DateUtil's preference access on the "config" file, its number test
 * and float steps, and ByteUtils' conversions. ByteUtils has two byte orders, low byte first and
 * big-endian, and the tests show which helper uses which. Each float assertion uses a delta of 0,
 * so results must match the float literal exactly.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.zalritra.radar.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import protocol.ByteUtils;
import util.DateUtil;

/** The shared rules: preferences, number steps, byte orders, hex. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void preferencesRoundTripInTheConfigFile() {
        // A key never written reads back as the empty string, not null.
        assertEquals("", DateUtil.getString("user_pwd"));
        DateUtil.putString("user_pwd", "123456");
        assertEquals("123456", DateUtil.getString("user_pwd"));
        // One file: the same one WelcomeActivity reads the server settings from.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; reading the same key through getSharedPreferences("config")
        // shows DateUtil stores there.
        assertEquals("123456", app.getSharedPreferences("config", 0).getString("user_pwd", null));
        // Writing "" leaves the key reading as empty again, the same as a missing key.
        DateUtil.putString("user_pwd", "");
        assertEquals("", DateUtil.getString("user_pwd"));
    }

    @Test
    public void numberStepsAreDecimalExact() {
        assertTrue(DateUtil.isNumber("12"));
        assertTrue(DateUtil.isNumber("-3.5"));
        assertFalse(DateUtil.isNumber(""));
        assertFalse(DateUtil.isNumber("1.2.3"));
        assertFalse(DateUtil.isNumber("abc"));
        // null is refused rather than throwing.
        assertFalse(DateUtil.isNumber(null));
        assertEquals(0.3f, DateUtil.add(0.1f, 0.2f), 0f);
        assertEquals(0.2f, DateUtil.subtract(0.3f, 0.1f), 0f);
        float v = 0f;
        // Ten plain float additions of 0.1f give 1.0000001f, so the exact 1.0f below shows add
        // rounds each step in decimal.
        for (int i = 0; i < 10; i++) {
            v = DateUtil.add(v, 0.1f);
        }
        assertEquals(1.0f, v, 0f);
        assertEquals(4.6f, DateUtil.subtract(4.7f, 0.1f), 0f);
        assertEquals(4f, DateUtil.subtract(5f, 1f), 0f);
        // ratio divides the first by the second: 3 / 2 = 1.5.
        assertEquals(1.5f, DateUtil.ratio(3f, 2f), 0f);
    }

    @Test
    public void bytesInBothOrders() {
        // Low byte first: intToBytes, shortToBytes, toInt(byte[]), toInt16, toFloat.
        byte[] b = ByteUtils.intToBytes(0x01020304);
        // Low byte first: 0x01020304 is stored as 04 03 02 01.
        assertArrayEquals(new byte[]{4, 3, 2, 1}, b);
        assertEquals(0x01020304, ByteUtils.toInt(b));
        // A negative value survives the round trip because all four bytes, sign bits included, are
        // kept.
        assertEquals(-5, ByteUtils.toInt(ByteUtils.intToBytes(-5)));
        byte[] year = ByteUtils.shortToBytes(2024);
        // 2024 is 0x07E8, so the low byte 0xE8 comes first.
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x07}, year);
        // The callers' [1], [0] puts the big-endian 16-bit value on the wire.
        byte[] wire = {ByteUtils.intToBytes(1000)[1], ByteUtils.intToBytes(1000)[0]};
        assertArrayEquals(new byte[]{0x03, (byte) 0xE8}, wire);
        assertEquals(1000, ByteUtils.fromBytes(wire));
        // toInt16 is signed: 0xFF6A is 65386, minus 65536 gives -150.
        assertEquals(-150, ByteUtils.toInt16(new byte[]{(byte) 0x6A, (byte) 0xFF}));
        // The two bytes are read low first: 0x015E is 350.
        assertEquals(350f, ByteUtils.toFloat(new byte[]{0x5E, 0x01}), 0f);
        // Big-endian: toInt(byte[], off, len), fromBytes, encodeInt.
        byte[] reply = {9, 0x00, 0x00, 0x04, (byte) 0xD2, 0x01, 0x00};
        // Offset 1, length 4 reads 00 00 04 D2 = 1234; offset 5, length 2 reads 01 00 = 256.
        assertEquals(1234, ByteUtils.toInt(reply, 1, 4));
        assertEquals(256, ByteUtils.toInt(reply, 5, 2));
        byte[] pwd = ByteUtils.toByteArray(ByteUtils.encodeInt(123456));
        // 123456 is 0x0001E240, high byte first; reversing it gives the low-first order toInt
        // expects.
        assertArrayEquals(new byte[]{0x00, 0x01, (byte) 0xE2, 0x40}, pwd);
        assertEquals(123456, ByteUtils.toInt(ByteUtils.reverse(pwd)));
        // A null part is skipped rather than failing.
        assertArrayEquals(new byte[]{1, 2, 3}, ByteUtils.concat(new byte[]{1}, null, new byte[]{2, 3}));
        assertArrayEquals(new byte[]{1, 2}, ByteUtils.toByteArray(Arrays.asList((byte) 1, (byte) 2)));
    }

    @Test
    public void hexBothWays() {
        byte[] bytes = {0x00, 0x7F, (byte) 0x80, (byte) 0xFF, 0x0A};
        // Hex output is upper case with no separators; an empty array gives "".
        assertEquals("007F80FF0A", ByteUtils.toHexString(bytes));
        assertArrayEquals(bytes, ByteUtils.hexToBytes("007F80FF0A"));
        // Parsing accepts lower case and spaces between pairs.
        assertArrayEquals(bytes, ByteUtils.hexToBytes("00 7f 80 ff 0a"));
        assertEquals("", ByteUtils.toHexString(new byte[0]));
        // An odd digit count ("ABC") and a non-hex digit ("0G") both throw
        // IllegalArgumentException.
        for (String bad : new String[]{"ABC", "0G"}) {
            try {
                ByteUtils.hexToBytes(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
