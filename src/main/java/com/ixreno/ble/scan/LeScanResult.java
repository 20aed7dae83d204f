/*
 * Bundles the device, signal strength and advertising record of one sighting. Both scan callbacks
 * build it, so the listener gets the same shape on either API path.
 */
package com.ixreno.ble.scan;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement seen during a scan, the same on both API paths.
 */
public class LeScanResult {
    private final BluetoothDevice device;
    private final int rssi;
    private final LeScanRecord leScanRecord;

    LeScanResult(BluetoothDevice device, int rssi, LeScanRecord leScanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.leScanRecord = leScanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public LeScanRecord getLeScanRecord() {
        return leScanRecord;
    }
}
