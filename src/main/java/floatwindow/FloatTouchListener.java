/*
 * Moves the floating log window by the distance the finger has travelled since it went down,
 * measured in raw screen coordinates.
 */
package floatwindow;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zalritra.radar.service.DebugLogFloatService;

/** Drags the floating log window: its position follows the finger from where the touch began. */
public class FloatTouchListener implements View.OnTouchListener {
    public final DebugLogFloatService service;
    /**
     * Screen coordinates of the touch at ACTION_DOWN; raw values are used because view-relative
     * ones shift as the window moves.
     */
    public float downRawX, downRawY;
    public int startX, startY;

    public FloatTouchListener(DebugLogFloatService service) {
        this.service = service;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Only a view attached through the window manager can be moved; returning false leaves the
        // touch to other handlers.
        if (!(lp instanceof WindowManager.LayoutParams) || service.windowManager == null) {
            return false;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) lp;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = params.x;
                startY = params.y;
                return true;
            case MotionEvent.ACTION_MOVE:
                // For example, a touch down at (100, 200) on a window at (10, 20), then a move to
                // (130, 180), puts the window at (40, 0).
                params.x = startX + (int) (event.getRawX() - downRawX);
                params.y = startY + (int) (event.getRawY() - downRawY);
                service.windowManager.updateViewLayout(v, params);
                return true;
            // Up, cancel and other actions end the drag without moving the window again.
            default:
                return false;
        }
    }
}
