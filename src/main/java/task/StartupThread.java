package task;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zalritra.radar.MyApplication;

import config.AppConfig;
import state.ConnectionState;
import util.DateUtil;
import util.Logger;

/**
 * Start-up work MyApplication runs off the main thread: sets {@code ConnectionState.debugMode} and
 * {@code advancedMode} from the build being debuggable ({@code ApplicationInfo.FLAG_DEBUGGABLE})
 * and fills in {@code AppConfig.buildInfo}.
 */
public class StartupThread extends Thread {

    public StartupThread() {
        super("startup");
    }

    @Override
    public void run() {
        Context context = MyApplication.instance;
        if (context == null) {
            return;
        }
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        ConnectionState.debugMode = debuggable;
        ConnectionState.advancedMode = debuggable;
        AppConfig.buildInfo = DateUtil.getAppVersion() + " (" + DateUtil.getVersionCode() + ") "
                + (debuggable ? "debug" : "release");
        Logger.info("start-up: " + AppConfig.buildInfo);
    }
}
