package util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zalritra.radar.activity.DebugActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import ble.BleSender;
import callback.ResponseCallback;
import protocol.ByteUtils;

/**
 * Sends one CLI line to the radar ("WriteCLI name v...", answered "OK"; "ReadCLI name", answered
 * "name v..."): the text as it is, unframed, with "\r\n" added when it has no line end, through
 * {@link BleSender#sendRaw}. With waitReply the callback gets the radar's answer once, as code 0
 * and the whole answer line's bytes (the link brings it in pieces), or BleSender's NOT_CONNECTED,
 * WRITE_FAILED or TIMEOUT (no whole line within BleSender.DEFAULT_TIMEOUT); without, code 0 once
 * the line is written. Nothing is called back once the activity is gone.
 * <p>
 * While the answer is awaited DebugActivity.debugActive is on, so BleSender hands what comes in
 * raw. It is turned off afterwards unless the remote-debug screen is open
 * ({@link #remoteDebugEnabled}), whose own traffic needs raw mode on.
 */
public class CommandSender {
    /** The remote-debug screen is open (RemoteDebugActivity and RemoteDebugV2Activity set it). */
    public static volatile boolean remoteDebugEnabled;

    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void send(final Activity activity, String cliText, boolean waitReply, final ResponseCallback cb) {
        String line = cliText.endsWith("\n") ? cliText : cliText + "\r\n";
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        Logger.info("CLI> " + line.trim());
        if (BleSender.connection == null) {
            finish(activity, cb, BleSender.NOT_CONNECTED, new byte[0]);
            return;
        }
        DebugActivity.debugActive = true;
        if (!waitReply) {
            BleSender.sendRaw(bytes, false, false, null, null);
            finish(activity, cb, 0, new byte[0]);
            return;
        }
        final ByteArrayOutputStream answer = new ByteArrayOutputStream();
        final boolean[] done = {false};
        final ResponseCallback collector = new ResponseCallback() {
            @Override
            public void onResponse(String cmd, int code, int dataLength, byte[] data) {
                if (done[0]) {
                    return;
                }
                if (code == 0) {
                    answer.write(data, 0, data.length);
                    byte[] got = answer.toByteArray();
                    if (got.length == 0 || got[got.length - 1] != '\n') {
                        return;
                    }
                }
                done[0] = true;
                Logger.info("CLI< " + (code == 0 ? answer.toString().trim() : "code " + code));
                finish(activity, cb, code, code == 0 ? answer.toByteArray() : new byte[0]);
            }
        };
        // A part-line that is never completed ends with TIMEOUT as well.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                collector.onResponse(BleSender.RAW, BleSender.TIMEOUT, 0, new byte[0]);
            }
        }, BleSender.DEFAULT_TIMEOUT + 500);
        BleSender.sendRaw(bytes, true, true, null, collector);
    }

    private static void finish(Activity activity, ResponseCallback cb, int code, byte[] data) {
        if (!remoteDebugEnabled) {
            DebugActivity.debugActive = false;
        }
        if (cb != null && (activity == null || !ByteUtils.isActivityDestroyed(activity))) {
            cb.onResponse(BleSender.RAW, code, data.length, data);
        }
    }
}
