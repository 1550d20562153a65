/*
 * Shows a short toast from any thread, with the application instance as its context. On the main
 * thread it shows at once; on any other thread it is posted to a handler on the main looper. A
 * null text, or an application instance that is not set, is only logged.
 */
package util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalritra.radar.MyApplication;

/**
 * Short toasts from any thread: the text is shown on the main thread with the application context.
 */
public class ToastUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(final String text) {
        if (MyApplication.instance == null || text == null) {
            Logger.error("toast without context: " + text);
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(MyApplication.instance, text, Toast.LENGTH_SHORT).show();
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MyApplication.instance, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
