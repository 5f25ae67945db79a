// Stands in for the com.inuker BLE library (not served by a registry here); it hands on to android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

/** Result of write(). */
public interface BleWriteResponse {
    void onResponse(int code);
}
