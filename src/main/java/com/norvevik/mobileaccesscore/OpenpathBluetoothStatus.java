/*
 * Holds a snapshot of Bluetooth state as four final fields set once in the constructor, so a newer
 * state needs a new object.
 */
package com.norvevik.mobileaccesscore;

/**
 * Bluetooth adapter state and permissions.
 */
public class OpenpathBluetoothStatus {
    public final boolean isBluetoothOn;
    public final boolean isBluetoothRestarting;
    public final boolean hasBluetoothPermissions;
    /**
     * A setting string kept apart from the boolean permission flag; its value is not checked here.
     */
    public final String bluetoothPermissionSetting;

    public OpenpathBluetoothStatus(boolean isBluetoothOn, boolean isBluetoothRestarting, boolean hasBluetoothPermissions, String bluetoothPermissionSetting) {
        this.isBluetoothOn = isBluetoothOn;
        this.isBluetoothRestarting = isBluetoothRestarting;
        this.hasBluetoothPermissions = hasBluetoothPermissions;
        this.bluetoothPermissionSetting = bluetoothPermissionSetting;
    }
}
