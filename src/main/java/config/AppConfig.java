package config;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Facts about the running build. {@code buildInfo} ("versionName (versionCode) debug|release") is
 * filled in by task.StartupThread.
 */
public class AppConfig {
    public static volatile String buildInfo = "unknown";

    /**
     * Bugly's settings for MyApplication. Bugly sends reports to the address in the {@code config}
     * preferences' {@code serverBugly} key; while that is empty it is initialised without uploads
     * (crashes are still caught and written under log/ by CrashHandler), so it opens no connection.
     */
    public static CrashReport.UserStrategy buglyStrategy(Context context) {
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        String server = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("serverBugly", "");
        if (TextUtils.isEmpty(server)) {
            strategy.setUploadProcess(false);
        } else {
            CrashReport.setServerUrl(server);
        }
        return strategy;
    }
}
