/*
 * Exercises MainActivity under Robolectric: its four tabs and titles, menu actions that switch tab
 * or start other screens, the runtime permission request, the menu size in and out of advanced
 * mode, the APK update offer from the VendorServer and the one-key firmware update. Setup writes a
 * 2048-byte APK and a 300-byte firmware image into the server's folder. It then resets the static
 * BleSender, AppState, ParaFragment and DialogHelper state and builds the activity with advanced
 * mode on. The single test must run in order: the offer is ignored before it is checked again, and
 * the radar is linked only after the not-connected case.
 */
package com.zalritra.radar.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zalritra.radar.R;
import com.zalritra.radar.fragment.ParaFragment;
import com.zalritra.radar.fragment.SoftwareManagerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import ble.BleSender;
import callback.AppVersionCallback;
import dialog.DialogHelper;
import dialog.MenuPopup;
import standin.RadarStandIn;
import standin.StandIns;
import standin.VendorServer;
import state.ConnectionState;
import util.AppState;

/** The main screen's tabs, menu, app-update offer and one-key firmware update. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The firmware image's first line and its file name; the update is proven by this string
     * becoming the shown software version.
     */
    static final String NEW_SOFT = "ITS_BX200_011_1.3.6_240101_RC";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    VendorServer server;
    RadarStandIn radar;
    MainActivity activity;
    byte[] image;

    @Before
    public void start() throws Exception {
        File data = tmp.newFolder();
        new File(data, "file").mkdirs();
        // A zero-filled APK body whose name carries version code 5, the version the server offers.
        Files.write(new File(data, "file/radar_2.0_5.apk").toPath(), new byte[2048]);
        image = new byte[300];
        // 300 bytes of 0x5A with the version name and a newline written over the start, so the
        // radar can be checked to receive exactly these bytes.
        Arrays.fill(image, (byte) 0x5A);
        byte[] head = (NEW_SOFT + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, image, 0, head.length);
        Files.write(new File(data, "file/" + NEW_SOFT + ".bin").toPath(), image);
        server = StandIns.vendor(data);
        radar = RadarStandIn.reset();
        // The connection is cleared before the reset so the activity starts unconnected, which the
        // first one-key update relies on.
        BleSender.connection = null;
        BleSender.reset();
        AppState.getInstance().isUpdating = false;
        ParaFragment.softwareVersion = "";
        DialogHelper.dialog = null;
        // With advanced mode on the menu has 10 entries, until the test turns it off.
        ConnectionState.advancedMode = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    int menuSize() {
        // Opens the menu and counts its list; the popup is dismissed first, and its content view
        // still holds the adapter.
        activity.findViewById(R.id.ivMore).performClick();
        MenuPopup popup = (MenuPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.dismiss();
        return ((ListView) popup.contentView.findViewById(R.id.menuList)).getAdapter().getCount();
    }

    @Test
    public void tabsMenuAppOfferAndOneKeyUpdate() throws Exception {
        String[] titles = activity.getResources().getStringArray(R.array.titleArray);
        assertEquals(4, activity.tabContainer.tabBar.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], activity.tabContainer.getTabTitle(i).getText().toString());
        }
        // Menu item 12 switches to the third tab and its title.
        activity.onItemClick(12);
        assertEquals(2, activity.tabContainer.getCurrentItem());
        assertEquals(titles[2], activity.titleView.getText().toString());
        Class<?>[] screens = {AlarmActivity.class, AboutActivity.class, SuperParaActivity.class, RemoteDebugActivity.class};
        // Each id is paired with the screen at the same index in screens.
        int[] ids = {4, 5, 7, 11};
        for (int i = 0; i < ids.length; i++) {
            activity.onItemClick(ids[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Android 6 asks for the permissions at run time as well
        Object asked = shadowOf(activity).getLastRequestedPermission();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to M only around the call and put back right after, before any assert can
        // fail and leave it changed.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        activity.checkPermissions();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(10, menuSize());
        ConnectionState.advancedMode = false;
        // With advanced mode off the menu drops to 5 entries.
        assertEquals(5, menuSize());

        // the server's newer APK (version code 5) is offered
        assertTrue(StandIns.idleUntil(() -> DialogHelper.dialog != null && DialogHelper.dialog.isShowing()
                && DialogHelper.dialog.findViewById(R.id.checkbox) != null));
        // The server saw the version check, and apkUrl is its file URL plus the APK name.
        assertTrue(server.requests.contains("POST /app/checkAppVer"));
        assertEquals(server.fileUrl() + "radar_2.0_5.apk", activity.apkUrl);
        ((CheckBox) DialogHelper.dialog.findViewById(R.id.checkbox)).setChecked(true);
        DialogHelper.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIns.idle();
        // an ignored version is not offered again
        DialogHelper.dialog = null;
        // Feeds the same version-5 reply straight into the callback; no dialog afterwards means
        // the ignored version was skipped.
        new AppVersionCallback(activity).onResponse("{\"code\":0,\"data\":{\"verCode\":5,\"fileName\":\"radar_2.0_5.apk\"}}");
        StandIns.idle();
        assertNull(DialogHelper.dialog);

        // one-key update: not connected, then the newest firmware fetched and sent
        activity.onItemClick(6);
        // Not connected: only a toast, and nothing is fetched.
        assertEquals(activity.getString(R.string.please_connect_device), ShadowToast.getTextOfLatestToast());
        StandIns.link(radar, MainActivity.bluetoothClient);
        // Shows the radar's current version so that the server's newer one is compared with it.
        SoftwareManagerFragment.softwareVersionView.setText(radar.softwareVersion);
        activity.onItemClick(6);
        assertTrue(StandIns.idleUntil(() -> DialogHelper.dialog != null && DialogHelper.dialog.isShowing()
                && server.requests.contains("POST /soft/getNewestSoft")));
        // Positive starts the download and transfer, after which the shown version becomes
        // NEW_SOFT.
        DialogHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandIns.idleUntil(() -> NEW_SOFT.equals(ParaFragment.softwareVersion)));
        // The radar got the image byte for byte and the 0005 command, updating is cleared again,
        // and the file stays in softDir.
        assertArrayEquals(image, radar.firmware);
        assertTrue(radar.received.contains("0005:"));
        assertFalse(AppState.getInstance().isUpdating);
        assertTrue(new File(com.zalritra.radar.MyApplication.softDir, NEW_SOFT + ".bin").isFile());

        // already the newest: the server's message
        activity.onItemClick(6);
        // On the third try the shown version is already NEW_SOFT, and the server's own message
        // becomes the toast.
        assertTrue(StandIns.idleUntil(() -> "no newer software".equals(ShadowToast.getTextOfLatestToast())));
    }
}
