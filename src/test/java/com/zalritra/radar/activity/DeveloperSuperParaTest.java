/*
 * Drives the developer screen and the advanced-parameter screen under Robolectric against a
 * RadarStandIn linked through StandIns, with a VendorServer running on a temporary folder. Each
 * test opens one activity with open(), edits KeyValueTextView fields by id, clicks a save button
 * and answers the confirmation held in the static DialogHelper.dialog. It then waits with
 * idleUntil until the exact command string is in radar.received and the matching toast has
 * appeared. Reads are checked the other way round: values seeded in radar.groups or radar.cli show
 * up scaled in the fields. The @Before and @After steps reset the static BleSender, dialog and
 * DebugActivity state, so no test leaks into the next.
 */
package com.zalritra.radar.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.idle;
import static standin.StandIns.idleUntil;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.zalritra.radar.R;
import com.zalritra.radar.view.KeyValueTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ble.BleSender;
import dialog.DialogHelper;
import protocol.ByteUtils;
import standin.RadarStandIn;
import standin.StandIns;
import standin.VendorServer;

/** The developer screen and the advanced parameters against the stand-in radar. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperSuperParaTest {
    /**
     * Gives each test a fresh folder for the VendorServer's files, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    RadarStandIn radar;
    VendorServer server;
    /**
     * Set by open() and torn down in unlink(), so every test must call open() before it ends.
     */
    ActivityController<?> opened;
    Activity a;

    @Before
    public void link() throws Exception {
        // The server comes first, then BleSender.reset() and a fresh radar linked in. The statics
        // are cleared last, so a dialog or debug flag left by an earlier test cannot satisfy an
        // assertion here.
        server = StandIns.vendor(tmp.newFolder());
        BleSender.reset();
        radar = RadarStandIn.reset();
        StandIns.link(radar);
        // answer() reads this static, so a stale dialog from another test would otherwise be
        // checked instead of the one this test raises.
        DialogHelper.dialog = null;
        DebugActivity.debugActive = false;
    }

    @After
    public void unlink() {
        // Destroys the screen opened by open(), then clears the shared BleSender state and stops
        // the server that link() set up.
        opened.pause().stop().destroy();
        BleSender.reset();
        BleSender.connection = null;
        server.stop();
    }

    void open(Class<? extends Activity> type) {
        // setup() runs the activity through create, start, resume and visible in one call.
        opened = Robolectric.buildActivity(type).setup();
        a = opened.get();
    }

    KeyValueTextView kv(int id) {
        // The generic findViewById infers KeyValueTextView, so an id of another view type fails
        // with a ClassCastException at the caller.
        return a.findViewById(id);
    }

    void set(int id, String value) {
        kv(id).setValue(value);
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // Runs the main looper, so work and dialogs posted by the click handler exist before the
        // next step.
        idle();
    }

    /** Answers the dialog on top; true if it said {@code message}. */
    boolean answer(int message, int button) {
        // The message is read before the click because the click dismisses the dialog. The button
        // is pressed whether or not the message matched, so only the caller's assertTrue turns a
        // wrong dialog into a failure.
        boolean says = a.getString(message).equals(shadowOf(DialogHelper.dialog).getMessage().toString());
        DialogHelper.dialog.getButton(button).performClick();
        idle();
        return says;
    }

    boolean toastIs(int res, Object... args) {
        // Formats the resource with args the way the screen would, for example para_load_failed
        // with BleSender.NOT_CONNECTED, and compares it with the newest toast only.
        return a.getString(res, args).equals(ShadowToast.getTextOfLatestToast());
    }

    boolean sent(String line) {
        // Matches a whole received command such as "0101:0200000C"; a prefix does not count.
        return radar.received.contains(line);
    }

    /** Saves a group through the confirmation; waits for the answer. */
    void save(int button, String expectSent) throws InterruptedException {
        // Clearing the toast keeps a success toast from an earlier save from satisfying the wait
        // below.
        ShadowToast.reset();
        click(button);
        assertTrue(answer(R.string.save_current_para_setting, DialogInterface.BUTTON_POSITIVE));
        // The expected command is the assertion message, so a timeout names the save that did not
        // go out.
        assertTrue(expectSent, idleUntil(() -> sent(expectSent) && toastIs(R.string.para_save_success)));
    }

    // ---- developer screen ----

    @Test
    public void developerPanelsReadSaveStartStop() throws Exception {
        // The field shows this stored value divided by 100, which is checked below as 48.5.
        radar.groups.get(4)[3] = (byte) 0xF2;  // target limit 4850, not a whole multiple of 100
        open(DeveloperActivity.class);
        assertEquals(View.GONE, a.findViewById(R.id.line_para2).getVisibility());
        // The second panel is hidden until its button is pressed. The clicks that follow load the
        // remaining groups, so every field read below has a value.
        click(R.id.btn_radar_para2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.line_para2).getVisibility());
        click(R.id.btn_radar_para3);
        click(R.id.btn_radar_para4);
        click(R.id.btn_normal_limit);
        click(R.id.btn_yutian_limit);
        click(R.id.btn_radar_yutian);
        // Waits only on the last two panels' fields; the plain asserts after it assume the earlier
        // reads are finished by then.
        assertTrue(idleUntil(() -> "550".equals(kv(R.id.kvYUtianLimit1).getValue()) && !kv(R.id.kvYutian).getValue().isEmpty()));
        assertEquals("6", kv(R.id.kvTimeDelay).getValue());
        assertEquals("0.35", kv(R.id.kvDistanceModelLimit).getValue());
        assertEquals("1.0", kv(R.id.kvBarRangeMin).getValue());
        assertEquals("48.5", kv(R.id.kvtargetLimit).getValue());
        assertEquals("0.85", kv(R.id.kvlearnEnvX).getValue());
        assertEquals("10.0", kv(R.id.kvGuanliandianshu).getValue());
        assertEquals("350", kv(R.id.kvNormalLimit1).getValue());
        assertEquals(a.getString(R.string.yutiankaiguan_str_close), kv(R.id.kvYutian).getValue());

        set(R.id.kvTimeDelay, "12.7");
        // 12.7 goes out as 0C, that is 12: group 2 drops the fraction instead of rounding it.
        save(R.id.btnSave0x02, "0101:0200000C");
        set(R.id.kvNormalLimit1, "400");
        // 400 becomes 0190 in the first slot of group 5, and the other slots are sent back as they
        // were read.
        save(R.id.btnSaveNormalLimit, "0101:05000190012C00FA00DC00C8009600000000");
        set(R.id.kvYUtianLimit8, "260");
        // 260 is the eighth and last slot, 0104 at the end of group 6.
        save(R.id.btnSaveYutianLimit, "0101:0600022601C201900186017C015E012C0104");
        set(R.id.kvBarRangeMax, "1.3");
        // Group 3 carries 0023, 0082 and 0064: 0.35, 1.3 and 1.0, each times 100.
        save(R.id.btnSave0x03, "0101:0300002300820064");
        set(R.id.kvMateEnvX, "0.2");
        // 0.2 becomes 0014 (20), and 12F2 is the 4850 seeded above, so fields left untouched are
        // written back as read.
        save(R.id.btnSave0x04, "0101:040012F200550014002D03E800440096");
        // read back what was written
        click(R.id.btn_normal_limit);
        // Clicked twice; the wait then checks that the shown normal limit is the 400 just saved,
        // read back from the radar.
        click(R.id.btn_normal_limit);
        assertTrue(idleUntil(() -> "400".equals(kv(R.id.kvNormalLimit1).getValue())));

        set(R.id.kvYutian, a.getString(R.string.yutiankaiguan_str_open));
        click(R.id.btnSave0xYt);
        // The rain switch is checked on the radar's own state rather than on a command string.
        assertTrue(idleUntil(() -> radar.rainSwitch == 1 && toastIs(R.string.para_save_success)));

        // Stop, then start, each confirmed by the radar's running flag and its own toast.
        click(R.id.stopRadar);
        assertTrue(idleUntil(() -> !radar.running && toastIs(R.string.radar_stopped)));
        click(R.id.startRadar);
        assertTrue(idleUntil(() -> radar.running && toastIs(R.string.radar_started)));
    }

    @Test
    public void developerWarningsAndRefusals() throws Exception {
        open(DeveloperActivity.class);
        set(R.id.kvDistanceModelLimit, "0.35");
        set(R.id.kvBarRangeMax, "3");
        set(R.id.kvBarRangeMin, "1");
        // Max 3 against min 1 raises bar_compare_notice1 after the confirmation; Negative leaves
        // the form open and sends nothing.
        click(R.id.btnSave0x03);
        answer(R.string.save_current_para_setting, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer(R.string.bar_compare_notice1, DialogInterface.BUTTON_NEGATIVE)); // left to change
        click(R.id.btnSave0x03);
        answer(R.string.save_current_para_setting, DialogInterface.BUTTON_POSITIVE);
        // Positive sends it anyway: 012C is 300 for max 3 and 0064 is 100 for min 1.
        assertTrue(answer(R.string.bar_compare_notice1, DialogInterface.BUTTON_POSITIVE)); // saved anyway
        assertTrue(idleUntil(() -> sent("0101:03000023012C0064")));
        set(R.id.kvBarRangeMax, "0.5");
        // Max 0.5 below min 1 raises bar_compare_notice2 instead, and cancelling it sends nothing.
        click(R.id.btnSave0x03);
        answer(R.string.save_current_para_setting, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer(R.string.bar_compare_notice2, DialogInterface.BUTTON_NEGATIVE));

        // Pairs of field id and integer value, each written as its string, for example
        // kvtargetLimit set to "48".
        for (int[] f : new int[][]{{R.id.kvtargetLimit, 48}, {R.id.kvlearnEnvX, 1}, {R.id.kvWeiwenBeiShu, 1},
                {R.id.kvGuanliandianshu, 10}, {R.id.kvXueXishiMaxFangCha, 2}}) {
            set(f[0], String.valueOf(f[1]));
        }
        set(R.id.kvMateEnvX, "0.5");
        set(R.id.kvWeiwenXiShu, "0.68");
        // mateEnvX 0.5 together with weiwenXiShu 0.68 raises pipei_weiwen_xishu_he; the first
        // answer cancels and the second confirms.
        click(R.id.btnSave0x04);
        answer(R.string.save_current_para_setting, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer(R.string.pipei_weiwen_xishu_he, DialogInterface.BUTTON_NEGATIVE));
        click(R.id.btnSave0x04);
        answer(R.string.save_current_para_setting, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer(R.string.pipei_weiwen_xishu_he, DialogInterface.BUTTON_POSITIVE));
        // Each value goes out times 100: 48 gives 12C0, 0.5 gives 0032, 10 gives 03E8, 0.68 gives
        // 0044 and 2 gives 00C8.
        assertTrue(idleUntil(() -> sent("0101:040012C000640032006403E8004400C8")));
        assertEquals(2, radar.received.size()); // the two cancelled warnings sent nothing

        set(R.id.kvTimeDelay, "");
        click(R.id.btnSave0x02);
        answer(R.string.save_current_para_setting, DialogInterface.BUTTON_POSITIVE);
        assertTrue(toastIs(R.string.save_para_exception));
        set(R.id.kvYutian, "?");
        click(R.id.btnSave0xYt);
        assertTrue(toastIs(R.string.para_error));
        // A four-byte group 5 makes the normal-limit read end in read_para_fail.
        radar.groups.put(5, new byte[4]);
        click(R.id.btn_normal_limit);
        assertTrue(idleUntil(() -> toastIs(R.string.read_para_fail)));
        // With no connection the read fails, and the toast carries BleSender.NOT_CONNECTED.
        BleSender.connection = null;
        click(R.id.btn_radar_para2);
        assertTrue(idleUntil(() -> toastIs(R.string.para_load_failed, BleSender.NOT_CONNECTED)));
    }

    // ---- advanced parameters ----

    @Test
    public void superParaReadsEverythingAndSavesEachWay() throws Exception {
        open(SuperParaActivity.class);
        SuperParaActivity s = (SuperParaActivity) a;
        // The screen is ready once the rod direction has been read and the progress dialog is
        // gone.
        assertTrue(idleUntil(() -> s.rodDirectionId != null && DialogHelper.progress == null));
        // Order matters: groups 2 and 3, then the 0123, 011D and 0126 reads, then the two CLI
        // reads.
        assertEquals(Arrays.asList("0006:0200", "0006:0300", "0123:", "011D:01", "0126:",
                "ReadCLI setAntiSmashParas", "ReadCLI rodDirection"), radar.received);
        assertEquals("6", s.timeDelayView.getValue());
        assertEquals("1.2", s.barRangeMaxView.getValue());
        assertEquals("2.5", s.jiakuanView.getValue());
        assertEquals(a.getString(R.string.output_yes), s.jidianqiZongziView.getValue());
        assertEquals(a.getString(R.string.open), s.greenShowView.getValue());
        // The Chinese texts are compared exactly as the screen shows them.
        assertEquals("常开", s.tailuoganView.getValue());
        assertEquals(a.getString(R.string.open), s.fangZaSwitchView.getValue());
        assertEquals("左", s.zhiganDirectionView.getValue());
        // The four numbers read from setAntiSmashParas are kept for the write; the save below
        // shows that the second one follows the anti-smash switch.
        assertEquals("setAntiSmashParas 1 1 0 0", s.writeCliArgs);
        assertEquals("1", s.rodDirectionId);

        set(R.id.kvFangZaOpenClose, a.getString(R.string.no_open));
        // Switching it off turns "1 1 0 0" into "1 0 0 0", and the radar's CLI map records the new
        // arguments.
        save(R.id.btnSaveStr1, "WriteCLI setAntiSmashParas 1 0 0 0");
        assertEquals("1 0 0 0", radar.cli.get("setAntiSmashParas"));
        set(R.id.kvZhiganFangxiang, "右");
        // Choosing 右 sends rodDirection with the arguments 1 1.
        save(R.id.btnSaveStr2, "WriteCLI rodDirection 1 1");
        // A successful CLI write leaves debug mode off.
        assertFalse(DebugActivity.debugActive);
        set(R.id.kvGreenShow, a.getString(R.string.no_open));
        set(R.id.kvtailuogan, "常闭");
        // Green display off and 常闭 go out together as 0001 in one command.
        save(R.id.btnHeartbeatSave, "0125:0001");
        set(R.id.kvJidianqilanlv, a.getString(R.string.output_no));
        save(R.id.btnSaveJidianqi, "0122:01");
        set(R.id.kvJiakuan, "3.2");
        // 3.2 becomes 0020, that is 32: the width is sent in tenths, matching the 2.5 read above.
        save(R.id.btnSaveJiakuan, "011D:0020");
        set(R.id.kvTimeDelay, "9");
        save(R.id.btnSave0x02, "0101:02000009");
        set(R.id.kvBarRangeMin, "1.1");
        save(R.id.btnSave0x03, "0101:030000230078006E");
        // The radar keeps each group-3 value as a four-byte big-endian int: 35, 120 and 110, with
        // the max of 1.2 read earlier kept.
        assertArrayEquals(new byte[]{0, 0, 0, 0x23, 0, 0, 0, 0x78, 0, 0, 0, 0x6E}, radar.groups.get(3));
    }

    @Test
    public void superParaWarningsAndCliFailures() throws Exception {
        // An answer with three numbers instead of four.
        radar.cli.put("setAntiSmashParas", "0 0 0");
        open(SuperParaActivity.class);
        SuperParaActivity s = (SuperParaActivity) a;
        assertTrue(idleUntil(() -> s.rodDirectionId != null && DialogHelper.progress == null));
        assertNull(s.writeCliArgs); // too short an answer: that save does nothing
        // The save still asks for confirmation, but no WriteCLI command goes out.
        click(R.id.btnSaveStr1);
        answer(R.string.save_current_para_setting, DialogInterface.BUTTON_POSITIVE);
        assertFalse(radar.received.stream().anyMatch(r -> r.startsWith("WriteCLI")));

        set(R.id.kvBarRangeMax, "1");
        set(R.id.kvBarRangeMin, "-1");
        click(R.id.btnSave0x03);
        answer(R.string.save_current_para_setting, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer(R.string.bar_compare_notice2, DialogInterface.BUTTON_POSITIVE));
        // -1 times 100 is -100, which is FF9C as a 16-bit two's-complement field.
        assertTrue(idleUntil(() -> sent("0101:030000230064FF9C")));
        assertEquals(-100, ByteUtils.toInt(radar.groups.get(3), 8, 4)); // the minimum reads back signed
        set(R.id.kvBarRangeMin, "0.5");
        click(R.id.btnSave0x03);
        answer(R.string.save_current_para_setting, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer(R.string.bar_compare_notice1, DialogInterface.BUTTON_NEGATIVE));

        // The radar stops answering, so the CLI write can only end by timing out.
        radar.silent = true;
        set(R.id.kvZhiganFangxiang, "右");
        click(R.id.btnSaveStr2);
        answer(R.string.save_current_para_setting, DialogInterface.BUTTON_POSITIVE);
        // Moves the main looper's clock six seconds on without real waiting, long enough for the
        // TIMEOUT toast to appear.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertTrue(toastIs(R.string.para_save_failed, BleSender.TIMEOUT));
        // A failed CLI write also leaves debug mode off.
        assertFalse(DebugActivity.debugActive);
    }
}
