/*
 * Reports whether Bluetooth is on and whether location permission is granted.
 */
package com.norvevik.mobileaccesscore;

interface TitaniumBleStateProvider {
    boolean isBluetoothEnabled();

    boolean hasLocationPermission();
}
