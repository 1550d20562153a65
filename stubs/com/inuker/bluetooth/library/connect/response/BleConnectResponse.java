/*
 * Stand-in for com.inuker.bluetooth.library.connect.response.BleConnectResponse of the Bluetooth
 * library (com.inuker.bluetooth.library), which no registry serves.
 */
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectResponse {
    /** code 0 (Constants.REQUEST_SUCCESS) with the radar's services, or a negative code. */
    void onResponse(int code, BleGattProfile profile);
}
