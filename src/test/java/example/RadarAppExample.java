/*
 * Runs the app from its launcher entry the way a user would, printing each screen's visible texts.
 * A vendor server is started on a temporary data folder, and the "config" settings are pointed at
 * it before any activity starts. Dialogs are handled through DialogHelper.dialog, with waits that
 * give up after 10 s. The waits return false instead of failing, so each step rechecks before
 * acting. The server is stopped in a finally whatever happens.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import dialog.DialogHelper;
import standin.RadarStandIn;
import standin.StandIns;
import standin.VendorServer;

/**
 * The README's start command for the radar app: with the vendor-server stand-in on 127.0.0.1 (the
 * "config" settings pointed at it) and the stand-in radar around, it starts the app's launcher
 * activity, agrees to the notice, grants the permissions, opens the main screen and prints what
 * each screen and tab shows. Run: mvn -q test -Dtest=RadarAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class RadarAppExample {

    @Test
    public void run() throws Exception {
        // The data folder gets file/radar_2.0_5.apk, 1024 zero bytes, for the server to serve.
        File data = Files.createTempDirectory("vendor").toFile();
        new File(data, "file").mkdirs();
        Files.write(new File(data, "file/radar_2.0_5.apk").toPath(), new byte[1024]);
        // This must run before any activity starts, since it writes the server URLs into "config"
        // and reloads PacketLogger.
        VendorServer server = StandIns.vendor(data);
        RadarStandIn.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Granting these up front means the app finds them already held when it checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The launcher activity is resolved from the manifest rather than named; get(0) throws
            // if none is declared.
            ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            launcher.setClassName(app, info.activityInfo.name);
            Activity welcome = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
            print("launcher " + info.activityInfo.name, welcome.getWindow().getDecorView());
            // idleUntil returns false after 10 s without throwing, hence the second check before
            // clicking.
            StandIns.idleUntil(() -> DialogHelper.dialog != null && DialogHelper.dialog.isShowing());
            if (DialogHelper.dialog != null && DialogHelper.dialog.isShowing()) {
                print("dialog", DialogHelper.dialog.getWindow().getDecorView());
                DialogHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // getNextStartedActivity consumes the intent that peekNextStartedActivity only looked
            // at.
            StandIns.idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
            Intent next = shadowOf(welcome).getNextStartedActivity();
            // Clearing the field ensures the next wait sees only a dialog opened by MainActivity.
            DialogHelper.dialog = null;
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            StandIns.idleUntil(() -> DialogHelper.dialog != null && DialogHelper.dialog.isShowing());
            if (DialogHelper.dialog != null) {
                print("dialog", DialogHelper.dialog.getWindow().getDecorView());
                DialogHelper.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            // Four tabs are walked, so fragments must have at least four entries.
            for (int tab = 0; tab < 4; tab++) {
                main.tabContainer.setCurrentItem(tab);
                StandIns.idle();
                // Passing the tab's page makes walk skip the other pages sharing its parent.
                print("main screen, tab " + tab, main.findViewById(R.id.tvTitle).getRootView(), main.fragments[tab].getView());
            }
        } finally {
            server.stop();
        }
    }

    /** Prints the texts of the views shown, one a line, indented by depth. */
    static void print(String title, View root) {
        print(title, root, null);
    }

    /** The same; of the tab pages only page (the others are off screen). */
    static void print(String title, View root, View page) {
        System.out.println("=== " + title);
        walk(root, 0, page);
    }

    /**
     * Stops at hidden views; when page is given, it also stops at any sibling of page in the same
     * parent other than page itself.
     */
    static void walk(View v, int depth, View page) {
        if (!v.isShown() || page != null && v.getParent() == page.getParent() && v != page) {
            return;
        }
        // Only TextViews, including subclasses such as Button, with non-empty text are printed,
        // indented two spaces per level.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(((ViewGroup) v).getChildAt(i), depth + 1, page);
            }
        }
    }
}
