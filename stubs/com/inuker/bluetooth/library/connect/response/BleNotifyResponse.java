// Stands in for the com.inuker BLE library (not served by a registry here); it hands on to android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

/** Result of notify() (onResponse) and, while subscribed, every value the device sends (onNotify). */
public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
