/*
 * Writes info-level messages to Android's log under one fixed tag.
 */
package com.zalritra.lib.uni.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "MzbUni";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }
}
