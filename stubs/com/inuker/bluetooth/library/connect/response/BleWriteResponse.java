/*
 * Stand-in for com.inuker.bluetooth.library.connect.response.BleWriteResponse of the Bluetooth
 * library (com.inuker.bluetooth.library), which no registry serves.
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    /** code 0 (Constants.REQUEST_SUCCESS) when done, negative otherwise. */
    void onResponse(int code);
}
