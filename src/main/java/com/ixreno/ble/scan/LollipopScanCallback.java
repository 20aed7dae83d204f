/*
 * Adapts the API 21 ScanCallback to OnLeScanListener. Each ScanResult is rebuilt as a LeScanResult
 * carrying the record's raw bytes, and a failure's error code is passed on unchanged. Both paths
 * read the LeScanner's listener field on each call and drop the event while it is null. Only
 * onScanResult and onScanFailed are overridden, so batched results are not handled here.
 */
package com.ixreno.ble.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * Scan callback for API 21 and up: hands each result to the scanner's listener and reports
 * failures to it.
 */
final class LollipopScanCallback extends ScanCallback {
    final LeScanner scanner;

    LollipopScanCallback(LeScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        if (this.scanner.listener != null) {
            // getScanRecord() may be null; the record then holds no bytes.
            ScanRecord record = result.getScanRecord();
            this.scanner.listener.onLeScan(new LeScanResult(result.getDevice(), result.getRssi(),
                    new LeScanRecord(record == null ? null : record.getBytes())));
        }
    }

    @Override
    public final void onScanFailed(int errorCode) {
        if (this.scanner.listener != null) {
            // The code is ScanCallback's own error constant; no translation happens here.
            this.scanner.listener.onScanFailed(errorCode);
        }
    }
}
