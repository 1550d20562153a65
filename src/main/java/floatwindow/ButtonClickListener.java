package floatwindow;

import android.view.View;

import com.zalritra.radar.service.DebugLogFloatService;

/**
 * The floating log window's close button: like a second start of the service, it stops the log
 * receiver and removes the window (the service stays, so a later start shows it again).
 */
public class ButtonClickListener implements View.OnClickListener {
    public final DebugLogFloatService service;

    public ButtonClickListener(DebugLogFloatService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        if (DebugLogFloatService.running) {
            service.unregisterReceiver(service.logReceiver);
            DebugLogFloatService.running = false;
        }
        service.removeFloatView();
    }
}
