// Stands in for the com.inuker BLE library (not served by a registry here); it hands on to android.bluetooth.
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The services a device offered when it was connected. */
public class BleGattProfile {
    private final List<BluetoothGattService> services;

    public BleGattProfile(List<BluetoothGattService> services) {
        this.services = services == null
                ? Collections.<BluetoothGattService>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(services));
    }

    public List<BluetoothGattService> getServices() {
        return services;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BleGattProfile{");
        for (int i = 0; i < services.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(services.get(i).getUuid());
        }
        return sb.append('}').toString();
    }
}
