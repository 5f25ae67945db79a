// Stands in for the com.inuker BLE library (not served by a registry here); it hands on to android.bluetooth.
package com.inuker.bluetooth.library.connect.listener;

/** Told when the Bluetooth adapter is switched on (true) or off (false). Called on the main thread. */
public abstract class BluetoothStateListener {
    public abstract void onBluetoothStateChanged(boolean openOrClosed);
}
