package com.fendatra.smarthub.bluetooth.ble;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The device list's duplicate check: the same address seen again is the same device. */
public class LeDeviceTest {
    @Test
    public void devicesAreTheSameByAddressOnly() {
        List<LeDevice> listed = new ArrayList<>();
        listed.add(new LeDevice("Absen-CP-4K", "C0:FF:EE:19:89:01", -50, new byte[]{1}));
        assertTrue(listed.contains(new LeDevice("Renamed", "C0:FF:EE:19:89:01", -70, null)));
        assertFalse(listed.contains(new LeDevice("Absen-CP-4K", "C0:FF:EE:19:89:02", -50, new byte[]{1})));
    }
}
