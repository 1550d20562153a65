/*
 * Hides the image after a countdown: startCountdown loads the time left and starts a chain of
 * one-second handler messages, each taking 1000 ms off remainingMs until it reaches zero, when the
 * view turns invisible and running is cleared.
 */
package com.zalritra.radar.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;


import util.Logger;

public class RadarStatusImageView extends AppCompatImageView {

    public long lightDuration = 5000;
    /**
     * A value above zero when a countdown starts is used in place of lightDuration.
     */
    public long remainingMs = 0;
    public boolean running = false;

    public RadarStatusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Read only when a countdown starts with no time left; one in progress keeps its time.
     */
    public void setDefaultLightDuration(long d) {
        this.lightDuration = d;
    }

    public class CountdownHandler extends Handler {

        public CountdownHandler(AppCompatImageView view) {
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // With 5000 ms, ticks leave 4000, 3000, 2000, 1000 and 0, so the view hides on the
            // fifth tick, about five seconds after the start.
            if (msg.what == 1) {
                remainingMs -= 1000;
                if (remainingMs <= 0) {
                    running = false;
                    setVisibility(View.INVISIBLE);
                    return;
                }
                sendEmptyMessageDelayed(1, 1000);
            }
        }
    }

    /**
     * The running guard keeps a second tick chain from starting. It is cleared only when the
     * countdown ends. With no time left set, the countdown runs lightDuration.
     */
    public final void startCountdown() {
        if (running) {
            Logger.debug("durationRun正在运行");
            return;
        }
        if (remainingMs <= 0) {
            remainingMs = lightDuration;
        }
        running = true;
        // The handler binds to the calling thread's looper, so startCountdown must run on a thread
        // with a Looper, such as the main thread.
        Handler handler = new CountdownHandler(this);
        handler.sendEmptyMessageDelayed(1, 1000);
    }
}
