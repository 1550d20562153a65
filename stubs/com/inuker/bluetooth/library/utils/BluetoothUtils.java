/*
 * Stand-in for com.inuker.bluetooth.library.utils.BluetoothUtils of the Bluetooth library
 * (com.inuker.bluetooth.library), which no registry serves: the receiver members the app calls.
 */
package com.inuker.bluetooth.library.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/** Registers receivers on the context BluetoothClient was made with, as the library does. */
public class BluetoothUtils {
    static Context context;

    /** Set by BluetoothClient's constructor. */
    public static void setContext(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (context == null || receiver == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
            // the library ignores a receiver that is not registered
        }
    }
}
