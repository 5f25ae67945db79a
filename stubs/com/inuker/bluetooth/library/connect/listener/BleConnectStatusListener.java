// Stands in for the com.inuker BLE library (not served by a registry here); it hands on to android.bluetooth.
package com.inuker.bluetooth.library.connect.listener;

/**
 * Told when a device becomes usable (STATUS_CONNECTED, after service discovery) or is lost
 * (STATUS_DISCONNECTED). Called on the main thread.
 */
public abstract class BleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
