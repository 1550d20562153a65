package ble;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.util.Arrays;

import util.AppIds;
import util.Logger;

/**
 * The BLE link: writes through the Bluetooth library on the radar's service and characteristic
 * ({@link AppIds#serviceUuid}, {@link AppIds#characterUuid}) in pieces of at most 20 bytes. What the
 * radar sends comes back as notifications, which the app hands to {@link BleSender#dispatch}.
 */
public class BleLink implements RadarLink {
    public static final int PIECE = 20;

    public final BluetoothClient client;
    public final String mac;

    public BleLink(BluetoothClient client, String mac) {
        this.client = client;
        this.mac = mac;
    }

    @Override
    public boolean write(byte[] bytes) {
        try {
            for (int off = 0; off < bytes.length; off += PIECE) {
                byte[] piece = Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + PIECE));
                client.write(mac, AppIds.serviceUuid, AppIds.characterUuid, piece, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (code != Constants.REQUEST_SUCCESS) {
                            Logger.error("BLE write failed: " + code);
                        }
                    }
                });
            }
            return true;
        } catch (RuntimeException e) {
            Logger.error("BLE write failed", e);
            return false;
        }
    }

    @Override
    public String address() {
        return mac;
    }
}
