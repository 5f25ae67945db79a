// Stands in for the com.inuker BLE library (not served by a registry here); it hands on to android.bluetooth.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

/** A device seen during a search. Two results are equal when their addresses are equal. */
public class SearchResult {
    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;

    private final String name;

    public SearchResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this(device, rssi, scanRecord, null);
    }

    /** advertisedName is the local name from the advertisement, used when the device has none. */
    public SearchResult(BluetoothDevice device, int rssi, byte[] scanRecord, String advertisedName) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        String deviceName = null;
        if (device != null) {
            try {
                deviceName = device.getName();
            } catch (SecurityException e) {
                deviceName = null;
            }
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = advertisedName;
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = localNameOf(scanRecord);
        }
        this.name = deviceName == null ? "" : deviceName;
    }

    /** Reads the local name (AD type 0x09 complete, else 0x08 shortened) from raw advertising data. */
    private static String localNameOf(byte[] record) {
        if (record == null) {
            return null;
        }
        String shortened = null;
        int i = 0;
        while (i < record.length) {
            int length = record[i] & 0xff;
            if (length == 0 || i + length >= record.length) {
                break;
            }
            int type = record[i + 1] & 0xff;
            if (type == 0x09 || type == 0x08) {
                String value = new String(record, i + 2, length - 1, StandardCharsets.UTF_8);
                if (type == 0x09) {
                    return value;
                }
                shortened = value;
            }
            i += length + 1;
        }
        return shortened;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return device != null ? device.getAddress() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SearchResult)) {
            return false;
        }
        return getAddress().equals(((SearchResult) o).getAddress());
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }

    @Override
    public String toString() {
        return "SearchResult{name=" + name + ", address=" + getAddress() + ", rssi=" + rssi + "}";
    }
}
