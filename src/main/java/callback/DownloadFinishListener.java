package callback;

import com.zalritra.radar.activity.MainActivity;

import util.DateUtil;
import util.Logger;
import util.PacketLogger;
import util.UpdateManager;

/**
 * UpdateManager's answer for MainActivity (the APK the download address serves now): when it is
 * newer than this app, its address becomes MainActivity.apkUrl. The offer itself comes with the
 * "/app/checkAppVer" answer (AppVersionCallback).
 */
public class DownloadFinishListener implements UpdateManager.Listener {
    public final MainActivity activity;

    public DownloadFinishListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String fileName, int length) {
        if (fileName == null) {
            Logger.error("current APK unknown");
            return;
        }
        int code = UpdateManager.versionCodeOf(fileName);
        Logger.info("current APK " + fileName + " (" + length + " bytes, version " + code + ")");
        if (code > DateUtil.getVersionCode()) {
            activity.apkUrl = PacketLogger.join(PacketLogger.serverFile, fileName);
        }
    }
}
