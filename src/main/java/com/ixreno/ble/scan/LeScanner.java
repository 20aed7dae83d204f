/*
 * Runs one process-wide Bluetooth LE scan that callers start and stop through static methods, and
 * that ends itself after five seconds. startScan stores the listener on the lazily created
 * instance and calls scan(true), while stopScan and the delayed StopScanTask both call
 * scan(false). The scanning flag, shared by both paths, makes a start during a scan and a stop
 * while idle do nothing. Below API 21 it uses the adapter's legacy LE scan, otherwise
 * BluetoothLeScanner with balanced settings. Static helpers check location permission and GPS
 * state and open the system screens for Bluetooth, location or app settings.
 */
package com.ixreno.ble.scan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.content.PermissionChecker;

public final class LeScanner {

    /**
     * Request code that requestEnableBluetooth passes to startActivityForResult, so the caller's
     * onActivityResult can match the reply.
     */
    public static final int REQUEST_ENABLE_BT = 0xE9;

    private static LeScanner instance;

    private LeScanner() {
    }

    /**
     * Creates the instance lazily without synchronization, so startScan and stopScan always act on
     * the same flag and listener.
     */
    private static LeScanner getInstance() {
        if (null == instance) {
            instance = new LeScanner();
        }
        return instance;
    }

    /**
     * The no-argument constructor binds this Handler to the looper of the thread that first
     * creates the instance, so the auto-stop runs on that thread.
     */
    private Handler handler = new Handler();

    private Runnable stopRunnable = new StopScanTask(this);

    private boolean scanning;

    private BluetoothAdapter.LeScanCallback leScanCallback = new LegacyScanCallback(this);

    private ScanCallback scanCallback = new LollipopScanCallback(this);

    /**
     * Replaced on every startScan call, even when the start itself is ignored because a scan is
     * already running.
     */
    OnLeScanListener listener;

    /**
     * A start is ignored unless the adapter is enabled and no scan is running, and a stop is
     * ignored unless one is running. For example, two startScan calls within five seconds post one
     * stop task and start one scan.
     */
    final void scan(final boolean enable) {
        if (Build.VERSION.SDK_INT < 21) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (enable && adapter.isEnabled() && !scanning) {
                scanning = true;
                // scanning stops by itself after 5 seconds
                handler.postDelayed(stopRunnable, 5000);
                adapter.startLeScan(leScanCallback);
                if (listener != null) {
                    listener.onScanStart();
                }
            }

            if (!enable && scanning) {
                // Cancels the pending auto-stop, so the old task cannot cut short a new scan
                // started within five seconds.
                handler.removeCallbacks(stopRunnable);
                adapter.stopLeScan(leScanCallback);
                scanning = false;
                if (listener != null) {
                    listener.onScanStop();
                }
            }
        } else {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (enable && adapter.isEnabled() && !scanning) {
                scanning = true;
                // scanning stops by itself after 5 seconds
                handler.postDelayed(stopRunnable, 5000);
                // A report delay of 0 delivers each result as it is found instead of in batches.
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .setReportDelay(0L)
                        .build();
                // A null filter list reports every advertising device.
                adapter.getBluetoothLeScanner().startScan(null, settings, scanCallback);
                if (listener != null) {
                    listener.onScanStart();
                }
            }

            if (!enable && scanning) {
                handler.removeCallbacks(stopRunnable);
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                // getBluetoothLeScanner returns null when Bluetooth is off, so only the platform
                // call is skipped; the flag is still cleared and the listener notified.
                if (scanner != null)
                    scanner.stopScan(scanCallback);
                scanning = false;
                if (listener != null) {
                    listener.onScanStop();
                }
            }
        }
    }

    public static boolean hasFineLocationPermission(Context context) {
        return PermissionChecker.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PermissionChecker.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so location enabled through the network provider alone
        // returns false.
        return null != locationManager && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void requestEnableBluetooth(Activity activity) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    public static void requestEnableLocation(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * 启动应用的系统设置界面
     */
    public static void startAppDetailsActivity(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI makes the details screen open for this app.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static void startScan(final OnLeScanListener listener) {
        // The listener is set before scan(true), so it receives onScanStart.
        getInstance().listener = listener;
        getInstance().scan(true);
    }

    public static void stopScan() {
        getInstance().scan(false);
    }
}
