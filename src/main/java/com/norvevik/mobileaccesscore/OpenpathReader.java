package com.norvevik.mobileaccesscore;

/**
 * A reader in BLE range, its signal strength in dBm and its name.
 */
public class OpenpathReader {
    public final int id;
    public final int rssi;
    public String name;

    public OpenpathReader(int id, int rssi) {
        this.id = id;
        this.rssi = rssi;
    }

    public void setName(String name) {
        this.name = name;
    }
}
