/*
 * Adapts the BluetoothAdapter.LeScanCallback used below API 21 to OnLeScanListener. Each
 * sighting's device, RSSI and byte array are wrapped into LeScanResult and LeScanRecord and passed
 * to the listener held by the LeScanner.
 */
package com.ixreno.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Scan callback for the path below API 21: hands each result to the scanner's listener.
 */
final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
    final LeScanner scanner;

    LegacyScanCallback(LeScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The listener field is read on every call, so sightings that arrive while it is null are
        // dropped rather than queued.
        if (this.scanner.listener != null) {
            this.scanner.listener.onLeScan(new LeScanResult(device, rssi, new LeScanRecord(scanRecord)));
        }
    }
}
