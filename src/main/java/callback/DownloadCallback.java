package callback;

import java.io.File;

/**
 * What {@code util.PacketLogger.download} reports to: it saves the answer as {@link #fileName} in
 * {@link #dir}, calls {@link #onProgress} as the bytes arrive (percent of the announced length,
 * 0..100) and then {@link #onResponse} with the saved file, or {@link #onError} on failure. All
 * three run on the main thread. ApkDownloadCallback and FirmwareDownloadCallback extend it.
 */
public abstract class DownloadCallback {
    public final String dir;
    public final String fileName;

    public DownloadCallback(String dir, String fileName) {
        this.dir = dir;
        this.fileName = fileName;
    }

    public void onProgress(int percent) {
    }

    public abstract void onResponse(File file);

    public abstract void onError(Exception e);
}
