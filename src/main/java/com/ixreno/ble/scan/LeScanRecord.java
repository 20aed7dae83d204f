/*
 * Wraps one sighting's raw advertising bytes, returned as the same array it was given, which may
 * be null.
 */
package com.ixreno.ble.scan;

/**
 * The raw advertising data of a scan result.
 */
public class LeScanRecord {
    private final byte[] bytes;

    LeScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
