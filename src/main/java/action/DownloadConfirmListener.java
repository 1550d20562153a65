/*
 * Starts an APK download once the user confirms. onClick closes the dialog, builds a platform
 * DownloadManager request from url and fileName, enqueues it, and stores the returned id in a
 * static field of the completion receiver so that receiver can tell this download apart. An
 * exception at any step is logged and reported with a failure toast instead of the progress toast.
 */
package action;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;

import com.zalritra.radar.R;
import com.zalritra.radar.reciever.DownLoadCompleteReceiver;

import util.ExceptionLogger;
import util.Logger;
import util.ToastUtil;

/**
 * "Confirm" of AboutActivity's new-APK offer: hands the download to the platform DownloadManager
 * (into the app's external Download folder as {@code fileName}) and keeps its id in
 * DownLoadCompleteReceiver.downloadId, which installs the APK when that download completes.
 */
public class DownloadConfirmListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String fileName;
    public final String url;

    public DownloadConfirmListener(Activity activity, String fileName, String url) {
        this.activity = activity;
        this.fileName = fileName;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog closes before anything else, so it is gone whether the download starts or
        // fails.
        dialog.dismiss();
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // Only one id is kept: confirming again overwrites the id of an earlier download.
            DownLoadCompleteReceiver.downloadId = manager.enqueue(request);
            Logger.info("APK download " + DownLoadCompleteReceiver.downloadId + ": " + url);
            ToastUtil.show(activity.getString(R.string.has_change_to_back_down));
        } catch (Exception e) {
            ExceptionLogger.log(e);
            ToastUtil.show(activity.getString(R.string.download_fail));
        }
    }
}
