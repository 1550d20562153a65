/*
 * Shows a floating overlay window that lists debug log lines received as "DEBUG_LOG" broadcasts.
 * Each onStartCommand toggles it: if the view is attached, the service unregisters the receiver,
 * clears the static running flag and removes the view. Otherwise it builds the window, binds
 * logLines to a ListView through logAdapter and registers the receiver. The receiver checks
 * running and appends formatted lines to logLines, so the adapter must exist before any line
 * arrives. onDestroy undoes whichever registration and window are still active.
 */
package com.zalritra.radar.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.zalritra.radar.R;

import floatwindow.ButtonClickListener;
import floatwindow.FloatTouchListener;

import java.util.ArrayList;
import java.util.List;

import text.LogFormatter;

import util.Logger;
import util.ToastUtil;

import protocol.ByteUtils;

public class DebugLogFloatService extends Service {

    /**
     * Static, so every instance shares it; it is true only between registering and unregistering
     * the receiver, and both the receiver and onDestroy check it.
     */
    public static boolean running= false;

    //listview中的日志内容更新
    public BroadcastReceiver logReceiver = new BroadcastReceiver() {
        // Turns the int extra "type" into a tag, using 0 when the extra is absent: 0 gives "[OU]",
        // 1 gives "[RE]" and any other value "[IN]". The tagged text is appended and the list
        // refreshed; lines are only ever added here, never removed.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!running){
                Logger.log("IS_DEBUG_FLOAT未打开");
                return;
            }
            int t = intent.getIntExtra("type",0);
            String msg = intent.getStringExtra("msg");
            StringBuilder builder = new StringBuilder();
            String prefix;
            if (t == 0) {
                prefix = "[OU]";
            } else if (t == 1) {
                prefix = "[RE]";
            } else {
                prefix = "[IN]";
            }
            String text = LogFormatter.concat(builder, prefix, msg);
            logLines.add(text);
            logAdapter.notifyDataSetChanged();
        }
    };
    public View floatView;

    public WindowManager windowManager;

    public List<String> logLines = new ArrayList<>();
    public ArrayAdapter logAdapter;



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-null window id means floatView is currently attached, so this start acts as the
        // toggle-off.
        if (windowManager != null && floatView != null && floatView.getWindowId() != null) {
            if (logReceiver != null) {
                unregisterReceiver(logReceiver);
            }
            running = false;
            removeFloatView();
        } else {
            // 只有获得悬浮窗权限时才显示悬浮窗
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without overlay permission nothing is created and no receiver is registered, so
                // the next start tries again to show the window.
                if (Settings.canDrawOverlays(this)) {
                    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    floatView = LayoutInflater.from(this).inflate(R.layout.windows_view, null);
                    // A 200 by 400 dp window anchored at the top-left; FLAG_NOT_TOUCH_MODAL lets
                    // touches outside it reach the windows behind.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(ByteUtils.dp2px(this,200),ByteUtils.dp2px(this,400),WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,PixelFormat.TRANSLUCENT);
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    Button button = floatView.findViewById(R.id.button);
                    ListView listView = floatView.findViewById(R.id.listView);
                    logAdapter = new ArrayAdapter(this,R.layout.item_listview_min,logLines);
                    listView.setAdapter(logAdapter);
                    // Keeps the list scrolled to the newest line as entries are appended.
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    button.setOnClickListener(new ButtonClickListener(this));
                    floatView.setFocusable(true);
                    floatView.setOnTouchListener(new FloatTouchListener(this));
                    windowManager.addView(floatView, params);
                    // Registered only with the window shown, so logAdapter is set while running.
                    IntentFilter it = new IntentFilter();
                    it.addAction("DEBUG_LOG");
                    registerReceiver(logReceiver,it);
                    running = true;
                }
            } else {
                ToastUtil.show("当前系统版本不支持");
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    /**
     * Removes floatView only while it is attached, so calling this twice, or before the view
     * exists, does nothing.
     */
    public void removeFloatView() {
        if (windowManager != null) {
            if (floatView == null || floatView.getWindowId() == null) return;
            windowManager.removeView(floatView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered only while running; the toggle-off path has already
        // unregistered it otherwise, and a second unregister throws.
        if (logReceiver != null && running) {
            unregisterReceiver(logReceiver);
            running = false;
        }
        removeFloatView();
    }
}
