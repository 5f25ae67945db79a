// Stands in for the com.inuker BLE library (not served by a registry here); it hands on to android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/** Result of connect(): REQUEST_SUCCESS with the discovered services, or REQUEST_FAILED with null. */
public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile data);
}
