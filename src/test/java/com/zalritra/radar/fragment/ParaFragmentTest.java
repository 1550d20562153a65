/*
 * Drives the parameter tab against a RadarStandIn: a read fills the rows from group 1, a save
 * writes the edited rows back into that group and sets paraSet, and uploadLocation sends the last
 * known address to the vendor server. Host.start resets the shared static state and hosts the
 * fragment. Host.link has to come before a read or save succeeds, which the second test shows by
 * clicking before linking. The rows are reached through ParaFragment's static views.
 */
package com.zalritra.radar.fragment;

import static com.zalritra.radar.fragment.Host.toastIs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.until;

import android.location.Address;
import android.widget.TextView;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.MainActivity;
import com.zalritra.radar.view.KeyValueTextView2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import dialog.DialogHelper;
import standin.RadarStandIn;
import standin.StandIns;
import standin.VendorServer;

/** Parameter group 1 read and saved, paraSet, the location upload. */
@RunWith(RobolectricTestRunner.class)
public class ParaFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new test instance per test method, so each test hosts its own fragment.
     */
    final ParaFragment f = new ParaFragment();

    void click(int id) {
        f.getView().findViewById(id).performClick();
    }

    @Test
    public void readSaveAndUploadTheLocation() throws Exception {
        VendorServer server = StandIns.vendor(tmp.newFolder());
        RadarStandIn radar = Host.start(f);
        Host.link(radar);
        byte[] g = radar.groups.get(1);
        // Distances are two-byte big-endian values in hundredths: bytes 0-1 give left 150 = 1.5,
        // bytes 2-3 give right 200, bytes 4-5 give vertical 0x01F4 = 500 = 5.0, bytes 6-7 give
        // no-check 50 = 0.5; byte 8 is sensitivity 6 and byte 9 is delay 3, and byte 20 is a
        // marker checked after the save.
        g[0] = 0; g[1] = (byte) 150; g[2] = 0; g[3] = (byte) 200; g[4] = 0x01; g[5] = (byte) 0xF4; g[6] = 0; g[7] = 50; g[8] = 6; g[9] = 3; g[20] = 77;
        click(R.id.btn_read_para);
        assertTrue(until(() -> toastIs(R.string.read_para_success)));
        assertEquals("1.5", ParaFragment.leftDistanceView.getOrgValue());
        assertEquals("5.0", ParaFragment.verticalDistanceView.getOrgValue());
        assertEquals("0.5", ParaFragment.noCheckDistanceView.getOrgValue());
        assertEquals("6", ParaFragment.sensitivityView.getValue());

        // Right 2.3 goes back as 230 in bytes 2-3 and delay 10 goes into byte 9, as the array
        // below checks.
        ParaFragment.rightDistanceView.showValue("2.3");
        ParaFragment.delayView.showValue("10");
        click(R.id.btn_save_para);
        // The save finishes after the radar's reply comes back, so the flag is polled rather than
        // read at once.
        assertTrue(until(() -> ParaFragment.paraSet));
        byte[] saved = radar.groups.get(1);
        assertArrayEquals(new byte[]{0, (byte) 150, 0, (byte) 230, 1, (byte) 0xF4, 0, 50, 6, 10}, Arrays.copyOf(saved, 10));
        assertEquals(77, saved[20]); // the rest of the group is kept
        // Once saved, the edited value also becomes the row's original value.
        assertEquals("2.3", ParaFragment.rightDistanceView.getOrgValue());
        // Host.start set MainActivity.lastAddress to null, and the save records that as a missing
        // location.
        assertTrue(ParaFragment.locationMissing); // no address yet

        // RadarStateFragment is not hosted in this test, so its serial view is built here; the
        // uploaded line starts with the serial it shows.
        RadarStateFragment.snView = new TextView(Host.activity);
        RadarStateFragment.snView.setText(radar.sn);
        Address here = new Address(Locale.CHINA);
        here.setAdminArea("Zhejiang");
        here.setLocality("Hangzhou");
        here.setLatitude(30.25);
        here.setLongitude(120.16);
        MainActivity.lastAddress = here;
        ParaFragment.uploadLocation();
        // The vendor server appends each upload as a line in this file under its data folder; the
        // test polls until a line appears.
        File log = new File(server.dataDir, "radar/locations.txt");
        assertTrue(until(() -> !StandIns.lines(log).isEmpty()));
        // The line holds serial, admin area, locality, latitude and longitude, separated by single
        // spaces.
        assertEquals(radar.sn + " Zhejiang Hangzhou 30.25 120.16", Files.readAllLines(log.toPath()).get(0));
        // A successful upload clears the flag again.
        assertFalse(ParaFragment.locationMissing);
        server.stop();
    }

    @Test
    public void refusedOrBadSavesLeaveParaSetOff() throws Exception {
        RadarStandIn radar = Host.start(f);
        // Not linked yet, so the read is refused at once with a toast and no polling is needed.
        click(R.id.btn_read_para);
        assertTrue(toastIs(R.string.please_connect_device));
        Host.link(radar);
        click(R.id.btn_save_para); // empty rows
        assertTrue(toastIs(R.string.para_invalid));
        // From here the radar answers every 0101 request with BAD_DATA and an empty payload, and
        // the save below is expected to meet that reply.
        radar.on("0101", r -> r.reply(RadarStandIn.BAD_DATA, new byte[0]));
        // Every row gets a value so the save passes the local check that refused the empty rows
        // and reaches the radar.
        for (KeyValueTextView2 row : new KeyValueTextView2[]{ParaFragment.leftDistanceView, ParaFragment.rightDistanceView,
                ParaFragment.verticalDistanceView, ParaFragment.noCheckDistanceView, ParaFragment.sensitivityView, ParaFragment.delayView}) {
            row.showValue("1");
        }
        click(R.id.btn_save_para);
        // The refusal shows as a DialogHelper dialog whose message is para_set_fail, not as a
        // toast.
        assertTrue(until(() -> DialogHelper.dialog != null
                && f.getString(R.string.para_set_fail).equals(shadowOf(DialogHelper.dialog).getMessage().toString())));
        assertFalse(ParaFragment.paraSet);
    }
}
