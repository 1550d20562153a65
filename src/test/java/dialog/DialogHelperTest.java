/*
 * Drives DialogHelper's confirm, message, progress, view and list dialogs on a real BaseActivity,
 * and checks which buttons show for which listeners. It also checks that clicks reach the given
 * listeners in order. Dialogs are read back through DialogHelper's static dialog and progress
 * fields, so each step looks at the most recently shown one. Clicks and cross-thread dismissals
 * take effect only once the main looper is idled.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalritra.radar.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** The dialogs the screens rest on, and BaseActivity's up arrow. */
@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
    /**
     * JUnit makes a new instance per test method, so each test gets a freshly created, started and
     * resumed activity and an empty clicks list.
     */
    final ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
    final BaseActivity activity = controller.get();
    /**
     * Listener names are recorded in click order, so one equality check covers both which
     * listeners fired and their sequence.
     */
    final List<String> clicks = new ArrayList<>();

    DialogInterface.OnClickListener note(String name) {
        return (d, which) -> clicks.add(name);
    }

    /**
     * A missing button counts as hidden, as does one present but not VISIBLE.
     */
    static boolean visible(int button) {
        Button b = DialogHelper.dialog.getButton(button);
        return b != null && b.getVisibility() == View.VISIBLE;
    }

    static void click(DialogInterface d, int button) {
        ((android.app.AlertDialog) d).getButton(button).performClick();
        // AlertDialog delivers button clicks through a message on the main looper, so the listener
        // runs only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmHasAButtonPerListener() {
        // With only a positive listener, just the positive button shows.
        DialogHelper.showConfirm(activity, "t", "m", note("ok"), null);
        assertTrue(visible(DialogInterface.BUTTON_POSITIVE));
        assertFalse(visible(DialogInterface.BUTTON_NEGATIVE));
        click(DialogHelper.dialog, DialogInterface.BUTTON_POSITIVE);
        DialogHelper.showConfirm(activity, "t", "m", null, note("cancel"));
        assertFalse(visible(DialogInterface.BUTTON_POSITIVE));
        click(DialogHelper.dialog, DialogInterface.BUTTON_NEGATIVE);
        // With both listeners null, neither button shows, and nothing is clicked.
        DialogHelper.showConfirm(activity, "t", "m", null, null);
        assertFalse(visible(DialogInterface.BUTTON_POSITIVE) || visible(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(List.of("ok", "cancel"), clicks);

        // The message dialog sets the message view text and offers a positive button with no
        // listener given.
        BaseActivity.showMessageDialog(activity, "done");
        assertEquals("done", DialogHelper.dialog.<TextView>findViewById(android.R.id.message).getText().toString());
        assertTrue(visible(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void progressWithOptionalButtonAndFromAnotherThread() throws Exception {
        DialogHelper.showProgress(activity, "wait", null);
        // With a null listener the negative button still exists but is GONE.
        assertEquals(View.GONE, DialogHelper.progress.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        DialogHelper.showProgress(activity, "wait", note("stop"));
        assertTrue(DialogHelper.progress.isShowing());
        click(DialogHelper.progress, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("stop"), clicks);

        DialogHelper.showProgress(activity, "again", null);
        // dismissProgress called off the main thread only posts the dismissal.
        Thread t = new Thread(DialogHelper::dismissProgress);
        t.start();
        t.join();
        assertTrue(DialogHelper.progress.isShowing());  // posted, not yet run
        shadowOf(Looper.getMainLooper()).idle();
        // Once the posted dismissal runs, the progress field is cleared to null.
        assertNull(DialogHelper.progress);
    }

    @Test
    public void viewDialogAlwaysHasConfirmAndListDialogPicks() {
        // The positive button shows even with a null positive listener.
        DialogHelper.showViewDialog(activity, "name", new TextView(activity), null, note("cancel"));
        assertTrue(visible(DialogInterface.BUTTON_POSITIVE));
        assertTrue(visible(DialogInterface.BUTTON_NEGATIVE));

        DialogHelper.showListDialog(activity, "dir", new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, List.of("a", "b")), (d, which) -> clicks.add("item" + which));
        // Clicking the second row passes which = 1 to the listener.
        shadowOf(DialogHelper.dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("item1"), clicks);
    }

    @Test
    public void upArrowCallsOnNavigationBackAndFinishedActivityGetsNoDialog() {
        // The home item is consumed and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
        // The field is cleared first, so the null check below proves no new dialog was created for
        // a finishing activity.
        DialogHelper.dialog = null;
        DialogHelper.showConfirm(activity, "t", "m", note("ok"), null);
        assertNull(DialogHelper.dialog);
    }
}
