/*
 * Exercises the false-alarm tab, hosted next to ParaFragment, against a linked RadarStandIn. The
 * first test covers showing and stopping the live points, removing them and undoing the removal,
 * drawing the detection area, and study with its restart fallback. Each step clicks a button in
 * the fragment's view, often confirms a dialog, then polls with until until the radar's received
 * requests, its stored points or the chart reflect it. The second test covers the error paths: no
 * points, a busy status and a failed restart.
 */
package com.zalritra.radar.fragment;

import static com.zalritra.radar.fragment.Host.confirm;
import static com.zalritra.radar.fragment.Host.toastIs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.until;

import android.content.DialogInterface;

import com.zalritra.radar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.DialogHelper;
import standin.RadarStandIn;
import standin.StandIns;

/** The false-alarm tab against the stand-in radar. */
@RunWith(RobolectricTestRunner.class)
public class FalseAlarmFragmentTest {
    final ParaFragment para = new ParaFragment();
    final FalseAlarmFragment f = new FalseAlarmFragment();

    /**
     * Clicks a view of the fragment and runs pending work so the click's effects can be checked.
     */
    void click(int id) {
        f.getView().findViewById(id).performClick();
        StandIns.idle();
    }

    /**
     * True only while a dialog is showing whose message is exactly the given string resource.
     */
    static boolean dialogSays(int res) {
        return DialogHelper.dialog != null && DialogHelper.dialog.isShowing()
                && Host.activity.getString(res).equals(String.valueOf(shadowOf(DialogHelper.dialog).getMessage()));
    }

    /**
     * Counts exact matches only, so the same command with a different payload isn't counted.
     */
    static long sent(RadarStandIn radar, String request) {
        return radar.received.stream().filter(request::equals).count();
    }

    @Test
    public void showStopRemoveCancelAreaStudyRestart() throws Exception {
        RadarStandIn radar = Host.start(para, f);
        Host.link(radar);
        click(R.id.showFalseAlarm);
        confirm();
        assertTrue(until(() -> f.alarmRecords.size() >= 2));
        assertEquals("0102:02", radar.received.get(0)); // removed points first, then the live ones
        assertFalse(f.showButton.isEnabled());
        assertTrue(f.radarAnimation.isRunning());
        click(R.id.stopShow);
        assertTrue(until(() -> f.showButton.isEnabled() && !f.radarAnimation.isRunning()));

        click(R.id.rmFalseAlarm);
        confirm();
        // "0102:02" was sent once by the show above, so two means the removal sent it again; the
        // chart then holds the radar's three removed points.
        assertTrue(until(() -> toastIs(R.string.show_rm) && sent(radar, "0102:02") == 2 && f.chartView.points.size() == 3));
        assertEquals(3, radar.removedPoints.size());
        assertArrayEquals(new float[]{0.5f, 3f}, f.chartView.points.get(0), 0.001f); // x mirrored, cm to m

        int records = f.alarmRecords.size();
        click(R.id.cancleRm);
        // Cancelling the removal clears the radar's removed points and starts showing again, so
        // new records arrive and the show button stays disabled until stopped.
        assertTrue(until(() -> f.alarmRecords.size() > records && radar.removedPoints.isEmpty()));
        assertFalse(f.showButton.isEnabled());
        click(R.id.stopShow);
        assertTrue(until(() -> f.showButton.isEnabled()));

        ParaFragment.leftDistanceView.setValue("1.5");
        ParaFragment.verticalDistanceView.setValue("5");
        ParaFragment.rightDistanceView.setValue("2.0");
        ParaFragment.noCheckDistanceView.setValue("0.5");
        byte[] area = radar.groups.get(3);
        System.arraycopy(new byte[]{0, 0, 0, (byte) 200, -1, -1, -1, (byte) 0x9C}, 0, area, 4, 8); // max 2.00 m, min -1.00 m
        click(R.id.show_area);
        // The area edges come from the left and right distances with the right side mirrored: 1.5
        // stays 1.5 and 2.0 becomes -2.0.
        assertEquals(1.5f, f.chartView.startX, 0.001f);
        assertEquals(-2.0f, f.chartView.endX, 0.001f);
        // The highlight is the radar's range mirrored the same way: max 2.00 m becomes -2.0 and
        // min -1.00 m becomes 1.0.
        assertTrue(until(() -> f.chartView.highlightStartX == 1.0f && f.chartView.highlightEndX == -2.0f));
        // A second click hides the area and resets the chart's start to 0.
        click(R.id.show_area);
        assertFalse(f.areaShown);
        assertEquals(0f, f.chartView.startX, 0f);

        // Without ParaFragment.paraSet, study only asks the user to set parameters and sends no
        // "0105" request.
        click(R.id.study);
        assertTrue(toastIs(R.string.please_set_para));
        assertEquals(0, radar.received.stream().filter(r -> r.startsWith("0105")).count());
        ParaFragment.paraSet = true;
        radar.studyMillis = 50;
        click(R.id.study);
        assertTrue(until(() -> toastIs(R.string.study_complete_please_restart)));

        // A study far longer than the wait leaves the progress dialog open; the count of 2
        // includes the request from the short study above.
        radar.studyMillis = 60_000;
        click(R.id.study);
        assertTrue(until(() -> sent(radar, "0105:04") == 2));
        DialogHelper.progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // give up: restart
        assertTrue(until(() -> toastIs(R.string.restart_complete)));
        assertTrue(radar.received.contains("0005:"));
    }

    @Test
    public void noPointsAndRadarBusy() throws Exception {
        RadarStandIn radar = Host.start(para, f);
        Host.link(radar);
        radar.falseAlarmPoints.clear();
        click(R.id.showFalseAlarm);
        confirm();
        assertTrue(until(() -> dialogSays(R.string.no_false_alarm))); // the live request timed out (-6)
        // The show button stays disabled until the error dialog is confirmed.
        assertFalse(f.showButton.isEnabled());
        confirm();
        assertTrue(f.showButton.isEnabled());

        // A status of 10 from the radar makes the removal end with false_alarm_errror1.
        radar.falseAlarmStatus = 10;
        click(R.id.rmFalseAlarm);
        confirm();
        assertTrue(until(() -> dialogSays(R.string.false_alarm_errror1)));
        ParaFragment.paraSet = true;
        radar.studyMillis = 60_000;
        // Answering the restart command with BAD_DATA makes giving up on the study end in
        // restart_fail.
        radar.on("0005", r -> r.reply(RadarStandIn.BAD_DATA, new byte[0]));
        click(R.id.study);
        assertTrue(until(() -> sent(radar, "0105:04") == 1));
        DialogHelper.progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(until(() -> dialogSays(R.string.restart_fail)));
    }
}
