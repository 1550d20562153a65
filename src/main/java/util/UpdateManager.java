package util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the app's download address (serverDown + "/Ajax/download.ashx?id=...") which APK is the
 * current one, without downloading it: the server answers with (or redirects to) the APK; its file
 * name (Content-Disposition, else the last part of the final URL) carries the version code, see
 * {@link #versionCodeOf}, and Content-Length is its length. Both go to {@link #listener} on the
 * main thread; a failure gives a null name and length 0.
 */
public class UpdateManager extends Thread {

    /** What UpdateManager reports to (DownloadFinishListener, UpdateCheckListener). */
    public interface Listener {
        void onResult(String fileName, int length);
    }

    public final Context context;
    public final String url;
    public Listener listener;

    public UpdateManager(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void run() {
        String fileName = null;
        int length = 0;
        try {
            Response response = PacketLogger.client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                if (response.isSuccessful()) {
                    fileName = fileNameOf(response);
                    length = (int) response.body().contentLength();
                } else {
                    Logger.error("update check: HTTP " + response.code() + " " + url);
                }
            } finally {
                response.body().close();
            }
        } catch (Exception e) {
            Logger.error("update check failed: " + url + " " + e);
        }
        final String name = fileName;
        final int len = length;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(name, len);
                }
            }
        });
    }

    static String fileNameOf(Response response) {
        String disposition = response.header("Content-Disposition");
        if (disposition != null) {
            Matcher m = Pattern.compile("filename=\"?([^\";]+)\"?").matcher(disposition);
            if (m.find()) {
                return m.group(1).trim();
            }
        }
        String path = response.request().httpUrl().encodedPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The version code an APK file name carries: its last group of digits before ".apk"
     * ("radar_v1.3_25.apk" gives 25); -1 when it has none.
     */
    public static int versionCodeOf(String fileName) {
        if (fileName == null) {
            return -1;
        }
        String base = fileName.toLowerCase().endsWith(".apk")
                ? fileName.substring(0, fileName.length() - 4) : fileName;
        Matcher m = Pattern.compile("(\\d+)(?!.*\\d)").matcher(base);
        try {
            return m.find() ? Integer.parseInt(m.group(1)) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
