/*
 * A process-wide singleton between the bound BleService and the screens. A caller binds the
 * service and passes the binder to setBleService, which also registers the listener. Until then
 * connect returns false and the other calls do nothing or return false. Service events are
 * rebroadcast through LocalBroadcastManager with the device address as an extra, so they reach
 * only receivers registered on the local manager in this process.
 */
package com.fendatra.smarthub.bluetooth.ble;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fendatra.common.utils.LogUtils;
import com.fendatra.smarthub.ReceiveThread;
import com.ixreno.ble.BleService;

/**
 * The app's access to BleService. It forwards connect/disconnect/send to the bound service and
 * turns the service's events into local broadcasts (the ".LeProxy.*" actions the screens filter
 * on). Notified bytes also go on to ReceiveThread, which puts the replies back together for
 * ProtMsgCMD.
 */
public class LeProxy {
    private static final String TAG = "LeProxy";

    /**
     * The action strings start with a dot and have no package prefix, so receivers must filter on
     * exactly these values.
     */
    public static final String ACTION_GATT_CONNECTED = ".LeProxy.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = ".LeProxy.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_CONNECT_ERROR = ".LeProxy.ACTION_CONNECT_ERROR";
    public static final String ACTION_CONNECT_TIMEOUT = ".LeProxy.ACTION_CONNECT_TIMEOUT";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = ".LeProxy.ACTION_DATA_AVAILABLE";
    public static final String ACTION_RSSI_AVAILABLE = ".LeProxy.ACTION_RSSI_AVAILABLE";
    public static final String ACTION_MTU_CHANGED = ".LeProxy.ACTION_MTU_CHANGED";

    /**
     * Every event carries EXTRA_ADDRESS; connect errors add EXTRA_STATUS and data events add
     * EXTRA_DATA.
     */
    public static final String EXTRA_ADDRESS = ".LeProxy.EXTRA_ADDRESS";
    public static final String EXTRA_DATA = ".LeProxy.EXTRA_DATA";
    public static final String EXTRA_STATUS = ".LeProxy.EXTRA_STATUS";
    public static final String EXTRA_MTU = ".LeProxy.EXTRA_MTU";

    private static LeProxy mInstance;

    private BleService mBleService;
    private Context mContext;
    // 数据是否加密，目前只会被设为false，链路上传明文
    private boolean mEncrypt = false;

    private LeProxy() {
    }

    /**
     * Synchronized so that two threads calling it first at the same moment still share one
     * instance.
     */
    public static synchronized LeProxy getInstance() {
        if (mInstance == null) {
            mInstance = new LeProxy();
        }
        return mInstance;
    }

    /**
     * Takes the binder from onServiceConnected; connect, disconnect and send work only after this.
     */
    public void setBleService(IBinder binder) {
        // The binder must be BleService's LocalBinder, or the cast throws ClassCastException.
        mBleService = ((BleService.LocalBinder) binder).getService();
        // The application context is kept rather than the binding screen, so broadcasts keep
        // working after that screen is gone.
        mContext = mBleService.getApplicationContext();
        // From here on, the service's callbacks arrive at mOnBleListener below.
        mBleService.setOnBleListener(mOnBleListener);
    }

    public boolean connect(String address, boolean autoConnect) {
        if (mBleService == null) {
            LogUtils.e(TAG, "connect: BleService not bound");
            return false;
        }
        return mBleService.connect(address, autoConnect);
    }

    public void disconnect(String address) {
        if (mBleService != null) {
            mBleService.disconnect(address);
        }
    }

    public boolean isConnected(String address) {
        // False before binding, whatever the device's state.
        return mBleService != null && mBleService.isConnected(address);
    }

    public boolean send(String address, byte[] data) {
        // Returns false without sending when unbound; otherwise it returns the service's own
        // result.
        return mBleService != null && mBleService.send(address, data);
    }

    public void setEncrypt(boolean encrypt) {
        mEncrypt = encrypt;
    }

    private void broadcast(Intent intent) {
        // mContext is set only in setBleService. Events come only through the listener registered
        // there, so the context is always set by the time this runs.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private Intent newIntent(String action, String address) {
        Intent intent = new Intent(action);
        // Each event intent names its device so receivers can tell several devices apart.
        intent.putExtra(EXTRA_ADDRESS, address);
        return intent;
    }

    private final BleService.OnBleListener mOnBleListener = new BleService.OnBleListener() {
        @Override
        public void onConnected(String address) {
            broadcast(newIntent(ACTION_GATT_CONNECTED, address));
        }

        @Override
        public void onDisconnected(String address) {
            broadcast(newIntent(ACTION_GATT_DISCONNECTED, address));
        }

        @Override
        public void onConnectError(String address, int status) {
            Intent intent = newIntent(ACTION_CONNECT_ERROR, address);
            // The service's status code is passed on unchanged.
            intent.putExtra(EXTRA_STATUS, status);
            broadcast(intent);
        }

        @Override
        public void onConnectTimeout(String address) {
            broadcast(newIntent(ACTION_CONNECT_TIMEOUT, address));
        }

        @Override
        public void onServicesDiscovered(String address) {
            broadcast(newIntent(ACTION_GATT_SERVICES_DISCOVERED, address));
        }

        @Override
        public void onDataAvailable(String address, byte[] data) {
            // 接收到的数据交给接收线程拼包解析
            ReceiveThread.getInstance().receiveMsg(data);
            // The same bytes are also broadcast, so screens see the raw notifications while
            // ReceiveThread assembles the replies.
            Intent intent = newIntent(ACTION_DATA_AVAILABLE, address);
            intent.putExtra(EXTRA_DATA, data);
            broadcast(intent);
        }
    };
}
