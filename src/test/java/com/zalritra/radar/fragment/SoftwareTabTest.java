/*
 * Exercises the firmware tab from choosing a file to sending it: a .bin named like a release is
 * written to the app's soft folder, then picked through the folder dialog and its list row. The
 * file is then sent to the linked radar while a progress dialog is up. The update button checks in
 * order: no file gives one toast, no link another, and only with a linked radar does the confirm
 * dialog appear. updateDelay is a static that paces the transfer so the progress dialog and cancel
 * can be observed, and each test sets it before an update.
 */
package com.zalritra.radar.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.View;

import com.zalritra.radar.MyApplication;
import com.zalritra.radar.R;
import com.zalritra.radar.activity.AppParaSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import dialog.DialogHelper;
import standin.RadarStandIn;
import standin.StandIns;
import util.AppState;

/** The software tab lists, selects, deletes and sends firmware files to the stand-in radar. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareTabTest {
    /**
     * Used both as the file stem and as the first line of the image; after the update the reported
     * software version equals it.
     */
    static final String NEW_SOFT = "ITS_BX200_011_1.3.6_240101_RC";
    SoftwareManagerFragment tab;
    RadarStandIn radar;
    File bin;

    @Before
    public void start() throws Exception {
        // Update state, version and pacing are statics that outlast a test, so they are reset
        // before the fragments are hosted.
        AppState.getInstance().isUpdating = false;
        ParaFragment.softwareVersion = "";
        AppParaSettingActivity.updateDelay = 0;
        tab = new SoftwareManagerFragment();
        // RadarStateFragment is hosted too because the finished update writes the new version into
        // its softwareVerView.
        radar = Host.start(new RadarStateFragment(), tab);
        // Empties the soft folder so only the files written below get listed.
        for (File old : new File(MyApplication.softDir).listFiles()) old.delete();
        bin = new File(MyApplication.softDir, NEW_SOFT + ".bin");
        // 1000 bytes of 7 with the name and a newline in ASCII at the start; the radar must end up
        // holding this exact image.
        byte[] image = new byte[1000];
        Arrays.fill(image, (byte) 7);
        byte[] head = (NEW_SOFT + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, image, 0, head.length);
        Files.write(bin.toPath(), image);
        // A file without the .bin suffix that the listing leaves out, which is why one entry is
        // expected.
        Files.write(new File(MyApplication.softDir, "notes.txt").toPath(), new byte[1]);
    }

    /** Chooses the app's download folder and the first file in it. */
    void listAndSelect() {
        tab.selectButton.performClick();
        StandIns.idle();
        shadowOf(DialogHelper.dialog).clickOnItem(2);
        StandIns.idle();
        assertEquals(1, tab.files.size());
        assertEquals(NEW_SOFT + ".bin", tab.files.get(0).fileName);
        View row = tab.adapter.getView(0, null, tab.softwareListView);
        // The row's select button makes that file current and puts its name on selectButton.
        row.findViewById(R.id.btnSelectFile).performClick();
        assertEquals(NEW_SOFT + ".bin", tab.selectButton.getText().toString());
    }

    void update() {
        tab.getView().findViewById(R.id.updateSoftware).performClick();
        StandIns.idle();
    }

    @Test
    public void listSelectUpdateAndDelete() throws Exception {
        // Nothing is selected yet, so the first check fails.
        update();
        assertTrue(Host.toastIs(R.string.please_select_software));
        listAndSelect();
        update();
        assertTrue(Host.toastIs(R.string.please_connect_device));

        Host.link(radar);
        AppParaSettingActivity.updateDelay = 100; // keeps the progress up while the test looks
        update();
        Host.confirm();
        // The progress dialog is polled while the transfer runs, before the end of the update
        // clears it.
        assertTrue(StandIns.until(() -> DialogHelper.progress != null && DialogHelper.progress.isShowing()));
        assertTrue(StandIns.until(() -> NEW_SOFT.equals(ParaFragment.softwareVersion)));
        // The radar holds the whole file, byte for byte.
        assertArrayEquals(Files.readAllBytes(bin.toPath()), radar.firmware);
        assertEquals(NEW_SOFT, RadarStateFragment.softwareVerView.getText().toString());
        // A finished update clears the selection, the updating flag and the progress dialog.
        assertEquals(tab.getString(R.string.select_file), tab.selectButton.getText().toString());
        assertFalse(AppState.getInstance().isUpdating);
        assertNull(DialogHelper.progress);

        // The file is still on disk, so it can be chosen again for the delete.
        listAndSelect();
        boolean[] told = {false};  // the list view hears of the now empty list
        tab.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        // Deleting the only file must remove it from disk and also notify the adapter's observers.
        tab.adapter.getView(0, null, tab.softwareListView).findViewById(R.id.btnDeleteFile).performClick();
        Host.confirm();
        assertFalse(bin.exists());
        assertTrue(Host.toastIs(R.string.delete_sucess));
        assertTrue(told[0]);
    }

    @Test
    public void cancelDuringUpdateAndRefusedPacket() throws Exception {
        // A slower pace leaves time to cancel partway through the transfer.
        AppParaSettingActivity.updateDelay = 200;
        Host.link(radar);
        listAndSelect();
        update();
        Host.confirm();
        // Waits until an 00F1 packet with a payload starting 0001 has reached the radar, so the
        // transfer is under way.
        assertTrue(StandIns.until(() -> radar.received.stream().anyMatch(r -> r.startsWith("00F1:0001"))));
        // Negative on the progress dialog cancels; the app then sends 00F9 with no payload and
        // clears the dialog, and no firmware is stored.
        DialogHelper.progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(StandIns.until(() -> radar.received.contains("00F9:") && DialogHelper.progress == null));
        assertNull(radar.firmware);

        // a packet the radar refuses ends the update with its code
        AppParaSettingActivity.updateDelay = 0;
        // From now on every 00F1 packet gets BAD_DATA back.
        radar.on("00F1", r -> r.reply(RadarStandIn.BAD_DATA, new byte[0]));
        listAndSelect();
        update();
        Host.confirm();
        // The expected toast is update_fail_code formatted with the radar's code.
        String failed = tab.getString(R.string.update_fail_code, RadarStandIn.BAD_DATA);
        assertTrue(StandIns.until(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(AppState.getInstance().isUpdating);
    }
}
