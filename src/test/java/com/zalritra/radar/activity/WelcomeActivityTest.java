package com.zalritra.radar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

import dialog.DialogHelper;
import standin.StandIns;
import standin.VendorServer;
import util.DateUtil;
import util.PacketLogger;

/** The launcher asks /config/base, asks consent once, checks permissions, opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    VendorServer server;
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        // Removes the exit-trapping SecurityManager so it can't affect later tests; server stays
        // null in the test that never starts one.
        System.setSecurityManager(null);
        if (server != null) server.stop();
    }

    /**
     * Clears any earlier dialog so the wait below only succeeds on something this launch produced.
     */
    WelcomeActivity launch() throws Exception {
        DialogHelper.dialog = null;
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // the 2 s splash, then either the consent dialog or the permission check
        assertTrue(StandIns.idleUntil(() -> DialogHelper.dialog != null
                || shadowOf(activity).getLastRequestedPermission() != null
                || shadowOf(activity).peekNextStartedActivity() != null));
        return activity;
    }

    @Test
    public void configConsentOncePermissionsThenMain() throws Exception {
        server = StandIns.vendor(tmp.newFolder());
        // A stale file URL that the /config/base answer must replace, as the asserts on the
        // preference and PacketLogger.serverFile check.
        app.getSharedPreferences("config", 0).edit().putString("serverFile", "http://127.0.0.1:9/file/").commit();
        // An empty agreeNotice means no consent yet, so the dialog must appear.
        DateUtil.putString("agreeNotice", "");

        WelcomeActivity first = launch();
        assertTrue(server.requests.contains("POST /config/base"));
        assertEquals(server.fileUrl(), app.getSharedPreferences("config", 0).getString("serverFile", ""));
        assertEquals(server.fileUrl(), PacketLogger.serverFile);
        click(DialogHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("1", DateUtil.getString("agreeNotice"));
        assertEquals(1, shadowOf(first).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        // A new int array holds zeros, and 0 is PackageManager.PERMISSION_GRANTED, so this reports
        // every asked permission as granted.
        first.onRequestPermissionsResult(1, asked, new int[asked.length]);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // later launches: no consent dialog; with the permissions granted straight to MainActivity
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        while (shadowOf(first).getNextStartedActivity() != null) ; // the permission request's intent
        WelcomeActivity second = launch();
        assertNull(DialogHelper.dialog);
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverDownStillGoesOnAndDecliningEndsTheApp() throws Exception {
        // With serverApi pointing where no vendor server runs and the config reloaded,
        // /config/base fails, yet launch must still reach the consent dialog.
        app.getSharedPreferences("config", 0).edit().putString("serverApi", "http://127.0.0.1:9").commit();
        PacketLogger.loadConfig(app);
        DateUtil.putString("agreeNotice", "");
        WelcomeActivity activity = launch();
        // checkExit turns System.exit into a SecurityException carrying the status, and the empty
        // checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        assertEquals("exit 0", exitOf(DialogHelper.dialog.getButton(DialogInterface.BUTTON_NEGATIVE)));

        // Android 6 asks at run time as well
        int sdk = Build.VERSION.SDK_INT;
        // Forced to M only for this call so checkPermissions takes the run-time request path, then
        // restored before anything else reads it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        activity.checkPermissions();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // permissions refused: asked again, then declining ends the app as well
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(com.zalritra.radar.R.string.please_open_location_ble_media),
                DialogHelper.dialog.<android.widget.TextView>findViewById(android.R.id.message).getText().toString());
        assertEquals("exit 0", exitOf(DialogHelper.dialog.getButton(DialogInterface.BUTTON_NEGATIVE)));
    }

    @Test
    public void leavingDuringTheSplashOpensNothing() throws Exception {
        server = StandIns.vendor(tmp.newFolder());
        // Consent already given, so only the splash stands between launch and the permission check
        // or MainActivity.
        DateUtil.putString("agreeNotice", "1");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(StandIns.idleUntil(() -> server.requests.contains("POST /config/base")));
        Thread.sleep(3000);  // past the 2 s splash
        // Runs the splash's delayed work that is now due; since back was pressed it must neither
        // request permissions nor start an activity.
        StandIns.idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Idles the main looper after the click so work the click posted, such as the exit, runs
     * before the caller checks.
     */
    static void click(android.view.View button) {
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Returns the SecurityException message, such as "exit 0", when the click led to System.exit,
     * and "no exit" when it returned normally.
     */
    static String exitOf(android.view.View button) {
        try {
            click(button);
            return "no exit";
        } catch (SecurityException e) {
            return e.getMessage();
        }
    }
}
