/*
 * Stand-in for com.inuker.bluetooth.library.connect.response.BleNotifyResponse of the Bluetooth
 * library (com.inuker.bluetooth.library), which no registry serves.
 */
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    /** A notification of the characteristic: one piece (at most 20 bytes) the radar sent. */
    void onNotify(UUID service, UUID character, byte[] value);

    /** code 0 once notifications are on. */
    void onResponse(int code);
}
