package callback;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.MainActivity;

import java.io.File;

import util.DateUtil;
import util.Logger;
import util.ToastUtil;

/**
 * The new APK's download: progress to MainActivity.updateHandler (message 2, percent), then the
 * folder is remembered ("downDir", so a later offer of the same file installs it at once) and the
 * system installer is started.
 */
public class ApkDownloadCallback extends DownloadCallback {
    public final MainActivity activity;

    public ApkDownloadCallback(MainActivity activity, String dir, String fileName) {
        super(dir, fileName);
        this.activity = activity;
    }

    @Override
    public void onProgress(int percent) {
        activity.updateHandler.obtainMessage(2, percent).sendToTarget();
    }

    @Override
    public void onResponse(File file) {
        activity.updateHandler.obtainMessage(2, 100).sendToTarget();
        DateUtil.putString("downDir", dir);
        Logger.info("APK downloaded: " + file);
        DateUtil.installApk(activity, file);
    }

    @Override
    public void onError(Exception e) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        ToastUtil.show(activity.getString(R.string.download_fail));
    }
}
