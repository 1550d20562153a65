/*
 * Exercises AboutActivity under Robolectric, with a VendorServer serving files from a temporary
 * folder and a RadarStandIn that answers once linked over BLE. Much of the state these screens
 * read is static (BleSender's connection, MyApplication's admin and verify flags,
 * ConnectionState.debugMode, DialogHelper.dialog), so start() resets it before opening the screen
 * and stop() clears it again after tearing the screen down. Clicks go through click(), which runs
 * queued work with StandIns.idle() so toasts, dialogs and started activities can be checked
 * straight away. Text dialogs are driven through input(), which fills in the open dialog and
 * presses its positive button.
 */
package com.zalritra.radar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalritra.radar.MyApplication;
import com.zalritra.radar.R;
import com.zalritra.radar.reciever.DownLoadCompleteReceiver;
import com.zalritra.radar.service.DebugLogFloatService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import ble.BleSender;
import dialog.DialogHelper;
import standin.RadarStandIn;
import standin.StandIns;
import standin.VendorServer;
import state.ConnectionState;
import util.DateUtil;
import util.PacketLogger;

/** AboutActivity against the vendor server's and the radar's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * Holds the server's files; the tests put update APKs in its file subfolder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    VendorServer server;
    RadarStandIn radar;
    ActivityController<AboutActivity> controller;
    AboutActivity a;

    @Before
    public void start() throws Exception {
        // Created up front so tests can write APK files straight into it.
        new File(tmp.getRoot(), "file").mkdirs();
        server = StandIns.vendor(tmp.getRoot());
        radar = RadarStandIn.reset();
        BleSender.reset();
        BleSender.connection = null;
        MyApplication.adminVerified = false;
        MyApplication.verifyEnabled = true;
        DialogHelper.dialog = null;
        // The screen opens with debug mode on; a test that needs it off reopens the screen.
        open(true);
    }

    @After
    public void stop() {
        // Tears down whichever Activity open() built last, then stops the server and clears the
        // static flags.
        controller.pause().stop().destroy();
        server.stop();
        BleSender.reset();
        BleSender.connection = null;
        ConnectionState.debugMode = false;
        MyApplication.adminVerified = false;
    }

    void open(boolean debugMode) {
        // Set before the Activity is built, because the screen reads it during setup;
        // versionPrivacyAndTheDebugSection reopens the screen to see the other value.
        ConnectionState.debugMode = debugMode;
        controller = Robolectric.buildActivity(AboutActivity.class).setup();
        a = controller.get();
        // Points MainActivity's static context at this screen.
        MainActivity.activityContext = a;
    }

    String text(int res) {
        return a.getString(res);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // Runs posted work so that the click's toast, dialog or started activity is in place for
        // the next assertion.
        StandIns.idle();
    }

    /** Types into the last input dialog (DialogHelper's, or the admin dialog's field) and confirms. */
    void input(String value) {
        // Looks for R.id.input_text inside the dialog first; when that view is absent, the
        // dialog's own set view is taken as the EditText.
        AlertDialog d = DialogHelper.dialog;
        View field = d.findViewById(R.id.input_text);
        ((EditText) (field != null ? field : shadowOf(d).getView())).setText(value);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
    }

    String dialogMessage() {
        // String.valueOf turns a missing message into the text null instead of throwing.
        return String.valueOf(shadowOf(DialogHelper.dialog).getMessage());
    }

    @Test
    public void versionPrivacyAndTheDebugSection() {
        assertEquals("1.0", ((TextView) a.findViewById(R.id.appVer)).getText().toString());
        // With debug mode on, the model888 section is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.model888).getVisibility());
        click(R.id.secret);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The privacy page opens in WebViewActivity at a URL built from the server's base URL.
        assertEquals(server.baseUrl() + "/ziliao/doc/radar_yinsi.html", page.getStringExtra("url"));

        // The first screen is closed before reopening, so only one Activity is live when debug
        // mode is switched off.
        controller.pause().stop().destroy();
        open(false);
        assertEquals(View.GONE, a.findViewById(R.id.model888).getVisibility());
    }

    @Test
    public void updateCheckOffersTheNewerApkAndDownloadsIt() throws Exception {
        // An APK named with version 1.1, newer than the app's 1.0, is placed in the server folder
        // so the check should offer it.
        Files.write(new File(tmp.getRoot(), "file/radar_v1.1_2.apk").toPath(), new byte[4096]);
        click(R.id.check_update);
        // The check runs in the background, so the test waits for the offer dialog.
        assertTrue(StandIns.idleUntil(() -> DialogHelper.dialog != null));
        // The offer dialog's checkbox is hidden.
        assertEquals(View.GONE, shadowOf(DialogHelper.dialog).getView().findViewById(R.id.checkbox).getVisibility());
        DialogHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download request is looked up by the id stored in
        // DownLoadCompleteReceiver.downloadId.
        DownloadManager.Request request = shadowOf(dm).getRequest(DownLoadCompleteReceiver.downloadId);
        // The source URI is PacketLogger.serverFile followed by the APK name, and the destination
        // ends with the same name.
        assertEquals(PacketLogger.serverFile + "radar_v1.1_2.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("radar_v1.1_2.apk"));
        // The server logged a GET of its download handler during the check.
        assertTrue(server.requests.contains("GET /Ajax/download.ashx"));
    }

    @Test
    public void updateCheckWithNothingNewerOrNoServer() throws Exception {
        // An APK named with version 1.0, the same as the app, so nothing newer is found.
        Files.write(new File(tmp.getRoot(), "file/radar_v1.0_1.apk").toPath(), new byte[16]);
        click(R.id.check_update);
        // An equal version is answered with a toast, and no dialog opens.
        assertTrue(StandIns.idleUntil(() -> text(R.string.already_newest_ver).equals(toast())));
        assertNull(DialogHelper.dialog);
        // With the only APK deleted, the check reports failure instead.
        new File(tmp.getRoot(), "file/radar_v1.0_1.apk").delete();
        click(R.id.check_update);
        assertTrue(StandIns.idleUntil(() -> text(R.string.check_update_fail).equals(toast())));
    }

    @Test
    public void adminDialogRefusesAWrongPassword() {
        // The parameter screen sits behind the admin password dialog.
        click(R.id.app_para);
        input("00000000");
        assertEquals(text(R.string.input_admin_pwd_error), toast());
        // A wrong password leaves adminVerified false and starts nothing.
        assertFalse(MyApplication.adminVerified);
        assertNull(shadowOf(a).getNextStartedActivity());
        // The debug button also opens a dialog, and cancelling it starts nothing.
        click(R.id.debug);
        DialogHelper.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        // behind the check (its key is never computed here): the admin actions
        MyApplication.adminVerified = true;
        // With the flag set, the same click opens AppParaSettingActivity without asking.
        click(R.id.app_para);
        assertEquals(AppParaSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(R.id.chufa_mancar);
        assertEquals(text(R.string.only_chufa), toast());
    }

    @Test
    public void passwordChangeMismatchThenSuccess() throws Exception {
        // With no radar linked, the change stops at a toast.
        click(R.id.modify_pwd);
        assertEquals(text(R.string.please_connect_device), toast());
        StandIns.link(radar);
        // With verifyEnabled false, the device check fails before any password dialog opens.
        MyApplication.verifyEnabled = false;
        click(R.id.modify_pwd);
        assertEquals(text(R.string.verify_fail), toast());

        MyApplication.verifyEnabled = true;
        // The new password is asked for twice; the differing entries 111 and 222 leave the
        // mismatch message showing.
        click(R.id.modify_pwd);
        input("111");
        input("222");
        assertEquals(text(R.string.pwd_no_match), dialogMessage());
        // Confirming the mismatch message starts the entry over.
        DialogHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
        // A saved user_pwd is stored so the test can check that a successful change empties it.
        DateUtil.putString("user_pwd", "123456");
        input("654321");
        input("654321");
        // The radar ends up holding the new value as the number 654321.
        assertTrue(StandIns.idleUntil(() -> radar.password == 654321));
        assertTrue(StandIns.idleUntil(() -> text(R.string.pwd_modify_success_restart).equals(dialogMessage())));
        assertEquals("", DateUtil.getString("user_pwd"));

        // Once the radar answers 0107 with BAD_DATA, the next change fails and the radar keeps
        // 654321.
        radar.on("0107", r -> r.reply(RadarStandIn.BAD_DATA, new byte[0]));
        click(R.id.modify_pwd);
        input("777");
        input("777");
        assertTrue(StandIns.idleUntil(() -> text(R.string.pwd_modify_fail).equals(dialogMessage())));
        assertEquals(654321, radar.password);
    }

    @Test
    public void floatingLogWindowStartsOrAsksForTheOverlayPermission() {
        MyApplication.adminVerified = true;
        // With overlays allowed, the button starts DebugLogFloatService.
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.openDebugWindows);
        assertEquals(DebugLogFloatService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());

        // Both ShadowSettings and the SYSTEM_ALERT_WINDOW app-op are set to deny, so the button
        // opens the overlay settings page and starts no service.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
        click(R.id.openDebugWindows);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(a).getNextStartedService());
    }
}
