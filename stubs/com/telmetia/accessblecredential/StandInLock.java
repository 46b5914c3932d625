// Stand-in for a Telmetia BLE lock (a device that cannot be had here), used by the stand-in
// com.telmetia.accessblecredential library: a lock has a Bluetooth address, a serial number and the
// access payloads it was given. The scanner finds the locks that are added here, a peripheral
// connects to one, and a payload it was given unlocks it.
package com.telmetia.accessblecredential;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInLock {
    private static final List<StandInLock> LOCKS = new CopyOnWriteArrayList<>();

    public final String address;
    public final byte[] serialNumber;
    public final String name;
    private final List<byte[]> payloads = new ArrayList<>();

    public StandInLock(String address, byte[] serialNumber, String name) {
        this.address = address;
        this.serialNumber = serialNumber;
        this.name = name;
    }

    /** Gives the lock an access payload that it will accept. */
    public synchronized StandInLock give(byte[] payload) {
        payloads.add(payload);
        return this;
    }

    public synchronized boolean accepts(byte[] payload) {
        for (byte[] p : payloads) {
            if (Arrays.equals(p, payload)) {
                return true;
            }
        }
        return false;
    }

    public static void add(StandInLock lock) {
        LOCKS.add(lock);
    }

    public static void removeAll() {
        LOCKS.clear();
    }

    public static List<StandInLock> all() {
        return LOCKS;
    }

    public static StandInLock at(String address) {
        for (StandInLock lock : LOCKS) {
            if (lock.address.equals(address)) {
                return lock;
            }
        }
        return null;
    }
}
