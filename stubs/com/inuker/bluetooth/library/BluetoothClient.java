// Stands in for the com.inuker BLE library (not served by a registry here); it hands on to android.bluetooth.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth LE client: LE scans, one GATT connection per address, and a serial queue of GATT
 * operations per connection. All state lives on the main thread; every answer to the caller is
 * posted to the main looper.
 */
public class BluetoothClient {
    private static final String TAG = "BluetoothClient";

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final long CONNECT_TIMEOUT_MS = 30000;
    private static final long OPERATION_TIMEOUT_MS = 10000;

    /** Request kinds, as bits for clearRequest's type mask (0 clears every kind). */
    private static final int KIND_READ = 0x1;
    private static final int KIND_WRITE = 0x2;
    private static final int KIND_NOTIFY = 0x4;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Map<String, Connection> connections = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private final List<BluetoothStateListener> stateListeners = new ArrayList<>();
    private BroadcastReceiver stateReceiver;
    private Search currentSearch;

    public BluetoothClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    // ---------------------------------------------------------------- adapter and state

    @SuppressWarnings("deprecation")
    private BluetoothAdapter adapter() {
        BluetoothAdapter adapter = null;
        try {
            BluetoothManager manager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                adapter = manager.getAdapter();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no BluetoothManager", e);
        }
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter;
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = adapter();
        try {
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * The real client also has unregisterBluetoothStateListener. This stub has no way to remove a
     * state listener or the receiver that ensureStateReceiver registers, so both stay for the
     * lifetime of the client's context.
     */
    public void registerBluetoothStateListener(final BluetoothStateListener listener) {
        if (listener == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!stateListeners.contains(listener)) {
                    stateListeners.add(listener);
                }
                ensureStateReceiver();
            }
        });
    }

    private void ensureStateReceiver() {
        if (stateReceiver != null) {
            return;
        }
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    return;
                }
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    dispatchState(true);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    dispatchState(false);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(stateReceiver, filter);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot listen for adapter state", e);
            stateReceiver = null;
        }
    }

    private void dispatchState(final boolean on) {
        for (final BluetoothStateListener listener : new ArrayList<>(stateListeners)) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onBluetoothStateChanged(on);
                }
            });
        }
    }

    // ---------------------------------------------------------------- search

    public void search(final SearchRequest request, final SearchResponse response) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (currentSearch != null) {
                    cancelSearch(currentSearch);
                }
                Search search = new Search(request, response);
                currentSearch = search;
                if (response != null) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            response.onSearchStarted();
                        }
                    });
                }
                startRound(search);
            }
        });
    }

    public void stopSearch() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (currentSearch != null) {
                    cancelSearch(currentSearch);
                }
            }
        });
    }

    private void startRound(final Search search) {
        // Only LE scan rounds run here, one per entry of getLeScanDurations. The real client also
        // runs classic Bluetooth discovery for the classic tasks of a request, and this stub never
        // does.
        List<Integer> rounds = search.request != null
                ? search.request.getLeScanDurations() : new ArrayList<Integer>();
        if (search.round >= rounds.size()) {
            finishSearch(search, false);
            return;
        }
        BluetoothLeScanner scanner = null;
        BluetoothAdapter adapter = adapter();
        try {
            if (adapter != null && adapter.isEnabled()) {
                scanner = adapter.getBluetoothLeScanner();
            }
        } catch (SecurityException e) {
            scanner = null;
        }
        if (scanner == null) {
            Log.w(TAG, "LE scanner unavailable");
            finishSearch(search, true);
            return;
        }
        search.seen.clear();
        search.scanner = scanner;
        search.callback = new RoundCallback(search);
        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanner.startScan(null, settings, search.callback);
        } catch (SecurityException | IllegalStateException | IllegalArgumentException e) {
            Log.w(TAG, "startScan refused", e);
            search.callback = null;
            finishSearch(search, true);
            return;
        }
        search.roundEnd = new Runnable() {
            @Override
            public void run() {
                if (currentSearch != search) {
                    return;
                }
                stopScan(search);
                search.round++;
                startRound(search);
            }
        };
        handler.postDelayed(search.roundEnd, rounds.get(search.round));
    }

    private void stopScan(Search search) {
        if (search.roundEnd != null) {
            handler.removeCallbacks(search.roundEnd);
            search.roundEnd = null;
        }
        if (search.scanner != null && search.callback != null) {
            try {
                search.scanner.stopScan(search.callback);
            } catch (SecurityException | IllegalStateException e) {
                Log.w(TAG, "stopScan refused", e);
            }
        }
        search.callback = null;
    }

    private void cancelSearch(Search search) {
        finishSearch(search, true);
    }

    private void finishSearch(Search search, final boolean canceled) {
        stopScan(search);
        if (currentSearch == search) {
            currentSearch = null;
        }
        final SearchResponse response = search.response;
        if (response == null) {
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                if (canceled) {
                    response.onSearchCanceled();
                } else {
                    response.onSearchStopped();
                }
            }
        });
    }

    private void onScanResult(Search search, RoundCallback callback, ScanResult result) {
        if (currentSearch != search || search.callback != callback || result == null) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        if (device == null || device.getAddress() == null || !search.seen.add(device.getAddress())) {
            return;
        }
        ScanRecord record = result.getScanRecord();
        final SearchResult found = new SearchResult(device, result.getRssi(),
                record != null ? record.getBytes() : null,
                record != null ? record.getDeviceName() : null);
        final SearchResponse response = search.response;
        if (response != null) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    response.onDeviceFounded(found);
                }
            });
        }
    }

    private static final class Search {
        final SearchRequest request;
        final SearchResponse response;
        final Set<String> seen = new HashSet<>();
        int round;
        BluetoothLeScanner scanner;
        RoundCallback callback;
        Runnable roundEnd;

        Search(SearchRequest request, SearchResponse response) {
            this.request = request;
            this.response = response;
        }
    }

    /** One per scan round, so results from a finished round are recognised and dropped. */
    private final class RoundCallback extends ScanCallback {
        private final Search search;

        RoundCallback(Search search) {
            this.search = search;
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    BluetoothClient.this.onScanResult(search, RoundCallback.this, result);
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (results == null) {
                return;
            }
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "LE scan failed: " + errorCode);
        }
    }

    // ---------------------------------------------------------------- connection

    public void registerConnectStatusListener(final String mac, final BleConnectStatusListener listener) {
        // The real client also has unregisterConnectStatusListener. This stub cannot remove a
        // listener, so once added it hears every later STATUS_CONNECTED and STATUS_DISCONNECTED
        // for that address.
        if (mac == null || listener == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                String key = key(mac);
                List<BleConnectStatusListener> list = statusListeners.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    statusListeners.put(key, list);
                }
                if (!list.contains(listener)) {
                    list.add(listener);
                }
            }
        });
    }

    /**
     * Only connect(mac, response) exists here. It makes one attempt, with one fixed 30 s limit
     * (CONNECT_TIMEOUT_MS) that covers both the connection and service discovery. The real client
     * also takes BleConnectOptions, with separate retry counts and timeouts for those two steps.
     */
    public void connect(final String mac, final BleConnectResponse response) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                doConnect(mac, response);
            }
        });
    }

    private void doConnect(String mac, final BleConnectResponse response) {
        final String key = key(mac);
        Connection existing = connections.get(key);
        if (existing != null) {
            if (existing.state == Connection.READY) {
                answerConnect(response, Constants.REQUEST_SUCCESS, existing.profile);
            } else if (response != null) {
                existing.pendingConnect.add(response);
            }
            return;
        }
        BluetoothAdapter adapter = adapter();
        BluetoothDevice device = null;
        try {
            if (adapter != null && adapter.isEnabled() && BluetoothAdapter.checkBluetoothAddress(key)) {
                device = adapter.getRemoteDevice(key);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            device = null;
        }
        if (device == null) {
            answerConnect(response, Constants.REQUEST_FAILED, null);
            return;
        }
        final Connection connection = new Connection(key);
        if (response != null) {
            connection.pendingConnect.add(response);
        }
        connections.put(key, connection);
        BluetoothGatt gatt;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                gatt = device.connectGatt(context, false, connection.callback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(context, false, connection.callback);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "connectGatt refused", e);
            gatt = null;
        }
        if (gatt == null) {
            lose(connection);
            return;
        }
        if (connection.gatt == null) {
            connection.gatt = gatt;
        }
        connection.timeout = new Runnable() {
            @Override
            public void run() {
                if (connection.state != Connection.READY && connections.get(key) == connection) {
                    Log.w(TAG, "connect timed out: " + key);
                    lose(connection);
                }
            }
        };
        handler.postDelayed(connection.timeout, CONNECT_TIMEOUT_MS);
    }

    public void disconnect(final String mac) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Connection connection = connections.get(key(mac));
                if (connection == null) {
                    return;
                }
                if (connection.gatt != null) {
                    try {
                        connection.gatt.disconnect();
                    } catch (SecurityException e) {
                        Log.w(TAG, "disconnect refused", e);
                    }
                }
                lose(connection);
            }
        });
    }

    /**
     * Drops queued (not yet started) requests of the kinds in {@code type} for this device, each
     * answered with REQUEST_FAILED. type is a bit mask: 1 read, 2 write, 4 notify/unnotify; 0 means all.
     */
    public void clearRequest(final String mac, final int type) {
        // Bit 1 (KIND_READ) is accepted in the mask, but this stub queues only writes and notify
        // or unnotify requests. The real client also has read, writeNoRsp and readRssi requests
        // that its clearRequest can drop.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Connection connection = connections.get(key(mac));
                if (connection == null) {
                    return;
                }
                Iterator<Operation> it = connection.queue.iterator();
                while (it.hasNext()) {
                    Operation op = it.next();
                    if (type == 0 || (type & op.kind) != 0) {
                        it.remove();
                        op.answer(BluetoothClient.this, Constants.REQUEST_FAILED);
                    }
                }
            }
        });
    }

    /** Asks the stack to forget its cached services of a device still held open. */
    public void refreshCache(final String mac) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Connection connection = connections.get(key(mac));
                if (connection == null || connection.gatt == null) {
                    return;
                }
                try {
                    Method refresh = BluetoothGatt.class.getMethod("refresh");
                    refresh.invoke(connection.gatt);
                } catch (Throwable t) {
                    Log.w(TAG, "refresh unavailable", t);
                }
            }
        });
    }

    private void onConnectionStateChange(Connection connection, BluetoothGatt gatt, int status, int newState) {
        if (connections.get(connection.key) != connection || connection.state == Connection.CLOSED) {
            return;
        }
        if (gatt != null) {
            connection.gatt = gatt;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (connection.state != Connection.CONNECTING) {
                return;
            }
            connection.state = Connection.DISCOVERING;
            boolean started;
            try {
                started = connection.gatt.discoverServices();
            } catch (SecurityException e) {
                started = false;
            }
            if (!started) {
                Log.w(TAG, "service discovery did not start: " + connection.key);
                lose(connection);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            lose(connection);
        }
    }

    private void onServicesDiscovered(Connection connection, BluetoothGatt gatt, int status) {
        if (connections.get(connection.key) != connection || connection.state != Connection.DISCOVERING) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            lose(connection);
            return;
        }
        List<BluetoothGattService> services;
        try {
            services = gatt.getServices();
        } catch (RuntimeException e) {
            services = null;
        }
        connection.profile = new BleGattProfile(services);
        connection.state = Connection.READY;
        if (connection.timeout != null) {
            handler.removeCallbacks(connection.timeout);
            connection.timeout = null;
        }
        for (BleConnectResponse response : connection.pendingConnect) {
            answerConnect(response, Constants.REQUEST_SUCCESS, connection.profile);
        }
        connection.pendingConnect.clear();
        dispatchStatus(connection.key, Constants.STATUS_CONNECTED);
    }

    /** Ends a connection for good: closes the GATT, fails whatever waits, reports the loss once. */
    private void lose(Connection connection) {
        if (connection.state == Connection.CLOSED) {
            return;
        }
        boolean wasReady = connection.state == Connection.READY;
        connection.state = Connection.CLOSED;
        if (connections.get(connection.key) == connection) {
            connections.remove(connection.key);
        }
        if (connection.timeout != null) {
            handler.removeCallbacks(connection.timeout);
            connection.timeout = null;
        }
        if (connection.opTimeout != null) {
            handler.removeCallbacks(connection.opTimeout);
            connection.opTimeout = null;
        }
        if (connection.gatt != null) {
            try {
                connection.gatt.close();
            } catch (SecurityException e) {
                Log.w(TAG, "close refused", e);
            }
        }
        for (BleConnectResponse response : connection.pendingConnect) {
            answerConnect(response, Constants.REQUEST_FAILED, null);
        }
        connection.pendingConnect.clear();
        if (connection.current != null) {
            connection.current.answer(this, Constants.REQUEST_FAILED);
            connection.current = null;
        }
        while (!connection.queue.isEmpty()) {
            connection.queue.poll().answer(this, Constants.REQUEST_FAILED);
        }
        connection.notifyListeners.clear();
        if (wasReady) {
            dispatchStatus(connection.key, Constants.STATUS_DISCONNECTED);
        }
    }

    private void dispatchStatus(final String mac, final int status) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null) {
            return;
        }
        for (final BleConnectStatusListener listener : new ArrayList<>(list)) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectStatusChanged(mac, status);
                }
            });
        }
    }

    private void answerConnect(final BleConnectResponse response, final int code, final BleGattProfile profile) {
        if (response == null) {
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                response.onResponse(code, profile);
            }
        });
    }

    // ---------------------------------------------------------------- GATT operations

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        enqueue(mac, Operation.notify(service, character, true, response, null));
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        enqueue(mac, Operation.notify(service, character, false, null, response));
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        byte[] copy = value != null ? value.clone() : new byte[0];
        enqueue(mac, Operation.write(service, character, copy, response));
    }

    private void enqueue(final String mac, final Operation op) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Connection connection = mac != null ? connections.get(key(mac)) : null;
                if (connection == null || connection.state != Connection.READY) {
                    op.answer(BluetoothClient.this, Constants.REQUEST_FAILED);
                    return;
                }
                connection.queue.add(op);
                pump(connection);
            }
        });
    }

    /** Starts queued operations one at a time; each waits for its GATT callback. */
    private void pump(final Connection connection) {
        while (connection.current == null && !connection.queue.isEmpty()
                && connection.state == Connection.READY) {
            final Operation op = connection.queue.poll();
            if (start(connection, op)) {
                connection.current = op;
                connection.opTimeout = new Runnable() {
                    @Override
                    public void run() {
                        if (connection.current == op) {
                            Log.w(TAG, "GATT operation timed out: " + connection.key);
                            finish(connection, op, Constants.REQUEST_FAILED);
                        }
                    }
                };
                handler.postDelayed(connection.opTimeout, OPERATION_TIMEOUT_MS);
            }
        }
    }

    /** Returns true if the operation now waits for a callback; otherwise it has been answered. */
    @SuppressWarnings("deprecation")
    private boolean start(Connection connection, Operation op) {
        BluetoothGatt gatt = connection.gatt;
        BluetoothGattCharacteristic characteristic = null;
        if (gatt != null && op.service != null && op.character != null) {
            BluetoothGattService service = gatt.getService(op.service);
            if (service != null) {
                characteristic = service.getCharacteristic(op.character);
            }
        }
        if (characteristic == null) {
            op.answer(this, Constants.REQUEST_FAILED);
            return false;
        }
        try {
            if (op.kind == KIND_WRITE) {
                boolean ok;
                if (Build.VERSION.SDK_INT >= 33) {
                    ok = gatt.writeCharacteristic(characteristic, op.value, characteristic.getWriteType())
                            == BluetoothGatt.GATT_SUCCESS;
                } else {
                    characteristic.setValue(op.value);
                    ok = gatt.writeCharacteristic(characteristic);
                }
                if (!ok) {
                    op.answer(this, Constants.REQUEST_FAILED);
                }
                return ok;
            }
            // notify / unnotify
            String listenerKey = listenerKey(op.service, op.character);
            if (!gatt.setCharacteristicNotification(characteristic, op.enable)) {
                op.answer(this, Constants.REQUEST_FAILED);
                return false;
            }
            if (op.enable) {
                connection.notifyListeners.put(listenerKey, op.notifyResponse);
            } else {
                connection.notifyListeners.remove(listenerKey);
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                op.answer(this, Constants.REQUEST_SUCCESS);
                return false;
            }
            byte[] value;
            if (!op.enable) {
                value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                    && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            } else {
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            }
            boolean ok;
            if (Build.VERSION.SDK_INT >= 33) {
                ok = gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS;
            } else {
                descriptor.setValue(value);
                ok = gatt.writeDescriptor(descriptor);
            }
            if (!ok) {
                if (op.enable) {
                    connection.notifyListeners.remove(listenerKey);
                }
                op.answer(this, Constants.REQUEST_FAILED);
            }
            return ok;
        } catch (SecurityException | IllegalStateException | IllegalArgumentException e) {
            Log.w(TAG, "GATT operation refused", e);
            if (op.enable && op.kind == KIND_NOTIFY) {
                connection.notifyListeners.remove(listenerKey(op.service, op.character));
            }
            op.answer(this, Constants.REQUEST_FAILED);
            return false;
        }
    }

    private void finish(Connection connection, Operation op, int code) {
        if (connection.current != op) {
            return;
        }
        connection.current = null;
        if (connection.opTimeout != null) {
            handler.removeCallbacks(connection.opTimeout);
            connection.opTimeout = null;
        }
        if (code != Constants.REQUEST_SUCCESS && op.kind == KIND_NOTIFY && op.enable) {
            connection.notifyListeners.remove(listenerKey(op.service, op.character));
        }
        op.answer(this, code);
        pump(connection);
    }

    private void onCharacteristicWrite(Connection connection, UUID character, int status) {
        Operation op = connection.current;
        if (op != null && op.kind == KIND_WRITE && op.character.equals(character)) {
            finish(connection, op, status == BluetoothGatt.GATT_SUCCESS
                    ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED);
        }
    }

    private void onDescriptorWrite(Connection connection, UUID character, int status) {
        Operation op = connection.current;
        if (op != null && op.kind == KIND_NOTIFY && op.character.equals(character)) {
            finish(connection, op, status == BluetoothGatt.GATT_SUCCESS
                    ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED);
        }
    }

    private void onCharacteristicChanged(Connection connection, final UUID service, final UUID character,
                                         final byte[] value) {
        if (connections.get(connection.key) != connection || connection.state != Connection.READY) {
            return;
        }
        final BleNotifyResponse listener = connection.notifyListeners.get(listenerKey(service, character));
        if (listener == null) {
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onNotify(service, character, value);
            }
        });
    }

    private static String listenerKey(UUID service, UUID character) {
        return service + "/" + character;
    }

    private static final class Operation {
        final int kind;
        final UUID service;
        final UUID character;
        final byte[] value;
        final boolean enable;
        final BleWriteResponse writeResponse;
        final BleNotifyResponse notifyResponse;
        final BleUnnotifyResponse unnotifyResponse;

        private Operation(int kind, UUID service, UUID character, byte[] value, boolean enable,
                          BleWriteResponse writeResponse, BleNotifyResponse notifyResponse,
                          BleUnnotifyResponse unnotifyResponse) {
            this.kind = kind;
            this.service = service;
            this.character = character;
            this.value = value;
            this.enable = enable;
            this.writeResponse = writeResponse;
            this.notifyResponse = notifyResponse;
            this.unnotifyResponse = unnotifyResponse;
        }

        static Operation write(UUID service, UUID character, byte[] value, BleWriteResponse response) {
            return new Operation(KIND_WRITE, service, character, value, false, response, null, null);
        }

        static Operation notify(UUID service, UUID character, boolean enable,
                                BleNotifyResponse notifyResponse, BleUnnotifyResponse unnotifyResponse) {
            return new Operation(KIND_NOTIFY, service, character, null, enable, null,
                    notifyResponse, unnotifyResponse);
        }

        void answer(BluetoothClient client, final int code) {
            client.deliver(new Runnable() {
                @Override
                public void run() {
                    if (writeResponse != null) {
                        writeResponse.onResponse(code);
                    } else if (notifyResponse != null && enable) {
                        notifyResponse.onResponse(code);
                    } else if (unnotifyResponse != null) {
                        unnotifyResponse.onResponse(code);
                    }
                }
            });
        }
    }

    private final class Connection {
        static final int CONNECTING = 0;
        static final int DISCOVERING = 1;
        static final int READY = 2;
        static final int CLOSED = 3;

        final String key;
        final List<BleConnectResponse> pendingConnect = new ArrayList<>();
        final Map<String, BleNotifyResponse> notifyListeners = new HashMap<>();
        final ArrayDeque<Operation> queue = new ArrayDeque<>();
        final GattCallback callback = new GattCallback(this);
        int state = CONNECTING;
        BluetoothGatt gatt;
        BleGattProfile profile;
        Operation current;
        Runnable timeout;
        Runnable opTimeout;

        Connection(String key) {
            this.key = key;
        }
    }

    /** Runs on a binder thread on devices; everything is handed to the main thread. */
    private final class GattCallback extends BluetoothGattCallback {
        private final Connection connection;

        GattCallback(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            post(new Runnable() {
                @Override
                public void run() {
                    BluetoothClient.this.onConnectionStateChange(connection, gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    BluetoothClient.this.onServicesDiscovered(connection, gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          final int status) {
            final UUID character = characteristic.getUuid();
            post(new Runnable() {
                @Override
                public void run() {
                    BluetoothClient.this.onCharacteristicWrite(connection, character, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            if (characteristic == null) {
                return;
            }
            final UUID character = characteristic.getUuid();
            post(new Runnable() {
                @Override
                public void run() {
                    BluetoothClient.this.onDescriptorWrite(connection, character, status);
                }
            });
        }

        /** Called by the stack before API 33. */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            changed(characteristic, characteristic.getValue());
        }

        /** Called by the stack from API 33 on (it does not call the two-argument form then). */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            changed(characteristic, value);
        }

        private void changed(BluetoothGattCharacteristic characteristic, byte[] value) {
            BluetoothGattService service = characteristic.getService();
            final UUID serviceUuid = service != null ? service.getUuid() : null;
            final UUID character = characteristic.getUuid();
            final byte[] copy = value != null ? value.clone() : new byte[0];
            post(new Runnable() {
                @Override
                public void run() {
                    BluetoothClient.this.onCharacteristicChanged(connection, serviceUuid, character, copy);
                }
            });
        }
    }

    // ---------------------------------------------------------------- threading

    private static String key(String mac) {
        return mac == null ? "" : mac.trim().toUpperCase(Locale.US);
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    /** Every answer to the caller goes through here, so it arrives later on the main thread. */
    private void deliver(Runnable r) {
        handler.post(r);
    }
}
