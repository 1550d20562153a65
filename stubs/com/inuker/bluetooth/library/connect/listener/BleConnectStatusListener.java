/*
 * Stand-in for com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener of the
 * Bluetooth library (com.inuker.bluetooth.library), which no registry serves.
 */
package com.inuker.bluetooth.library.connect.listener;

/** Told when a radar's link changes: status 16 (Constants.STATUS_CONNECTED) or 32 (STATUS_DISCONNECTED). */
public abstract class BleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
