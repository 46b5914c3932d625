/*
 * Declares device checks and permission requests. Boolean queries cover the microphone, network,
 * Wi-Fi, precise location, notifications and Bluetooth. Requests take an Activity for location,
 * audio, Bluetooth and notification permissions, and getters describe a permission setting as a
 * string. Most queries take a Context.
 */
package com.norvevik.mobileaccesscore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

interface ITitaniumHardwareService {

  boolean isMicrophoneOn(Context context);

  boolean isNetworkConnected(Context context);

  boolean isWifiConnectionAvailable(Context context);

  boolean isPermissionGranted(Context context, String permission);

  boolean isPreciseLocationOn(Context context);

  /**
   * hasExported is passed alongside the receiver and filter when the receiver is registered on the
   * given context.
   */
  void setContextRegisteredReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean hasExported);

  void requestBackgroundLocationPermission(Activity activity);

  void requestLocationPermissions(Activity activity);

  void requestRecordAudioPermission(Activity activity);

  void requestBluetoothPermission(Activity activity);

  boolean isBluetoothRequestPermissionsResult(int requestCode);

  /**
   * Takes no Context, so the caller supplies whether background and precise access apply.
   */
  String getLocationPermissionSetting(boolean isBackground, boolean isPrecise);

  String getMicrophonePermissionSetting(Context context);

  boolean areNotificationsEnabled(Context context);

  String getNotificationPermissionSetting(Context context);

  void requestPostNotificationPermission(Activity activity);

  boolean areNotificationsPaused(Context context);

  void collapseStatusBar(Context context);

  boolean hasBluetoothPermissions(Context context);

  boolean isBluetoothEnabled();

  /**
   * Audio device and NFC state come back as status objects rather than booleans.
   */
  OpenpathAudioDeviceStatus getAudioDeviceStatus(Context context);

  OpenpathNfcStatus getNfcStatus(Context context);

  String getBluetoothPermissionSetting(Context context);

  boolean hasBluetoothRequiredPermissions(Context context);
}
