/*
 * Snapshot of location state: whether location is on, three permission flags and a setting string,
 * all final and set once in the constructor.
 */
package com.norvevik.mobileaccesscore;

/**
 * Location services state and permissions.
 */
public class OpenpathLocationStatus {
    public final boolean isLocationOn;
    public final boolean hasGeolocationPermission;
    /**
     * The three permission flags are independent; nothing here enforces that background or precise
     * permission implies hasGeolocationPermission.
     */
    public final boolean hasBackgroundLocationPermission;
    public final boolean hasPreciseLocationPermission;
    public final String locationPermissionSetting;

    public OpenpathLocationStatus(boolean isLocationOn, boolean hasGeolocationPermission, boolean hasBackgroundLocationPermission, boolean hasPreciseLocationPermission, String locationPermissionSetting) {
        this.isLocationOn = isLocationOn;
        this.hasGeolocationPermission = hasGeolocationPermission;
        this.hasBackgroundLocationPermission = hasBackgroundLocationPermission;
        this.hasPreciseLocationPermission = hasPreciseLocationPermission;
        this.locationPermissionSetting = locationPermissionSetting;
    }
}
