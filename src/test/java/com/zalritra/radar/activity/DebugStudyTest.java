/*
 * Covers two screens against RadarStandIn over the BleSender link: DebugActivity's terminal, which
 * sends text or hex and logs replies, and BackgroundLearnActivity's study, data fetch and
 * comparison. start() resets the static state these screens read (the verify flags, the BLE
 * connection, ParaFragment.paraSet, DialogHelper.dialog) and sets a short studyMillis on the
 * radar. stop() destroys whichever Activity open() built last and stops the radar's streams. Tests
 * link the radar only where they need it, and wait for results with StandIns' idleUntil or until,
 * because replies arrive through queued work.
 */
package com.zalritra.radar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.findList;
import static standin.StandIns.idle;
import static standin.StandIns.idleUntil;
import static standin.StandIns.link;
import static standin.StandIns.until;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalritra.radar.R;
import com.zalritra.radar.fragment.ParaFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import ble.BleSender;
import dialog.DialogHelper;
import protocol.ByteUtils;
import settings.AppSettings;
import standin.RadarStandIn;

/** The debug terminal and the background study, against the stand-in radar. */
@RunWith(RobolectricTestRunner.class)
public class DebugStudyTest {
    RadarStandIn radar;
    /**
     * The Activity open() built last; a test that destroys it itself sets this to null so stop()
     * skips it.
     */
    ActivityController<?> opened;

    @Before
    public void start() {
        AppSettings.verifyEnabled = true;
        AppSettings.verifyEnabled2 = true;
        BleSender.reset();
        BleSender.connection = null;
        radar = RadarStandIn.reset();
        // A short study time so a full study finishes within the test's wait.
        radar.studyMillis = 50;
        ParaFragment.paraSet = false;
        DialogHelper.dialog = null;
    }

    @After
    public void stop() {
        if (opened != null) {
            opened.pause().stop().destroy();
        }
        // Stops any reply streams the radar started, so none outlive the test.
        radar.stopStreams();
        BleSender.reset();
        BleSender.connection = null;
    }

    <T extends BaseActivity> T open(Class<T> type) {
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        // Kept so stop() can tear the Activity down even when a test fails.
        opened = c;
        return c.get();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(BaseActivity a, int res) {
        return a.getString(res);
    }

    static String joined(DebugActivity a) {
        // Joins log lines with | so a single substring check can span several lines.
        return String.join("|", a.logLines);
    }

    // ---- the debug terminal ----

    @Test
    public void terminalSendsTextAndHexAndShowsTheReplyLines() throws Exception {
        link(radar);
        DebugActivity a = open(DebugActivity.class);
        // Opening the terminal sets the static debugActive flag and puts BleSender into raw mode;
        // destroying it clears both.
        assertTrue(DebugActivity.debugActive);
        assertTrue(BleSender.rawModeActive());

        // text mode (the box checked): a CLI line, the reply joins the log as lines
        a.textModeCheck.setChecked(true);
        a.sendText.setText("ReadCLI rodDirection");
        a.sendButton.performClick();
        // Waits until the reply text appears somewhere in the log.
        assertTrue(idleUntil(() -> joined(a).contains("rodDirection 1 0")));
        // The sent line comes first, marked with <-.
        assertTrue(a.logLines.get(0).startsWith("<- ReadCLI rodDirection"));
        // The input box is emptied after a send.
        assertEquals("", a.sendText.getText().toString());
        assertTrue(radar.received.contains("ReadCLI rodDirection"));

        // hex mode: spaces and line breaks dropped; every reply piece becomes one hex line
        a.logLines.clear();
        a.textModeCheck.setChecked(false);
        // Spaces and the line break are dropped, so the eight hex bytes go out together.
        a.sendText.setText("a5 5a 00 02\n00 00 00 00");
        a.sendButton.performClick();
        // The expected reply is RadarStandIn's frame for 0002 carrying the software version, as
        // hex.
        String want = ByteUtils.toHexString(RadarStandIn.frame("0002", 0,
                radar.softwareVersion.getBytes(StandardCharsets.UTF_8)));
        // The lines after the echo, joined without separators, must equal that hex, however the
        // reply was split into pieces.
        assertTrue(idleUntil(() -> String.join("", a.logLines.subList(1, a.logLines.size())).equals(want)));
        // The echo is upper-case hex with no spaces.
        assertEquals("<- A55A000200000000", a.logLines.get(0));

        // share, then clear
        a.shareButton.performClick();
        Intent shared = shadowOf(a).getNextStartedActivity();
        // The share intent may be wrapped in a chooser, so the text is read from it or from its
        // EXTRA_INTENT.
        String sharedText = shared.getStringExtra(Intent.EXTRA_TEXT) != null ? shared.getStringExtra(Intent.EXTRA_TEXT)
                : ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(sharedText.startsWith("<- A55A000200000000\n"));
        a.clearReceiverButton.performClick();
        assertTrue(a.logLines.isEmpty());
        // With the log empty, sharing shows a toast instead.
        a.shareButton.performClick();
        assertEquals(text(a, R.string.no_log), toast());

        opened.pause().stop().destroy();
        opened = null;
        // Destroying the screen clears both flags it set.
        assertFalse(DebugActivity.debugActive);
        assertFalse(BleSender.rawModeActive());
    }

    @Test
    public void presetPopupFillsTheInput() {
        DebugActivity a = open(DebugActivity.class);
        a.commandImage.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Item 2 of the preset list fills the input and closes the popup; no link is needed for
        // this.
        findList(popup.getContentView()).performItemClick(null, 2, 2);
        idle();
        assertEquals("WriteCLI rodDirection 1", a.sendText.getText().toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void terminalRefusesWithoutLinkOrInput() {
        DebugActivity a = open(DebugActivity.class);
        a.sendText.setText("ver.");
        a.sendButton.performClick();
        // Without a link, sending is refused before the input is looked at.
        assertEquals(text(a, R.string.please_connect_device), toast());
        link(radar);
        a.sendText.setText("");
        a.sendButton.performClick();
        assertEquals(text(a, R.string.please_input_send_connect), toast());
        a.sendText.setText("zz");  // not hex: nothing sent
        a.sendButton.performClick();
        assertEquals(text(a, R.string.send_exception), toast());
        // A rejected hex line is neither logged nor sent.
        assertTrue(a.logLines.isEmpty());
        assertTrue(radar.received.isEmpty());
    }

    // ---- the background study ----

    @Test
    public void studyDataIsDrawnAndComparedAfterTwoSets() throws Exception {
        link(radar);
        BackgroundLearnActivity a = open(BackgroundLearnActivity.class);
        // Comparing needs two sets of study data.
        a.compareButton.performClick();
        assertEquals(text(a, R.string.please_get_2_study_data), toast());

        a.getDataButton.performClick();
        assertTrue(idleUntil(() -> a.chart.data != null));
        // The first fetch draws 136 values, the first of them 200, with no previous set yet.
        assertEquals(136, a.chart.data.length);
        assertEquals(200f, a.chart.data[0], 0f);
        assertNull(a.chart.previousData);
        // A second fetch moves the first set into previousData.
        a.getDataButton.performClick();
        assertTrue(idleUntil(() -> a.chart.previousData != null));

        a.compareButton.performClick();
        assertTrue(idleUntil(() -> DialogHelper.dialog != null));
        String shown = shadowOf(DialogHelper.dialog).getMessage().toString();
        // The comparison dialog's message ends with 1.0 >= 0.85.
        assertTrue(shown, shown.endsWith("1.0 >= 0.85"));
        assertTrue(radar.received.contains("0006:0400"));
    }

    @Test
    public void studyDataOfAnotherLengthIsRefused() throws Exception {
        // A 270-byte reply to 0103 is not the expected length, so nothing is drawn and the failure
        // toast shows.
        link(radar).on("0103", r -> r.ok(new byte[270]));
        BackgroundLearnActivity a = open(BackgroundLearnActivity.class);
        a.getDataButton.performClick();
        assertTrue(idleUntil(() -> text(a, R.string.get_study_data_fail).equals(toast())));
        assertNull(a.chart.data);
    }

    @Test
    public void studyNeedsParaSetThenRunsAndRestartAnswers() throws Exception {
        link(radar);
        BackgroundLearnActivity a = open(BackgroundLearnActivity.class);
        // Without ParaFragment.paraSet the study is refused before anything is sent.
        a.studyButton.performClick();
        assertEquals(text(a, R.string.please_set_para), toast());
        assertTrue(radar.received.isEmpty());

        ParaFragment.paraSet = true;
        a.studyButton.performClick();
        // A progress dialog shows while the study runs.
        assertTrue(DialogHelper.progress.isShowing());
        assertTrue(idleUntil(() -> radar.received.contains("0105:04")));
        // Waits for the completion toast and for DialogHelper.progress to be cleared.
        assertTrue(until(() -> text(a, R.string.study_complete_please_restart).equals(toast()) && DialogHelper.progress == null));
        assertEquals(text(a, R.string.study_complete_please_restart), toast());
        assertNull(DialogHelper.progress);

        // Restart sends 0005 and reports completion.
        a.findViewById(R.id.restartRadar).performClick();
        assertTrue(until(() -> text(a, R.string.restart_complete).equals(toast())));
        assertTrue(radar.received.contains("0005:"));
        assertEquals(text(a, R.string.restart_complete), toast());
    }

    @Test
    public void givingUpAStudyRestartsTheRadar() throws Exception {
        link(radar);
        // A long study time keeps the study running while the test cancels it.
        radar.studyMillis = 60_000;
        ParaFragment.paraSet = true;
        BackgroundLearnActivity a = open(BackgroundLearnActivity.class);
        a.studyButton.performClick();
        assertTrue(idleUntil(() -> radar.received.contains("0105:04")));
        // Cancelling the progress dialog makes the screen send the restart request.
        DialogHelper.progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(idleUntil(() -> text(a, R.string.restart_complete).equals(toast())));
        assertTrue(radar.received.contains("0005:"));
    }
}
