package listener;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.WindowManager;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.AppParaSettingActivity;
import com.zalritra.radar.fragment.SoftwareManagerFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ble.BleSender;
import callback.ResponseCallback;
import util.AppState;
import util.Logger;

/**
 * "Confirm" of the software tab's update: sends the firmware file to the radar. {@link #sendFirmware}
 * is also the one-key update's (FirmwareDownloadCallback).
 * <p>
 * Firmware commands (big-endian fields; each answered with status 0 before the next is sent):
 * <pre>
 *   00F0  begin    {image length int32, packet count int16}
 *   00F1  packet   {index int16, up to PACKET_SIZE bytes of the image}
 *   00F2  end      {sum of the image's bytes, low 16 bits} - the radar checks and takes the image
 *   00F9  cancel   {} - the radar drops what it got
 * </pre>
 * Between packets it pauses AppParaSettingActivity.updateDelay ms. It reports through the handler
 * (SoftwareManagerFragment's UpdateHandler, MainActivity's MainHandler): 1 progress text, 2 close
 * the progress, 3 a toast, 4 done (the handler re-reads the version), 5 send the cancel (00F9),
 * 6 drop the link (a packet went unanswered). Clearing AppState.isUpdating (the progress's cancel
 * button) stops it before the next packet.
 */
public class UpdateConfirmListener implements DialogInterface.OnClickListener {
    public static final String CMD_BEGIN = "00F0";
    public static final String CMD_PACKET = "00F1";
    public static final String CMD_END = "00F2";
    public static final int PACKET_SIZE = 128;
    public static final int PACKET_TIMEOUT = 3000;

    public final SoftwareManagerFragment fragment;
    public final File file;

    public UpdateConfirmListener(SoftwareManagerFragment fragment, File file) {
        this.fragment = fragment;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        sendFirmware(fragment.getActivity(), file, fragment.handler);
    }

    /** Sends file to the radar on a thread of its own, reporting to handler as the class comment says. */
    public static void sendFirmware(final Activity activity, final File file, final Handler handler) {
        AppState.getInstance().isUpdating = true;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.obtainMessage(1, activity.getString(R.string.updating_progress, 0)).sendToTarget();
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(activity, file, handler);
            }
        }, "firmware-update").start();
    }

    static void send(Activity activity, File file, Handler handler) {
        AppState state = AppState.getInstance();
        byte[] image;
        try {
            image = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            fail(activity, handler, activity.getString(R.string.file_no_exist));
            return;
        }
        int count = (image.length + PACKET_SIZE - 1) / PACKET_SIZE;
        int code = request(CMD_BEGIN, new byte[]{(byte) (image.length >> 24), (byte) (image.length >> 16),
                (byte) (image.length >> 8), (byte) image.length, (byte) (count >> 8), (byte) count});
        if (code != 0) {
            fail(activity, handler, code);
            return;
        }
        int shown = 0;
        int sum = 0;
        for (int i = 0; i < count; i++) {
            if (!state.isUpdating) {
                handler.sendEmptyMessage(5);
                return;
            }
            byte[] chunk = Arrays.copyOfRange(image, i * PACKET_SIZE, Math.min(image.length, (i + 1) * PACKET_SIZE));
            for (byte b : chunk) {
                sum += b & 0xFF;
            }
            byte[] data = new byte[chunk.length + 2];
            data[0] = (byte) (i >> 8);
            data[1] = (byte) i;
            System.arraycopy(chunk, 0, data, 2, chunk.length);
            code = request(CMD_PACKET, data);
            if (code != 0) {
                fail(activity, handler, code);
                return;
            }
            int percent = (i + 1) * 100 / count;
            if (percent != shown && state.isUpdating) {
                shown = percent;
                handler.obtainMessage(1, activity.getString(R.string.updating_progress, percent)).sendToTarget();
            }
            try {
                Thread.sleep(AppParaSettingActivity.updateDelay);
            } catch (InterruptedException e) {
                state.isUpdating = false;
            }
        }
        if (!state.isUpdating) {
            handler.sendEmptyMessage(5);
            return;
        }
        code = request(CMD_END, new byte[]{(byte) (sum >> 8), (byte) sum});
        if (code != 0) {
            fail(activity, handler, code);
            return;
        }
        Logger.info("firmware sent: " + file.getName() + " " + image.length + " bytes");
        handler.sendEmptyMessage(2);
        handler.sendEmptyMessage(4);
    }

    /** Sends one command and waits for its answer's code (TIMEOUT when none comes). */
    static int request(String cmd, byte[] data) {
        final int[] code = {BleSender.TIMEOUT};
        final CountDownLatch done = new CountDownLatch(1);
        BleSender.sendCommandWithTimeout(cmd, data, PACKET_TIMEOUT, false, new ResponseCallback() {
            @Override
            public void onResponse(String c, int status, int dataLength, byte[] reply) {
                code[0] = status;
                done.countDown();
            }
        });
        try {
            done.await(PACKET_TIMEOUT + 2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return code[0];
    }

    static void fail(Activity activity, Handler handler, int code) {
        fail(activity, handler, activity.getString(R.string.update_fail_code, code));
        if (code == BleSender.TIMEOUT) {
            handler.sendEmptyMessage(6);
        }
    }

    static void fail(Activity activity, Handler handler, String text) {
        Logger.error("firmware update failed: " + text);
        AppState.getInstance().isUpdating = false;
        handler.sendEmptyMessage(2);
        handler.obtainMessage(3, text).sendToTarget();
    }
}
