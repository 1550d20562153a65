/*
 * Runs DebugLogFloatService under Robolectric's ServiceController and checks its floating window
 * and log list. Start commands toggle the window: the first shows it, the second removes it, a
 * third shows it again, and destroy removes it. While the window is up, DEBUG_LOG broadcasts are
 * added to logLines with a prefix chosen by their type. While the window is hidden, or without
 * overlay permission, these broadcasts are dropped. The window can also be dragged and closed by
 * its own button.
 */
package com.zalritra.radar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.zalritra.radar.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

/** The floating log window. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogFloatServiceTest {
    final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // running is static, so a value left by one test would carry into the next.
        DebugLogFloatService.running = false;
    }

    void log(int type, String msg) {
        // Broadcasts are delivered on the main looper, so it is drained before logLines is read.
        app.sendBroadcast(new Intent("DEBUG_LOG").putExtra("type", type).putExtra("msg", msg));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shown(DebugLogFloatService s) {
        // getWindowId is null for a view not attached to a window, so this tells whether the
        // window is really up.
        return s.floatView != null && s.floatView.getWindowId() != null;
    }

    @Test
    public void showsLogLinesAndSecondStartRemovesIt() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<DebugLogFloatService> c = Robolectric.buildService(DebugLogFloatService.class).create();
        DebugLogFloatService s = c.startCommand(0, 1).get();
        assertTrue(shown(s));
        assertTrue(DebugLogFloatService.running);

        // Type 0 gets [OU], 1 gets [RE] and 2 gets [IN], kept in arrival order.
        log(0, "0106");
        log(1, "0106 again");
        log(2, "AA55");
        assertEquals(List.of("[OU]0106", "[RE]0106 again", "[IN]AA55"), s.logLines);
        ListView list = s.floatView.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());

        c.startCommand(0, 2);
        assertFalse(shown(s));
        assertFalse(DebugLogFloatService.running);
        // While hidden the broadcast is not recorded, so the count stays at 3.
        log(0, "dropped");
        assertEquals(3, s.logLines.size());

        c.startCommand(0, 3);  // a third start shows it again
        assertTrue(shown(s));
        c.destroy();  // stopping takes the window away
        assertFalse(shown(s));
    }

    @Test
    public void closeButtonRemovesItAndDragMovesIt() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<DebugLogFloatService> c = Robolectric.buildService(DebugLogFloatService.class).create();
        DebugLogFloatService s = c.startCommand(0, 1).get();
        View view = s.floatView;
        View.OnTouchListener drag = shadowOf(view).getOnTouchListener();
        // Down at (10,10) then move to (40,70): the window moves by the difference, from 0,0 to
        // 30,60.
        drag.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drag.onTouch(view, MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 40, 70, 0));
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(30, p.x);
        assertEquals(60, p.y);

        // The close button removes the window and clears running, as a second start does.
        view.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(s));
        assertFalse(DebugLogFloatService.running);
        c.destroy();  // the receiver is not unregistered twice
    }

    @Test
    public void withoutOverlayPermissionNoWindow() {
        // Without the overlay permission the start creates no view, and log lines are not kept.
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<DebugLogFloatService> c = Robolectric.buildService(DebugLogFloatService.class).create();
        DebugLogFloatService s = c.startCommand(0, 1).get();
        assertNull(s.floatView);
        log(0, "nowhere to show it");
        assertTrue(s.logLines.isEmpty());
        c.destroy();
    }
}
