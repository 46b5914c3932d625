package com.norvevik.mobileaccesscore;

/**
 * Whether headphones or a Bluetooth audio device are connected.
 */
public class OpenpathAudioDeviceStatus {
    public final boolean hasHeadphones;
    public final boolean hasBluetooth;

    public OpenpathAudioDeviceStatus(boolean hasHeadphones, boolean hasBluetooth) {
        this.hasHeadphones = hasHeadphones;
        this.hasBluetooth = hasBluetooth;
    }
}
