/*
 * Drives the radar log, trigger parameter, app parameter, false-alarm display and test screens
 * against a RadarStandIn linked through StandIns. Each activity opened with open() is kept in
 * opened and destroyed in unlink(), which also stops the radar's streams. unlink() puts back the
 * static AppSettings switches and AppParaSettingActivity.updateDelay that the app-parameter test
 * changes. Tests type into views, click, run the main looper with idle(), then read the commands
 * in radar.received, the views' text and the latest toast. Timeouts are reached by moving the
 * looper clock forward by BleSender.DEFAULT_TIMEOUT.
 */
package com.zalritra.radar.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.idle;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zalritra.radar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ble.BleSender;
import protocol.ByteUtils;
import settings.AppSettings;
import standin.RadarStandIn;
import standin.RemoteDebugStandIn;
import standin.StandIns;
import standin.VendorServer;

/** The radar log, trigger and app parameter, false-alarm display and test screens against the stand-in radar, linked through the Bluetooth library's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RadarScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    RadarStandIn radar;
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void linkRadar() {
        // Both verification switches start on; the app-parameter test turns them off and unlink()
        // turns them back on.
        AppSettings.verifyEnabled = true;
        AppSettings.verifyEnabled2 = true;
        BleSender.reset();
        radar = RadarStandIn.reset();
        // A short stream interval; the false-alarm test raises it to 60 000 so that only one frame
        // arrives.
        radar.streamMillis = 50;
        StandIns.link(radar);
    }

    @After
    public void unlink() {
        for (ActivityController<?> c : opened) {
            // Destroys every opened screen before idle() lets their cleanup run, then stops the
            // radar's streams.
            c.pause().stop().destroy();
        }
        idle();
        radar.stopStreams();
        BleSender.reset();
        BleSender.connection = null;
        AppSettings.verifyEnabled = true;
        AppSettings.verifyEnabled2 = true;
        // Put back to 10 because the app-parameter test stores 25 in this static.
        AppParaSettingActivity.updateDelay = 10;
    }

    <T extends Activity> T open(Class<T> type) {
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        opened.add(c);
        // Runs the looper once more, so reads started on create have their answers when open()
        // returns.
        idle();
        return c.get();
    }

    static void click(Activity a, int id) {
        // Fails when the view has no click listener, since performClick returns false then.
        assertTrue(a.findViewById(id).performClick());
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The FFFF payloads the radar got, in order. */
    List<String> loopPackets(int hexLength) {
        List<String> out = new ArrayList<>();
        // Locked while copying, since the test page's loop can add to the list while it is read.
        synchronized (radar.received) {
            for (String r : radar.received) {
                // Keeps only FFFF lines whose hex part is exactly hexLength long, for example 12
                // for a six-byte loop packet, and strips the five-character "FFFF:" prefix.
                if (r.startsWith("FFFF:") && r.length() == 5 + hexLength) {
                    out.add(r.substring(5));
                }
            }
        }
        return out;
    }

    // ---- radar log ----

    @Test
    public void radarLogByCountByTimeShareAndClear() throws Exception {
        RadarLogActivity a = open(RadarLogActivity.class);
        type(a, R.id.etQueryCount, "5");
        click(a, R.id.queryLog);
        // A count query of 5 goes out as 0104 with 0005.
        assertEquals("0104:0005", radar.received.get(0));
        assertEquals(5, a.list.size());
        // the newest five of twelve: entry 7 first, code 7, target {-10, 150} cm, speed 37, energy 1350
        assertEquals("2024-05-02 19:19:49 " + a.getString(R.string.ruanchongqi) + " X:-0.1m Y:1.5m V:0.37m/s E:1350", a.list.get(0));
        assertEquals("5", text(a, R.id.tvCount));

        // With targets shown, the count query uses 011A instead.
        a.showTarget.setChecked(true);
        type(a, R.id.etQueryCount, "3");
        click(a, R.id.queryLog);
        assertEquals("011A:0003", radar.received.get(1));
        assertEquals(3, a.list.size());
        assertEquals("3", text(a, R.id.tvCount));

        click(a, R.id.shareLog);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is every line followed by a newline, the last one included.
        assertEquals(a.list.get(0) + "\n" + a.list.get(1) + "\n" + a.list.get(2) + "\n", send.getStringExtra(Intent.EXTRA_TEXT));
        click(a, R.id.clearLog);
        assertEquals("0", text(a, R.id.tvCount));
        click(a, R.id.shareLog);
        assertEquals(a.getString(R.string.no_log), toast());

        // by time: switch, refuse without dates, then pick 2024-05-01 00:00 .. 23:59 (entries 0-5)
        click(a, R.id.changeQueryType);
        assertEquals("time", a.queryTypeButton.getTag());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_query_type_time).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_query_type_num).getVisibility());
        click(a, R.id.queryLog);
        assertEquals("请选择时间", toast());
        pick(a, R.id.startTime, 0, 0);
        pick(a, R.id.endTime, 23, 59);
        assertEquals("2024-05-01 23:59:00", text(a, R.id.endTime));
        a.showTarget.setChecked(false);
        click(a, R.id.queryLog);
        // Both times go as year, month, day, hour, minute, second: 07E8 05 01 00 00 00 is
        // 2024-05-01 00:00:00, and 07E8 05 01 17 3B 00 is 23:59:00.
        assertEquals("0110:07E8050100000007E80501173B00", radar.received.get(2));
        assertEquals(6, a.list.size());
        assertTrue(a.list.get(0).startsWith("2024-05-01 08:00:00 " + a.getString(R.string.jianggan)));

        click(a, R.id.changeQueryType);
        assertEquals("num", a.queryTypeButton.getTag());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_query_type_num).getVisibility());
    }

    /** Taps the date field and sets 2024-05-01 then hour:minute in the two pickers. */
    static void pick(Activity a, int field, int hour, int minute) {
        click(a, field);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May.
        date.updateDate(2024, 4, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the date opens the time picker, which is now the latest dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void radarLogRefusesAnEmptyCountAndZero() {
        RadarLogActivity a = open(RadarLogActivity.class);
        type(a, R.id.etQueryCount, "");
        // Both an empty count and 0 are refused with a toast before anything is sent.
        click(a, R.id.queryLog);
        assertEquals(a.getString(R.string.please_input_query_num), toast());
        type(a, R.id.etQueryCount, "0");
        click(a, R.id.queryLog);
        assertEquals(a.getString(R.string.query_num_not_support), toast());
        assertTrue(radar.received.isEmpty());
    }

    // ---- trigger parameters ----

    @Test
    public void triggerParametersShownAndSaved() {
        ChufaParaSettingActivity a = open(ChufaParaSettingActivity.class);
        // The screen reads the trigger parameters with 0204 as soon as it opens.
        assertEquals("0204:", radar.received.get(0));
        assertEquals("3", a.mubiaoXWidthView.getValue());
        assertEquals("4", a.mubiaoYWidthView.getValue());
        assertEquals("8", a.mubiaoWidthSumView.getValue());
        assertEquals("100", a.snrSumView.getValue());
        assertEquals("0", a.reserved4View.getValue());

        // X 3, Y 4: a sum of 4 is not above both widths
        a.mubiaoWidthSumView.setValue("4");
        click(a, R.id.btnSave);
        assertEquals("展宽和值过低", toast());
        // Still only the first read: the refused save sent nothing.
        assertEquals(1, radar.received.size());

        a.mubiaoWidthSumView.setValue("9");
        a.reserved1View.setValue("7");
        click(a, R.id.btnSave);
        // Eight 16-bit fields, 3, 4, 9, 100 and 7 followed by three zeros, which the radar stores
        // as triggerParams.
        assertEquals("0202:00030004000900640007000000000000", radar.received.get(1));
        assertArrayEquals(new int[]{3, 4, 9, 100, 7, 0, 0, 0}, radar.triggerParams);
        assertEquals(a.getString(R.string.para_save_success), toast());
    }

    // ---- app parameters ----

    @Test
    public void appParametersShowTheBleVersionAndStoreTheSwitches() {
        AppParaSettingActivity a = open(AppParaSettingActivity.class);
        // 0009 reads the Bluetooth firmware version that tvBleVer shows.
        assertEquals("0009:", radar.received.get(0));
        assertEquals("蓝牙固件版本：" + radar.bleVersion, text(a, R.id.tvBleVer));
        assertEquals(a.getString(R.string.open), a.verifyOpenClose.getValue());

        a.verifyOpenClose.setValue(a.getString(R.string.close));
        a.verifyOpenClose2.setValue(a.getString(R.string.close));
        a.updateDelayView.setValue("25");
        click(a, R.id.btnSave);
        assertFalse(AppSettings.verifyEnabled);
        assertFalse(AppSettings.verifyEnabled2);
        assertEquals(25, AppParaSettingActivity.updateDelay);
        a.updateDelayView.setValue("x");  // not a number: nothing saved, no crash
        a.verifyOpenClose.setValue(a.getString(R.string.open));
        click(a, R.id.btnSave);
        // The failed parse rejects the whole save, so the open switch set with it is not stored
        // either.
        assertEquals(a.getString(R.string.save_para_exception), toast());
        assertFalse(AppSettings.verifyEnabled);

        // BleSender follows: the next frame goes without its checksum, a reply with a bad one is taken
        radar.silent = true;
        final int[] code = {99};
        BleSender.send("0009", null, (cmd, c, n, d) -> code[0] = c);
        byte[] bad = RadarStandIn.frame("0009", 0, "B".getBytes());
        // Bumping the last byte breaks the reply's checksum.
        bad[bad.length - 1]++;
        BleSender.dispatch(2, ByteUtils.toHexString(bad));
        idle();
        // The callback got code 0 although the checksum was wrong, because verification is off.
        assertEquals(0, code[0]);
        String sent = null;
        // Keeps the msg of the last type-0 broadcast, the hex of the frame that was sent.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getIntExtra("type", -1) == 0) {
                sent = i.getStringExtra("msg");
            }
        }
        // That frame equals buildFrame with false as its third argument.
        assertEquals(ByteUtils.toHexString(BleSender.buildFrame("0009", null, false)), sent);
    }

    // ---- new false-alarm display ----

    @Test
    public void falseAlarmDisplayStreamsBlocksBackAndStops() {
        radar.streamMillis = 60_000; // only the stream's first frame comes while we look
        NewFalseAlarmActivity a = open(NewFalseAlarmActivity.class);
        click(a, R.id.showFalseAlarm);
        // Start goes out as 0103 with 16, and the Start button stays disabled while the display
        // runs.
        assertEquals("0103:16", radar.received.get(0));
        assertFalse(a.start.isEnabled());
        // the first frame: point {-50, 300} cm, speed 21, energy 5010, bits 05 03 01, index 1
        assertEquals("-0.5 m", text(a, R.id.distance_x));
        assertEquals("3 m", text(a, R.id.distance_y));
        assertEquals("0.21 m/s", text(a, R.id.speed));
        assertEquals("5010", text(a, R.id.energy_value));
        // Each bit byte is shown as eight binary digits: 05 as 00000101 and 03 as 00000011.
        assertEquals("00000101", text(a, R.id.chufatianjian));
        assertEquals("00000011", text(a, R.id.manzuquyu));
        assertEquals("00000001", text(a, R.id.manzumenxian));
        assertEquals("1", text(a, R.id.zuiqiangdian));
        assertArrayEquals(new float[]{-0.5f, 3f}, a.chartView.currentPoint, 0.001f);

        // While running, Back only shows a toast and keeps the screen open.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.stopShow_please), toast());

        click(a, R.id.stopShow);
        // Stop sends 0103 with 00 and enables Start again, after which Back finishes the screen.
        assertEquals("0103:00", radar.received.get(1));
        assertTrue(a.start.isEnabled());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void silentRadarTimesOutOnTheScreens() {
        radar.silent = true;
        ChufaParaSettingActivity c = open(ChufaParaSettingActivity.class);
        // Moving the clock by the default timeout with no answer ends the read with a TIMEOUT
        // toast and leaves the fields empty.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(BleSender.DEFAULT_TIMEOUT));
        assertEquals(c.getString(R.string.para_load_failed, BleSender.TIMEOUT), toast());
        assertEquals("", c.mubiaoXWidthView.getValue());

        // a stream that stays silent ends the display: Start and Back work again
        radar.silent = false;
        // With no points the stream sends nothing, so the display times out.
        radar.falseAlarmPoints.clear();
        NewFalseAlarmActivity a = open(NewFalseAlarmActivity.class);
        click(a, R.id.showFalseAlarm);
        assertTrue(a.running);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(BleSender.DEFAULT_TIMEOUT));
        // The timeout stops the display, enables Start again and shows show_false_alarm_failed.
        assertFalse(a.running);
        assertTrue(a.start.isEnabled());
        assertEquals(a.getString(R.string.show_false_alarm_failed, BleSender.TIMEOUT), toast());
    }

    // ---- test page ----

    @Test
    public void testPageBigPacketLoopAndStop() throws Exception {
        TestActivity a = open(TestActivity.class);
        type(a, R.id.send_len, "30");
        click(a, R.id.btnSendBig);
        // A length of 30 gives one FFFF packet of 60 hex digits, that is 30 bytes.
        assertEquals(1, loopPackets(60).size());

        type(a, R.id.send_len, "5");
        type(a, R.id.time_delay, "10");
        click(a, R.id.btnTest);
        // Length 5 and delay 10 start a repeating loop; idleUntil waits until at least three
        // packets have arrived.
        assertTrue(StandIns.idleUntil(() -> loopPackets(12).size() >= 3));
        click(a, R.id.btnStop);
        // Real sleeps rather than looper time: the count is taken after the first, and it must not
        // grow during the second.
        Thread.sleep(50);
        int sent = loopPackets(12).size();
        Thread.sleep(100);
        assertEquals(sent, loopPackets(12).size());
        // 1 + 5 bytes, the first a counter from 0
        List<String> p = loopPackets(12);
        // The counter byte reads 00, 01 and 02 in the first three packets.
        assertEquals("00", p.get(0).substring(0, 2));
        assertEquals("01", p.get(1).substring(0, 2));
        assertEquals("02", p.get(2).substring(0, 2));

        // Without a connection the loop is refused with a toast.
        BleSender.connection = null;
        click(a, R.id.btnTest);
        assertEquals("请先连接设备", toast());
    }

    @Test
    public void testPageGprsDialerAndManual() {
        TestActivity a = open(TestActivity.class);
        click(a, R.id.btnGprs);
        assertEquals("GPRS开关：false", toast());
        click(a, R.id.btnSupport);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI must match this pattern, which allows either of two numbers.
        assertTrue(dial.getData().toString().matches("tel:1380000000[12]"));
        click(a, R.id.btnManual);
        Intent manual = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), manual.getComponent().getClassName());
        // The manual opens PdfViewActivity with the same file name the PDF share test uses.
        assertEquals("chanpin_shouce.pdf", manual.getStringExtra("fileName"));
    }

    @Test
    public void testPageRegistersWithTheRemoteDebugStandIn() throws Exception {
        // Stopped in finally, so a failed assert does not leave it running.
        RemoteDebugStandIn debug = new RemoteDebugStandIn().start(0);
        try {
            // Points the app at the RemoteDebugStandIn's host and port before the screen opens.
            StandIns.debugAt(debug.hostPort());
            TestActivity a = open(TestActivity.class);
            click(a, R.id.btnRegister);
            // Registering before the channel is open only shows a toast.
            assertEquals("通道已关闭", toast());
            click(a, R.id.btnRemote);
            // Connecting is done once socketOutput is set; a second connect is then refused.
            assertTrue(StandIns.idleUntil(() -> a.socketOutput != null));
            click(a, R.id.btnRemote);
            assertEquals("当前通道已连接，请不要重复连接", toast());

            click(a, R.id.btnRegister);
            // One frame of 13 bytes carrying "55555" reaches the service.
            assertTrue(debug.awaitFrames(1, 5000));
            assertEquals(13, debug.bytesReceived);
            assertEquals("55555", debug.registered.get(0));
            // the service's "OK" comes back as a frame
            String ok = a.getString(R.string.remote_register_answer, "OK");
            assertTrue(StandIns.idleUntil(() -> ok.equals(toast())));
        } finally {
            debug.stop();
        }
    }

    @Test
    public void testPageFirmwareVersionReachesTheServer() throws Exception {
        File data = tmp.newFolder("vendor");
        // A separate server in this test's own folder, stopped in finally.
        VendorServer server = StandIns.vendor(data);
        try {
            TestActivity a = open(TestActivity.class);
            click(a, R.id.btnUploadVersion);
            // The server stores uploaded packets as lines of radar/packets.txt under its folder.
            File packets = new File(data, "radar/packets.txt");
            assertTrue(StandIns.idleUntil(() -> !StandIns.lines(packets).isEmpty()));
            String line = new String(Files.readAllBytes(packets.toPath())).trim();
            // The stored line starts with the 0002 command and ends with the expected hex bytes.
            assertTrue(line, line.startsWith("0002 "));
            assertTrue(line, line.endsWith(" 4954535F41583230305F3031315F312E332E335F3231303432355F5243"));
        } finally {
            server.stop();
        }
    }
}
