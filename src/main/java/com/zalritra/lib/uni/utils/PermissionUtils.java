/*
 * Checks and requests storage access by Android version and reports through a CommonCallback held
 * in the static callback field. checkFileGranted answers at once when access is already held;
 * otherwise it opens the all-files settings page on Android 11 and later, or falls back to
 * requestPermission on older versions. The answers reach the host activity, which must pass the
 * settings result to checkSysFileResult.
 */
package com.zalritra.lib.uni.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalritra.lib.uni.CommonCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Storage permission for the file module. Android 11 and later ask for all-files access in the
 * system settings (result code 889, answered in {@link #checkSysFileResult}); earlier versions ask
 * for the runtime permissions (request code 888).
 */
public class PermissionUtils {
    public static final int REQUEST_PERMISSION = 888;
    public static final int REQUEST_SYS_FILE = 889;

    public static final String[] filePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** The caller waiting for the answer of a request that is under way. */
    public static CommonCallback callback;

    public static boolean checkFilePermission(Context context) {
        // From Android 11 on, only the all-files access flag counts; the two runtime permissions
        // are not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return missing(context, filePermissions).isEmpty();
    }

    public static void checkFileGranted(Context context, CommonCallback cb) {
        // Stored before any branch so that a later checkSysFileResult reaches this caller; a new
        // request replaces any earlier waiting one.
        callback = cb;
        if (checkFilePermission(context)) {
            cb.back(true, "granted");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The settings page can only be opened for a result from an Activity; any other
            // context fails at once.
            if (!(context instanceof Activity)) {
                cb.back(false, "no activity to ask from");
                return;
            }
            // The package URI opens this app's own entry in the settings list.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            ((Activity) context).startActivityForResult(intent, REQUEST_SYS_FILE);
            return;
        }
        requestPermission(context, filePermissions, cb);
    }

    public static void requestPermission(Context context, String[] permissions, CommonCallback cb) {
        callback = cb;
        List<String> missing = missing(context, permissions);
        if (missing.isEmpty()) {
            cb.back(true, "granted");
        } else if (context instanceof Activity) {
            // Only the missing permissions are asked for: with read granted and write not, only
            // write is requested.
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), REQUEST_PERMISSION);
        } else {
            cb.back(false, "no activity to ask from");
        }
    }

    /** Back from the all-files access settings: tells the waiting caller what was chosen. */
    public static void checkSysFileResult(Context context) {
        if (callback != null) {
            // The answer reflects the access state on return, not which button was tapped; with no
            // waiting caller nothing happens.
            boolean ok = checkFilePermission(context);
            callback.back(ok, ok ? "granted" : "denied");
        }
    }

    private static List<String> missing(Context context, String[] permissions) {
        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result.add(permission);
            }
        }
        return result;
    }
}
