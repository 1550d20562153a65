/*
 * Puts a remote-debug screen's toggle button back in its idle state: run hands the activity's
 * button to the static reset, which ResetDebugV2UiTask also uses.
 */
package callbacks;

import android.widget.Button;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.RemoteDebugActivity;

/** On the UI thread: the toggle button back to "not connected" (tag "0"). */
public class ResetDebugUiTask implements Runnable {
    public final RemoteDebugActivity activity;

    public ResetDebugUiTask(RemoteDebugActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        reset(activity.toggleButton);
    }

    static void reset(Button button) {
        // A null button is skipped, so the task then changes nothing.
        if (button == null) {
            return;
        }
        button.setTag("0");
        button.setText(R.string.remote_connect);
        button.setBackgroundResource(R.drawable.select_green_button);
    }
}
