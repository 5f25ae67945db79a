/*
 * Connects a simulated gimbal for Robolectric tests. connect enables the shadow adapter, clears
 * ClientManager's static client and registers the application's own private status listener for
 * MAC. It then lets the app's client open a GATT connection and gives that connection a service
 * with the app's write and notify characteristics before reporting the link as up. The returned
 * object only reads back the bytes the app last wrote.
 */
package com.velleto.xcam.extras;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.velleto.xcam.application.XcamApplication;
import com.velleto.xcam.bt.ClientManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** A 2s device on Robolectric's Bluetooth shadows, connected through the app's own client and status listener. */
public final class Gimbal {
    /**
     * The one address used for the registration, the connect call and notifyConnection, so the
     * app's listener matches the link it opened.
     */
    public static final String MAC = "00:11:22:33:44:55";
    private final BluetoothGatt gatt;

    private Gimbal(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public static Gimbal connect(XcamApplication app) throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Field client = ClientManager.class.getDeclaredField("mClient"); // one client per app, as in a new process
        client.setAccessible(true);
        // Clearing the static field means the getClient calls below do not reuse a client left
        // from an earlier test's application.
        client.set(null, null);
        Field listener = XcamApplication.class.getDeclaredField("mBleConnectStatusListener");
        listener.setAccessible(true);
        // The listener is read from the application by reflection, so connection events reach the
        // app's own handling rather than a test double.
        ClientManager.getClient(app).registerConnectStatusListener(MAC, (BleConnectStatusListener) listener.get(app));
        ClientManager.getClient(app).connect(MAC, null);
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        // The last GATT in the shadow's list is the one the connect call just opened; earlier
        // connections to the same address stay listed ahead of it.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(XcamApplication.UUID_蓝牙服务, 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(XcamApplication.UUID_蓝牙写通道,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(XcamApplication.UUID_蓝牙读通道,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        // The service is added before notifyConnection so the discovery that follows the
        // connection finds both characteristics.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(MAC);
        // Runs the main-looper tasks due now, so the connection callbacks have been delivered
        // before the gimbal is returned.
        idleFor(0);
        return new Gimbal(gatt);
    }

    /** The bytes last written to the device's write characteristic, or null. */
    public byte[] lastWrite() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due; zero only
     * runs what is already due.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
