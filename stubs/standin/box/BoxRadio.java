/*
 * Stand-in for the LED box's Bluetooth LE radio, for Robolectric only (the box is a device). Two
 * shadows, registered in robolectric.properties, do the radio's part: Scanner lets every LE scan see
 * the box (a name with "Absen-CP"), Device lets connectGatt reach it. The GATT link offers one
 * service with a writable and a notifying characteristic; what the app writes goes to LedBox.receive
 * and the reply comes back as 20-byte notifications, as the box's radio would send them.
 */
package standin.box;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BoxRadio {
    public static final String ADDRESS = "C0:FF:EE:19:89:01";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static volatile LedBox box;
    private static volatile int rssi = -50;
    private static volatile BluetoothGatt link;
    private static volatile RadioCallback radio;
    private static final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
    private static long nextBurst;

    /** Puts the box on the air (null takes it off). */
    public static void setBox(LedBox ledBox) {
        box = ledBox;
        link = null;
    }

    /** The box drops the link, as when it is switched off or goes out of range. */
    public static void dropLink() {
        BluetoothGatt gatt = link;
        if (gatt != null) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            shadow.notifyDisconnection(ADDRESS);
            link = null;
        }
    }

    /** Another phone takes the box: the box tells the linked app so ("DBD"), as a notification. */
    public static void takeOver() {
        final BluetoothGatt gatt = link;
        final RadioCallback callback = radio;
        if (gatt == null || callback == null) return;
        final byte[] message = "DBD\r\n".getBytes(StandardCharsets.UTF_8);
        air.execute(() -> {
            callback.notify.setValue(message);
            callback.app.onCharacteristicChanged(gatt, callback.notify, message);
        });
    }

    public static boolean isLinked() {
        return link != null;
    }

    private static byte[] advertisement(String name) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[n.length + 5];
        adv[0] = 2; adv[1] = 0x01; adv[2] = 0x06;
        adv[3] = (byte) (n.length + 1); adv[4] = 0x09;
        System.arraycopy(n, 0, adv, 5, n.length);
        return adv;
    }

    /**
     * Unlike Robolectric's ShadowBluetoothLeScanner, which only records a scan, this one also
     * reports the box once, 300 ms after the scan starts, on the main looper. The report is
     * dropped if the box was changed or the callback stopped scanning in the meantime.
     */
    @Implements(BluetoothLeScanner.class)
    public static class Scanner extends ShadowBluetoothLeScanner {
        @Override
        @Implementation
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
            super.startScan(filters, settings, callback);
            final LedBox ledBox = box;
            if (ledBox == null) return;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (box != ledBox || !getScanCallbacks().contains(callback)) return;
                BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
                ShadowBluetoothDevice shadow = Shadow.extract(device);
                shadow.setName(ledBox.getName());
                ScanRecord record = ScanRecord.parseFromBytes(advertisement(ledBox.getName()));
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos()));
            }, 300);
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice real;

        /**
         * For the box's address this gives the box's current name, so a rename shows at once.
         * Robolectric's shadow gives the name last set on the shadow.
         */
        @Override
        @Implementation
        protected String getName() {
            LedBox ledBox = box;
            if (ledBox != null && ADDRESS.equals(real.getAddress())) return ledBox.getName();
            return super.getName();
        }

        @Override
        @Implementation
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
            return attach(super.connectGatt(context, autoConnect, callback), callback);
        }

        @Override
        @Implementation
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
            return attach(super.connectGatt(context, autoConnect, callback, transport), callback);
        }

        @Override
        @Implementation
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
                                            int transport, int phy, Handler handler) {
            return attach(super.connectGatt(context, autoConnect, callback, transport, phy, handler), callback);
        }

        /**
         * Only a link to the box's address is changed. Unlike Robolectric's plain shadow gatt, it
         * offers the box's service for discovery and lets the notify characteristic notify. It
         * also sends every gatt event through RadioCallback and reports the connection 100 ms
         * later, unless the link was replaced or dropped by then.
         */
        private BluetoothGatt attach(final BluetoothGatt gatt, final BluetoothGattCallback app) {
            final LedBox ledBox = box;
            if (ledBox == null || !ADDRESS.equals(real.getAddress())) return gatt;
            final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            radio = new RadioCallback(app, ledBox, notify);
            shadow.setGattCallback(radio);
            link = gatt;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (link == gatt) shadow.notifyConnection(ADDRESS);
            }, 100);
            return gatt;
        }
    }

    /** Passes every event on to the app, and carries what it writes to the box and back. */
    private static class RadioCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final LedBox ledBox;
        private final BluetoothGattCharacteristic notify;

        RadioCallback(BluetoothGattCallback app, LedBox ledBox, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.ledBox = ledBox;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] reply = ledBox.receive(characteristic.getValue());
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (reply == null) return;
            // The reply leaves after the write has returned, and bursts keep a gap between them.
            long now = System.currentTimeMillis();
            long start;
            synchronized (BoxRadio.class) {
                start = Math.max(now + 30, nextBurst);
                nextBurst = start + 80;
            }
            long at = start - now;
            for (final byte[] piece : LedBox.pieces(reply)) {
                air.schedule(() -> {
                    if (link != gatt) return;
                    notify.setValue(piece);
                    app.onCharacteristicChanged(gatt, notify, piece);
                }, at, TimeUnit.MILLISECONDS);
                at += 5;
            }
        }
    }
}
