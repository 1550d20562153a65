/*
 * Puts the V2 remote-debug screen's toggle button back in its idle state through
 * ResetDebugUiTask.reset, which skips a null button.
 */
package callbacks;

import com.zalritra.radar.activity.RemoteDebugV2Activity;

/** ResetDebugUiTask for the V2 screen. */
public class ResetDebugV2UiTask implements Runnable {
    public final RemoteDebugV2Activity activity;

    public ResetDebugV2UiTask(RemoteDebugV2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ResetDebugUiTask.reset(activity.toggleButton);
    }
}
