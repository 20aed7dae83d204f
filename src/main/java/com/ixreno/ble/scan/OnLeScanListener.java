/*
 * Receives LeScanner's four events: start, each sighting, stop, and failure with a ScanCallback
 * error code, which here only the API 21 callback sends.
 */
package com.ixreno.ble.scan;

/**
 * Scan events of LeScanner. The calls come on the thread the scanner or the Bluetooth stack uses,
 * so listeners hand them to a Handler before touching views.
 */
public interface OnLeScanListener {

    void onScanStart();

    void onLeScan(LeScanResult result);

    void onScanStop();

    void onScanFailed(int errorCode);
}
