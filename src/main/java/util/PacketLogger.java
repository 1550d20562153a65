package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import callback.DownloadCallback;

import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.zalritra.radar.MyApplication;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import protocol.ByteUtils;

/**
 * The app's client of the vendor web server, and where radar packets are recorded.
 * <p>
 * Addresses: {@link #serverApi} (base of the JSON endpoints such as "/config/base"),
 * {@link #serverFile} (base of the downloadable files, ends with "/file/"), {@link #serverDown}
 * (the download site: "/ziliao/doc/..." pages and "/Ajax/download.ashx"), {@link #serverDebug}
 * (host:port of the remote-debug service). They start from SharedPreferences "config" (keys
 * "serverApi", "serverFile", "serverDown", "serverDebug", the ones WelcomeActivity.applyServerConfig
 * reads) and fall back to the vendor's addresses.
 * <p>
 * Endpoints this class calls itself: POST serverApi + "/radar/packet" (logPacket), POST
 * serverApi + "/radar/uploadLog" (uploadLog), multipart POST serverApi + "/upload/file"
 * (uploadFile). Every answer is JSON with an int "code", 0 for success.
 */
public class PacketLogger {

    public static final String DEFAULT_API = "http://203.0.113.10:81/api";
    public static final String DEFAULT_FILE = "http://203.0.113.10:81/file/";
    public static final String DEFAULT_DOWN = "http://www.vendor.example";
    public static final String DEFAULT_DEBUG = "203.0.113.10:33340";

    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static String serverApi = DEFAULT_API;
    public static String serverFile = DEFAULT_FILE;
    public static String serverDown = DEFAULT_DOWN;
    public static String serverDebug = DEFAULT_DEBUG;

    public static final OkHttpClient client = new OkHttpClient();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setWriteTimeout(30, TimeUnit.SECONDS);
        loadConfig(MyApplication.instance);
    }

    /** Reads the four addresses from SharedPreferences "config"; a missing one gets its default. */
    public static void loadConfig(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        serverApi = pick(config.getString("serverApi", ""), DEFAULT_API);
        serverFile = pick(config.getString("serverFile", ""), DEFAULT_FILE);
        serverDown = pick(config.getString("serverDown", ""), DEFAULT_DOWN);
        serverDebug = pick(config.getString("serverDebug", ""), DEFAULT_DEBUG);
    }

    private static String pick(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /** Host part of {@link #serverDebug}. */
    public static String debugHost() {
        int colon = serverDebug.lastIndexOf(':');
        return colon < 0 ? serverDebug : serverDebug.substring(0, colon);
    }

    /** Port part of {@link #serverDebug}; 33340 when it names none. */
    public static int debugPort() {
        int colon = serverDebug.lastIndexOf(':');
        return colon < 0 ? 33340 : Integer.parseInt(serverDebug.substring(colon + 1).trim());
    }

    /** base + path with exactly one '/' between them. */
    public static String join(String base, String path) {
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        if (!base.endsWith("/") && !path.startsWith("/")) {
            return base + "/" + path;
        }
        return base + path;
    }

    /**
     * Posts params as a JSON body to serverApi + path. The answer's body text goes to
     * callback.onResponse, a failed connection or a non-2xx status to callback.onError; both on
     * the main thread. A null callback ignores the answer.
     */
    public static void post(String path, JSONObject params, final StringCallback callback) {
        String body = params == null ? "{}" : params.toJSONString();
        final Request request = new Request.Builder()
                .url(join(serverApi, path))
                .post(RequestBody.create(JSON_TYPE, body))
                .build();
        Logger.debug("POST " + request.urlString() + " " + body);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request failed, IOException e) {
                deliverError(callback, request, e);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("HTTP " + response.code() + " " + request.urlString());
                    }
                    final String text = callback == null ? response.body().string()
                            : callback.parseNetworkResponse(response);
                    Logger.debug("answer " + request.urlString() + " " + text);
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(text);
                            }
                        });
                    }
                } catch (IOException e) {
                    deliverError(callback, request, e);
                }
            }
        });
    }

    private static void deliverError(final StringCallback callback, final Request request, final Exception e) {
        Logger.error("request failed: " + request.urlString() + " " + e);
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(request, e);
            }
        });
    }

    /**
     * Uploads one file (multipart fields "type" and "file") to serverApi + "/upload/file" and
     * returns the server's answer, whose JSON carries the stored file's id in data.id. Blocks, so
     * call it off the main thread. Returns null when the request fails.
     */
    public static Response uploadFile(String path, String type) {
        File file = new File(path);
        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("type", type)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        Request request = new Request.Builder().url(join(serverApi, "/upload/file")).post(body).build();
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            Logger.error("upload failed: " + path + " " + e);
            return null;
        }
    }

    /**
     * Sends one piece of the radar's log (blocks of 16 bytes) as it came for command cmd, with the
     * number of entries that were asked for, to serverApi + "/radar/uploadLog".
     */
    public static void uploadLog(String cmd, long count, byte[] data) {
        JSONObject params = new JSONObject();
        params.put("cmd", cmd);
        params.put("count", count);
        params.put("data", ByteUtils.toHexString(data));
        post("/radar/uploadLog", params, quiet("uploadLog"));
    }

    /**
     * Records one radar reply: a log line, and a POST to serverApi + "/radar/packet" with the
     * command, the request's payload (hex, may be null) and the reply's data (hex).
     */
    public static void logPacket(String cmd, String param, byte[] data) {
        String dataHex = ByteUtils.toHexString(data);
        Logger.info("packet " + cmd + " param=" + param + " data=" + dataHex);
        JSONObject params = new JSONObject();
        params.put("cmd", cmd);
        params.put("param", param);
        params.put("data", dataHex);
        post("/radar/packet", params, quiet("logPacket"));
    }

    private static StringCallback quiet(final String what) {
        return new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                Logger.error(what + " failed: " + e);
            }

            @Override
            public void onResponse(Object response) {
                Logger.debug(what + ": " + response);
            }
        };
    }

    /**
     * Downloads url (a name without "http" is taken under serverFile) into callback.dir as
     * callback.fileName, reporting progress, then the file or the error (main thread).
     */
    public static void download(String url, final DownloadCallback callback) {
        if (!url.startsWith("http")) {
            url = join(serverFile, url);
        }
        final Request request = new Request.Builder().url(url).build();
        Logger.debug("download " + url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request failed, final IOException e) {
                deliverDownloadError(callback, e);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("HTTP " + response.code() + " " + request.urlString());
                    }
                    File dir = new File(callback.dir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    final File target = new File(dir, callback.fileName);
                    long total = response.body().contentLength();
                    long done = 0;
                    int lastPercent = -1;
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        byte[] buff = new byte[8192];
                        int read;
                        while ((read = in.read(buff)) != -1) {
                            out.write(buff, 0, read);
                            done += read;
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                final int p = percent;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(p);
                                    }
                                });
                            }
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(target);
                        }
                    });
                } catch (IOException e) {
                    deliverDownloadError(callback, e);
                }
            }
        });
    }

    private static void deliverDownloadError(final DownloadCallback callback, final Exception e) {
        Logger.error("download failed: " + e);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }
}
