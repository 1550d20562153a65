package action;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.AboutActivity;

import util.DateUtil;
import util.Logger;
import util.ToastUtil;
import util.UpdateManager;

/**
 * AboutActivity's "check update": UpdateManager names the APK the download address serves now. A
 * newer version code than this app's goes to {@link AboutActivity#downloadAndInstall}; otherwise a
 * toast says the app is up to date, or that the check failed (no answer).
 */
public class UpdateCheckListener implements UpdateManager.Listener {
    public final AboutActivity activity;

    public UpdateCheckListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String fileName, int length) {
        if (activity.isFinishing()) {
            return;
        }
        if (fileName == null) {
            ToastUtil.show(activity.getString(R.string.check_update_fail));
            return;
        }
        int code = UpdateManager.versionCodeOf(fileName);
        Logger.info("current APK " + fileName + " (" + length + " bytes, version " + code + ")");
        if (code > DateUtil.getVersionCode()) {
            AboutActivity.downloadAndInstall(activity, fileName, length);
        } else {
            ToastUtil.show(activity.getString(R.string.already_newest_ver));
        }
    }
}
