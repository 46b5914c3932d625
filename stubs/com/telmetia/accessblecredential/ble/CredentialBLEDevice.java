// Stand-in for the Telmetia BLE credential library (com.telmetia.accessblecredential): a lock seen
// by the scanner.
package com.telmetia.accessblecredential.ble;

import android.bluetooth.BluetoothDevice;

import com.telmetia.accessblecredential.enums.AlProtocolVersion;

public class CredentialBLEDevice {
    public static class DeviceType {
        private final String model;
        private final String name;

        public DeviceType(String model, String name) {
            this.model = model;
            this.name = name;
        }

        public String getModel() { return model; }

        public String getName() { return name; }
    }

    private final BluetoothDevice bluetoothDevice;
    private final String serialNumber;
    private final AlProtocolVersion deviceProtocolVersion;
    private final DeviceType deviceType;
    private final String name;
    private final int rssiSearchValue;

    public CredentialBLEDevice(BluetoothDevice bluetoothDevice, String serialNumber, AlProtocolVersion deviceProtocolVersion,
                               DeviceType deviceType, String name, int rssiSearchValue) {
        this.bluetoothDevice = bluetoothDevice;
        this.serialNumber = serialNumber;
        this.deviceProtocolVersion = deviceProtocolVersion;
        this.deviceType = deviceType;
        this.name = name;
        this.rssiSearchValue = rssiSearchValue;
    }

    public BluetoothDevice getBluetoothDevice() { return bluetoothDevice; }

    /** Base64 of the lock's serial number bytes. */
    public String getSerialNumber() { return serialNumber; }

    public AlProtocolVersion getDeviceProtocolVersion() { return deviceProtocolVersion; }

    public DeviceType getDeviceType() { return deviceType; }

    public String getName() { return name; }

    public int getRssiSearchValue() { return rssiSearchValue; }

    public String getUuid() { return bluetoothDevice.getAddress(); }

    public boolean isShortRange() { return rssiSearchValue > -60; }
}
