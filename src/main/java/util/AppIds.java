package util;

import java.util.UUID;

/**
 * The radar's Bluetooth identifiers: the BLE service and the characteristic written and notified
 * ({@code serviceUuid}, {@code characterUuid}), and the classic serial-port profile
 * ({@code appUuid}) of the serial link.
 */
public class AppIds {
    public static final UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID characterUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID appUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
}
