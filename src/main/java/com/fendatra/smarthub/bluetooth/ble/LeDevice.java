/*
 * Holds one scanned device's name, address, signal strength and raw scan record. Only the name can
 * change after construction, and only the address takes part in equality and hashing.
 */
package com.fendatra.smarthub.bluetooth.ble;

/**
 * A device row of the scan list. Two devices are equal when their addresses are, so a device seen
 * again in the same scan is not listed twice.
 */
public class LeDevice {
    private String name;
    private final String address;
    private final int rssi;
    private final byte[] scanRecord;

    public LeDevice(String name, String address, int rssi, byte[] scanRecord) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LeDevice)) return false;
        // A null address is never equal to another object, so two devices without an address both
        // stay in a list.
        return address != null && address.equals(((LeDevice) o).address);
    }

    @Override
    public int hashCode() {
        // Matches equals: the same address gives the same hash, and a null address hashes to 0.
        return address == null ? 0 : address.hashCode();
    }
}
