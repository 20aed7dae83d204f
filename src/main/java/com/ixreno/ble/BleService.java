/*
 * Keeps GATT links across four maps keyed by device address: the BluetoothGatt object, whether the
 * link is up, the characteristic to write, and a pending connect timeout. connect opens a link and
 * arms the timeout. The callback then marks the link up, starts discovery, picks the write and
 * notify characteristics and enables notifications, and only after that can send write. Public
 * methods, the callback and the timeout share the maps under the service's monitor, while listener
 * calls are made outside it. A failed state or a timeout ends in close, which drops that address's
 * link, connected flag and write characteristic.
 */
package com.ixreno.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Bound service that holds the GATT links, one per device address. It connects, discovers the
 * services, turns on the notifications and writes; every event goes to the OnBleListener that the
 * app sets (LeProxy), which tells the screens.
 * No UUID is fixed: the link uses the characteristic that can be written and the one that
 * notifies, taken from the first service that has both.
 */
public class BleService extends Service {
    private static final String TAG = "BleService";

    // 连接超时时间
    private static final long CONNECT_TIMEOUT = 10000;
    // Client Characteristic Configuration descriptor (0x2902)
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * onConnectTimeout runs on the main looper. The other calls run on the thread that delivers
     * BluetoothGattCallback events, so implementations cannot assume the main thread.
     */
    public interface OnBleListener {
        void onConnected(String address);

        void onDisconnected(String address);

        void onConnectError(String address, int status);

        void onConnectTimeout(String address);

        void onServicesDiscovered(String address);

        void onDataAvailable(String address, byte[] data);
    }

    /**
     * Lets a client in the same process reach this service object directly from the binder
     * returned by onBind.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Main-looper Handler, used only to post and remove connect timeouts.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the object from connectGatt until close removes it. An entry means a link object
     * exists, whether or not it is connected.
     */
    private final Map<String, BluetoothGatt> mGattMap = new HashMap<>();
    /**
     * Set to true only by a success-status STATE_CONNECTED callback. A missing entry reads as not
     * connected.
     */
    private final Map<String, Boolean> mConnectedMap = new HashMap<>();
    /**
     * Filled by onServicesDiscovered. send needs it, so writes are refused until discovery has
     * found a writable characteristic.
     */
    private final Map<String, BluetoothGattCharacteristic> mWriteMap = new HashMap<>();
    /**
     * Pending timeout per address. A state change or disconnect removes it, and so does the
     * timeout itself when it runs.
     */
    private final Map<String, Runnable> mTimeoutMap = new HashMap<>();
    /**
     * Read before each event. While it is null, events are dropped.
     */
    private OnBleListener mListener;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 服务解绑后关闭所有连接
        synchronized (this) {
            // Every link is released and every pending timeout unposted, so no timeout runs after
            // destruction. No listener call is made for these links.
            for (BluetoothGatt gatt : mGattMap.values()) {
                gatt.close();
            }
            for (Runnable timeout : mTimeoutMap.values()) {
                mHandler.removeCallbacks(timeout);
            }
            mGattMap.clear();
            mConnectedMap.clear();
            mWriteMap.clear();
            mTimeoutMap.clear();
        }
    }

    public void setOnBleListener(OnBleListener listener) {
        mListener = listener;
    }

    /**
     * Opens a GATT link to the address. An old link object of the same address is closed first.
     * Without autoConnect the attempt ends with onConnectTimeout if no link comes up in 10 s.
     */
    public synchronized boolean connect(final String address, boolean autoConnect) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth gives a null adapter. A malformed address string is also
        // rejected before any link object is made.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "connect: invalid address " + address);
            return false;
        }
        if (isConnected(address)) {
            // An address already up returns success without opening a second link.
            return true;
        }
        // Any earlier link object of this address is closed first, so the map holds at most one
        // BluetoothGatt per address.
        close(address);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Events for this link go to mGattCallback. A null result means the stack did not start
        // the attempt.
        BluetoothGatt gatt = device.connectGatt(this, autoConnect, mGattCallback);
        if (gatt == null) {
            return false;
        }
        mGattMap.put(address, gatt);
        // The link may already be up when connectGatt returns.
        if (!autoConnect && !isConnected(address)) {
            // Armed only for a direct connect. With autoConnect the attempt has no deadline here.
            Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    // Takes the service lock because it runs on the main thread, apart from the
                    // synchronized callers. The listener is called after the lock is released.
                    synchronized (BleService.this) {
                        mTimeoutMap.remove(address);
                        close(address);
                    }
                    Log.w(TAG, "connect timeout: " + address);
                    if (mListener != null) {
                        mListener.onConnectTimeout(address);
                    }
                }
            };
            mTimeoutMap.put(address, timeout);
            // Runs 10000 ms later unless cancelTimeout removes it first because a state change
            // arrived.
            mHandler.postDelayed(timeout, CONNECT_TIMEOUT);
        }
        // True means the attempt started, not that the link is up. The outcome comes later through
        // the listener.
        return true;
    }

    public synchronized void disconnect(String address) {
        BluetoothGatt gatt = mGattMap.get(address);
        if (gatt != null) {
            // The timeout is dropped first, so asking to disconnect never produces a later
            // onConnectTimeout.
            cancelTimeout(address);
            // This only asks the stack to disconnect. The maps are cleared by close when
            // onConnectionStateChange reports the new state.
            gatt.disconnect();
        }
    }

    public synchronized boolean isConnected(String address) {
        Boolean connected = mConnectedMap.get(address);
        return connected != null && connected;
    }

    /**
     * Writes one piece to the writable characteristic; false when the link is not ready or the
     * stack refuses the write (for example while the previous write is still going).
     */
    public synchronized boolean send(String address, byte[] data) {
        BluetoothGatt gatt = mGattMap.get(address);
        BluetoothGattCharacteristic characteristic = mWriteMap.get(address);
        // The link object must exist, discovery must have stored a writable characteristic, and
        // the state callback must have marked the link up.
        if (gatt == null || characteristic == null || !isConnected(address)) {
            return false;
        }
        characteristic.setValue(data);
        // A false result means the piece was not queued, and the caller must retry it.
        return gatt.writeCharacteristic(characteristic);
    }

    private synchronized void cancelTimeout(String address) {
        // Removing the timeout from both the map and the Handler means one that has not run yet
        // never will.
        Runnable timeout = mTimeoutMap.remove(address);
        if (timeout != null) {
            mHandler.removeCallbacks(timeout);
        }
    }

    /**
     * Releases the GATT client and forgets the connected flag and the write characteristic. The
     * timeout entry is left to cancelTimeout or to the timeout itself.
     */
    private synchronized void close(String address) {
        BluetoothGatt gatt = mGattMap.remove(address);
        if (gatt != null) {
            gatt.close();
        }
        mConnectedMap.remove(address);
        mWriteMap.remove(address);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            Log.i(TAG, "onConnectionStateChange: " + address + " status=" + status + " newState=" + newState);
            boolean wasConnected;
            // wasConnected is read before the maps change. That lets the loss of a live link be
            // told apart from an attempt that never came up.
            synchronized (BleService.this) {
                // Any state change ends the pending timeout, whether the attempt worked or failed.
                cancelTimeout(address);
                wasConnected = isConnected(address);
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnectedMap.put(address, true);
                } else {
                    // Every other combination, including a failure status during connection,
                    // releases the link and its entries.
                    close(address);
                }
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (mListener != null) {
                    mListener.onConnected(address);
                }
                // Discovery starts after the listener call, and its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (wasConnected || (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED)) {
                if (mListener != null) {
                    mListener.onDisconnected(address);
                }
            } else {
                if (mListener != null) {
                    mListener.onConnectError(address, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            // On failure no write characteristic is stored, so send keeps returning false, and no
            // listener call is made.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered: status=" + status);
                return;
            }
            BluetoothGattCharacteristic write = null;
            BluetoothGattCharacteristic notify = null;
            // The first service with both a writable and a notifying characteristic is the data
            // channel; without one, the first of each kind anywhere is used.
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic w = null;
                BluetoothGattCharacteristic n = null;
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    // Within one service, the first characteristic with either write property and
                    // the first with notify or indicate are kept.
                    if (w == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        w = characteristic;
                    }
                    if (n == null && (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                        n = characteristic;
                    }
                }
                // Example: service A has only a writable characteristic and service B has both.
                // A's writable is kept as a fallback, then B's pair replaces both and the loop
                // stops.
                if (w != null && n != null) {
                    write = w;
                    notify = n;
                    break;
                }
                // Each fallback keeps the earliest characteristic of its kind, across services
                // that offer only one of the two.
                if (write == null) write = w;
                if (notify == null) notify = n;
            }
            synchronized (BleService.this) {
                // Stored under the lock because send reads this map from other threads.
                if (write != null) {
                    mWriteMap.put(address, write);
                }
            }
            if (notify != null) {
                // This only enables delivery on the phone's side. The remote side starts sending
                // once the CCC descriptor has been written.
                gatt.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor descriptor = notify.getDescriptor(CCC_DESCRIPTOR);
                if (descriptor != null) {
                    // Notify is chosen when the characteristic supports both. Indication is used
                    // only when notify is absent.
                    boolean indicate = (notify.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
                    descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The descriptor write completes asynchronously and is not awaited.
                    // onServicesDiscovered is reported while it may still be pending, and a send
                    // during that time can be refused.
                    gatt.writeDescriptor(descriptor);
                }
            }
            Log.i(TAG, "onServicesDiscovered: write=" + (write == null ? null : write.getUuid())
                    + " notify=" + (notify == null ? null : notify.getUuid()));
            if (mListener != null) {
                mListener.onServicesDiscovered(address);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Below API 33 the value comes in the characteristic.
            if (mListener != null) {
                mListener.onDataAvailable(gatt.getDevice().getAddress(), characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (mListener != null) {
                mListener.onDataAvailable(gatt.getDevice().getAddress(), value);
            }
        }
    };
}
