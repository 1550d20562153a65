/*
 * Stand-in for com.inuker.bluetooth.library.Constants of the Bluetooth library
 * (com.inuker.bluetooth.library), which no registry serves: the codes the app and its callbacks use.
 */
package com.inuker.bluetooth.library;

public class Constants {
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;
    /** BleConnectStatusListener status of a link that came up. */
    public static final int STATUS_CONNECTED = 0x10;
    /** BleConnectStatusListener status of a link that went down. */
    public static final int STATUS_DISCONNECTED = 0x20;
}
