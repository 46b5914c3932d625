/*
 * Declares the device checks and permission requests the access core relies on, so that platform
 * calls sit behind one interface. State checks read through a Context, permission prompts are
 * raised from an Activity, and each Setting method reports a permission's state as a String.
 */
package com.norvevik.mobileaccesscore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Permission, setting and system state checks, plus runtime permission requests bound to a given
 * Activity.
 */
interface HardwareService {

    OpenpathNfcStatus getNfcStatus(Context context);

    boolean isDeviceUnlocked(Context context);
    boolean areNotificationsPaused(Context context);
    /**
     * Takes the two flags directly, so the message depends only on the values passed.
     */
    String getLocationPermissionSetting(boolean isAuthorized, boolean hasBackgroundPermission);

    /**
     * The caller chooses whether the receiver is exported; the interface does not decide it.
     */
    void setContextRegisteredReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean isExported);

    boolean hasBluetoothPermissions(Context context);
    boolean isPreciseLocationOn(Context context);
    boolean isWifiConnectionAvailable(Context context);
    boolean areNotificationsEnabled(Context context);
    boolean hasBluetoothRequiredPermissions(Context context);
    boolean isMicrophoneMuted(Context context);

    /**
     * Prompts take an Activity rather than a Context because Android shows runtime permission
     * requests from an Activity.
     */
    void requestPostNotificationPermission(Activity activity);
    void requestBackgroundLocationPermission(Activity activity);
    void requestBluetoothPermission(Activity activity);

    /**
     * Unlike the other checks it takes no Context.
     */
    boolean isBluetoothEnabled();
    String getNotificationPermissionSetting(Context context);
    boolean isPermissionGranted(Context context, String permissionName);

    void requestRecordAudioPermission(Activity activity);
    void requestLocationPermissions(Activity activity);

    String getBluetoothPermissionSetting(Context context);
    String getMicrophonePermissionSetting(Context context);

}
