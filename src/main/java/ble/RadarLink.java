package ble;

/**
 * A link to the radar that {@link BleSender} writes through: the Bluetooth library's BLE link
 * ({@link BleLink}) or the classic serial link ({@link ChatService}).
 */
public interface RadarLink {
    /** Writes the bytes as they are; false when they could not be handed to the link. */
    boolean write(byte[] bytes);

    /** The radar's Bluetooth address. */
    String address();
}
