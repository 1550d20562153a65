/*
 * Stand-in for com.inuker.bluetooth.library.model.BleGattProfile of the Bluetooth library
 * (com.inuker.bluetooth.library), which no registry serves: the services a connected radar offers.
 */
package com.inuker.bluetooth.library.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleGattProfile {
    public final List<UUID> services = new ArrayList<>();

    public BleGattProfile(List<UUID> services) {
        this.services.addAll(services);
    }
}
