// Stands in for the com.inuker BLE library (not served by a registry here); it hands on to android.bluetooth.
package com.inuker.bluetooth.library;

/** Result and status codes used by the callers. */
public final class Constants {
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;

    public static final int STATUS_CONNECTED = 0x10;
    public static final int STATUS_DISCONNECTED = 0x20;

    private Constants() {
    }
}
