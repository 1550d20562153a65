/*
 * Drives AlarmActivity's report against RadarStandIn and a VendorServer that stores what it
 * receives under a temporary data folder. setUp links a fresh radar, puts its SN in
 * RadarStateFragment's static view, and fixes MainActivity.lastAddress, from which the report's
 * coordinates and location are expected. Media are added through pick(), which taps the grid's add
 * tile, chooses in the camera dialog and answers the started picker with paths. uploadRadarLog
 * fetches and posts the radar log, and sureAlarm uploads the media and then posts the report.
 * Results are checked in the server's files and request log rather than on screen.
 */
package com.zalritra.radar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalritra.radar.R;
import com.zalritra.radar.fragment.RadarStateFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ble.BleSender;
import dialog.DialogHelper;
import me.bzcoder.mediapicker.camera.CameraDialogFragment;
import me.bzcoder.mediapicker.picker.MediaPickerActivity;
import me.bzcoder.mediapicker.picker.PickerConfig;
import standin.RadarStandIn;
import standin.StandIns;
import standin.VendorServer;

/** The alarm report against the stand-in radar and vendor server. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    VendorServer server;
    RadarStandIn radar;
    AlarmActivity a;

    /** A fresh stand-in radar linked over BLE as the connect screen does; its SN shown. */
    static RadarStandIn linkRadar() {
        // Resets the radar and BleSender together so no reply or queue from an earlier test leaks
        // in.
        RadarStandIn radar = RadarStandIn.reset();
        BleSender.reset();
        StandIns.link(radar);
        // The report's radarSn is expected to match radar.sn, which is placed in this static view.
        RadarStateFragment.snView = new TextView(RuntimeEnvironment.getApplication());
        RadarStateFragment.snView.setText(radar.sn);
        return radar;
    }

    @Before
    public void setUp() throws Exception {
        server = StandIns.vendor(tmp.newFolder("data"));
        radar = linkRadar();
        // A fixed address: its admin area and locality begin the report's location, and its
        // latitude and longitude form latlng.
        Address here = new Address(Locale.CHINA);
        here.setAdminArea("浙江省");
        here.setLocality("杭州市");
        here.setLatitude(30.25);
        here.setLongitude(120.17);
        MainActivity.lastAddress = here;
        DialogHelper.dialog = null;
        // The screen is built last, after the link, the SN view and the address are all in place.
        a = Robolectric.buildActivity(AlarmActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // Static BLE state is cleared so the next test links from scratch.
        BleSender.connection = null;
        BleSender.reset();
    }

    String file(String name, byte[] content) throws Exception {
        // TemporaryFolder.newFile fails if the name was already used in this test, so each call
        // needs a new name.
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content);
        return f.getPath();
    }

    String picture(String name) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A decodable 320 by 240 PNG rather than arbitrary bytes.
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    /** Clicks the grid's add tile, chooses in the picker dialog, and returns paths as the picker does. */
    PickerConfig pick(android.widget.GridView grid, int choice, String extra, String... paths) {
        // The add tile is the adapter's last item; clicking its image opens the camera dialog
        // fragment.
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.iv_media).performClick();
        StandIns.idle();
        CameraDialogFragment d = (CameraDialogFragment) a.getSupportFragmentManager().findFragmentByTag("cameraDialogFragment");
        // The option chosen decides which activity is started for a result.
        d.choose(choice);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        // The started intent is answered with RESULT_OK and the paths under the given extra key.
        Intent result = new Intent().putStringArrayListExtra(extra, new ArrayList<>(Arrays.asList(paths)));
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, result);
        StandIns.idle();
        // Returns the picker config sent with the request, so a test can check the limits the
        // screen set.
        return (PickerConfig) started.getSerializableExtra(MediaPickerActivity.EXTRA_CONFIG);
    }

    boolean toastIs(int res) {
        return a.getString(res).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportWithPicturesVideoAndRadarLog() throws Exception {
        // Two PNGs come back under extra_result_selection_path.
        pick(a.picGridView, 2, "extra_result_selection_path", picture("p1.png"), picture("p2.png"));
        // the one video slot is counted against the videos, not the two pictures
        assertEquals(1, pick(a.videoGridView, 1, "CAMERA_PATH", file("v.mp4", new byte[2048])).maxSelectCount);
        assertEquals(2, a.countSelected(a.picItems));
        assertEquals(1, a.countSelected(a.videoItems));
        // excepTime is filled in directly, and the report must carry it unchanged.
        a.excepTime.setText("2024-05-01 10:00:00");
        a.sceneDesc.setText("抬杆砸车");

        // Fetches the radar's log and posts it; the server writes radar/log_011A.txt with one line
        // per entry.
        a.uploadRadarLog(null);
        File log = new File(server.dataDir, "radar/log_011A.txt");
        // Waits until the server's file has a line for every entry the radar holds.
        assertTrue(StandIns.idleUntil(() -> StandIns.lines(log).size() == radar.logEntries.size()));
        assertTrue(radar.received.contains("011A:03E8"));
        assertEquals(radar.logEntries.size(), Files.readAllLines(log.toPath()).size());

        a.sureAlarm(null);
        // The screen finishes only after the report is stored.
        assertTrue(StandIns.idleUntil(() -> a.isFinishing()));
        // Three uploads, two pictures and one video, each stored as its own file.
        assertEquals(3, new File(server.dataDir, "upload").list().length);
        JSONObject report = JSON.parseObject(Files.readAllLines(new File(server.dataDir, "alarm/alarms.txt").toPath(),
                StandardCharsets.UTF_8).get(0));
        // Upload ids run 1 and 2 for the pictures and then 3 for the video.
        assertEquals("1,2", report.getString("pictureIds"));
        assertEquals("3", report.getString("videoIds"));
        assertEquals(radar.sn, report.getString("radarSn"));
        assertEquals("2024-05-01 10:00:00", report.getString("excepTime"));
        assertEquals("30.25,120.17", report.getString("latlng"));
        assertTrue(report.getString("location").startsWith("浙江省杭州市"));
    }

    @Test
    public void refusalsInOrder() throws Exception {
        // Refusals come in a fixed order: link, picture, time, radar log; fixing one leads to the
        // next.
        BleSender.connection = null;
        a.sureAlarm(null);
        assertTrue(toastIs(R.string.please_connect_device));
        radar = linkRadar();
        a.sureAlarm(null);
        assertTrue(toastIs(R.string.please_select_picture));
        // A picture is added by calling onActivityResult directly with mediaType 1, without going
        // through the picker.
        a.mediaType = 1;
        a.onActivityResult(23, Activity.RESULT_OK, new Intent().putStringArrayListExtra("extra_result_selection_path",
                new ArrayList<>(Arrays.asList(picture("p.png")))));
        a.sureAlarm(null);
        assertTrue(toastIs(R.string.please_excep_time));
        a.excepTime.setText("2024-05-01 10:00:00");
        a.sureAlarm(null);
        assertTrue(toastIs(R.string.upload_radar_log_please));
        // None of the refusals reached the report endpoint.
        assertFalse(server.requests.contains("POST /alarm/upload"));

        // a picture that does not upload: a notice, and no report with a missing id
        a.radarLogReady = true;
        // Deleting the picked file makes its upload fail.
        new File(a.picItems.get(0).path).delete();
        a.sureAlarm(null);
        assertTrue(StandIns.idleUntil(() -> DialogHelper.dialog != null && DialogHelper.dialog.isShowing()));
        assertFalse(server.requests.contains("POST /alarm/upload"));
        DialogHelper.dialog.dismiss();

        // the server gone: the report fails with a notice and the screen stays
        server.stop();
        // With the server stopped, the report fails with a dialog and the screen stays open.
        a.sureAlarm(null);
        assertTrue(StandIns.idleUntil(() -> DialogHelper.dialog != null && DialogHelper.dialog.isShowing()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void logOfAnotherLengthOrErrorRefused_backAsksFirst() throws Exception {
        // A 10-byte answer to 011A is not the length the screen expects, so it shows the
        // length-error toast.
        radar.on("011A", r -> r.ok(new byte[10]));
        a.uploadRadarLog(null);
        assertTrue(StandIns.idleUntil(() -> toastIs(R.string.get_log_error_len_error)));
        // A BAD_DATA reply brings up an error dialog, and nothing is posted to the log endpoint.
        radar.on("011A", r -> r.reply(RadarStandIn.BAD_DATA, new byte[0]));
        a.uploadRadarLog(null);
        assertTrue(StandIns.idleUntil(() -> DialogHelper.dialog != null && DialogHelper.dialog.isShowing()));
        assertFalse(server.requests.contains("POST /radar/uploadLog"));
        DialogHelper.dialog.dismiss();

        // Back does not close the screen at once but asks first; confirming with the positive
        // button finishes it.
        a.onBackPressed();
        StandIns.idle();
        assertFalse(a.isFinishing());
        DialogHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
        assertTrue(a.isFinishing());
    }
}
