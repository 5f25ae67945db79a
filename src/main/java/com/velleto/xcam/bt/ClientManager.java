/*
 * Lazily creates one shared BluetoothClient with double-checked locking; the volatile field and
 * the second null check stop concurrent first calls from building two clients.
 */
package com.velleto.xcam.bt;

import android.app.Application;

import com.inuker.bluetooth.library.BluetoothClient;

public class ClientManager {
    private static volatile BluetoothClient mClient;

    public static BluetoothClient getClient(Application application) {
        if (mClient == null) {
            synchronized (ClientManager.class) {
                if (mClient == null) {
                    mClient = new BluetoothClient(application);
                }
            }
        }
        return mClient;
    }
}
