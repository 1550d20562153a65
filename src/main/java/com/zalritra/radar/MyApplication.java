/*
 * Runs at application start: it records the context in instance, starts Bugly crash reporting and
 * creates the app's folders under the app-specific external files directory. It then installs the
 * process-wide crash handler and starts StartupThread. The directory paths are static fields that
 * hold values only after onCreate has run.
 */
package com.zalritra.radar;

import android.app.Application;
import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

import task.StartupThread;

import util.CrashHandler;
import util.ExceptionLogger;
import util.Logger;

/**
 * 在此处初始化数据
 */
public class MyApplication extends Application {

    public static String logDir;
    public static String radarLogDir;
    public static String pdfDir;
    public static String softDir;
    public static String cmdTmpDir;
    public static Context instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true, config.AppConfig.buglyStrategy(this));

        // Every path ends in a slash so file names can be appended directly; each folder is
        // created only when it does not exist yet.
        String rootPath = getExternalFilesDir(null) + "/radar/";
        logDir = rootPath + "log/";
        pdfDir = rootPath + "pdf/";
        softDir = rootPath + "soft/";
        cmdTmpDir = rootPath + "cmdTmpFile/";
        File file = new File(logDir);
        if (!file.exists()) {
            Logger.info("创建目录：" + logDir);
            file.mkdirs();
        }
        if (!new File(pdfDir).exists()) {
            new File(pdfDir).mkdirs();
        }
        if (!new File(softDir).exists()) {
            new File(softDir).mkdirs();
        }
        if (!new File(cmdTmpDir).exists()) {
            new File(cmdTmpDir).mkdirs();
        }
        radarLogDir = rootPath + "radarLog/";
        if (!new File(radarLogDir).exists()) {
            Logger.info("创建目录：" + radarLogDir);
            new File(radarLogDir).mkdirs();
        }
        // The exception logger gets its folder before the crash handler is installed, so any
        // uncaught exception after that point already has a log folder set.
        ExceptionLogger.logDir = logDir;
        CrashHandler crashHandler = CrashHandler.INSTANCE;
        crashHandler.context = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        new StartupThread().start();
    }


    //是否启用校验，默认true
    public static boolean verifyEnabled = true;

    //管理员密码验证标记，作用域为整个应用进程
    public static boolean adminVerified = false;
}
