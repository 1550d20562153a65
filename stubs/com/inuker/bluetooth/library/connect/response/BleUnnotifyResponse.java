/*
 * Stand-in for com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse of the Bluetooth
 * library (com.inuker.bluetooth.library), which no registry serves.
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleUnnotifyResponse {
    /** code 0 (Constants.REQUEST_SUCCESS) when done, negative otherwise. */
    void onResponse(int code);
}
