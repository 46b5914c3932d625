/*
 * Answers permission and hardware-state questions through Android system services and starts
 * runtime permission requests from an Activity. Most checks go through isPermissionGranted, which
 * wraps checkSelfPermission and logs each result. Which permission is checked or requested depends
 * on the running API level: Bluetooth scanning uses BLUETOOTH_SCAN from API 31, and notifications
 * use POST_NOTIFICATIONS from API 33. Most status getters catch exceptions and fall back to false,
 * or to an error status for NFC, instead of throwing.
 */
package com.norvevik.mobileaccesscore;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

class SystemStatusProvider extends TitaniumHardwareService implements HardwareService {

  @Override
  public void requestBluetoothPermission(Activity activity) {
    OpenpathLogging.v("requesting Bluetooth permission");
    // These runtime permissions exist only from API 31; if either is missing, both are requested
    // together, and below 31 nothing is requested.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      (!isPermissionGranted(activity, Manifest.permission.BLUETOOTH_SCAN) ||
        !isPermissionGranted(activity, Manifest.permission.BLUETOOTH_CONNECT))
    ) {
      ActivityCompat.requestPermissions(
        activity,
        new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT },
        REQUEST_BLUETOOTH_PERMISSIONS_CODE
      );
    }
  }

  @Override
  public void requestLocationPermissions(Activity activity) {
    OpenpathLogging.v("requesting location permission");
    // From API 31, coarse and fine are requested together, as the platform requires coarse
    // alongside fine there; below 31, only fine is checked and requested.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? !isPermissionGranted(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ||
        !isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        : !isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)
    ) {
      ActivityCompat.requestPermissions(
        activity,
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }
          : new String[] { Manifest.permission.ACCESS_FINE_LOCATION }),
        REQUEST_LOCATION_PERMISSIONS_CODE
      );
    }
  }

  @Override
  public void requestBackgroundLocationPermission(Activity activity) {
    OpenpathLogging.v("requesting background location permission");
    // Uses the same request code as requestLocationPermissions.
    if (!isPermissionGranted(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
      ActivityCompat.requestPermissions(
        activity,
        new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION },
        REQUEST_LOCATION_PERMISSIONS_CODE
      );
    }
  }

  @Override
  public void requestRecordAudioPermission(Activity activity) {
    OpenpathLogging.v("requesting record audio permission");
    // The request has no API gate; the result arrives in the Activity's onRequestPermissionsResult
    // under REQUEST_RECORD_AUDIO_PERMISSION_CODE.
    if (!isPermissionGranted(activity, Manifest.permission.RECORD_AUDIO)) {
      ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO_PERMISSION_CODE);
    }
  }

  @Override
  public void requestPostNotificationPermission(Activity activity) {
    String msg = "not supported before Android 13 (API 33/TIRAMISU)";
    OpenpathLogging.d("requesting post notification permission");
    // Requests only on API 33 or later when the permission is not yet granted. Every other case
    // falls through to the log line, including API 33 or later with the permission already
    // granted.
    if (
      android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      !isPermissionGranted(activity, Manifest.permission.POST_NOTIFICATIONS)
    ) {
      ActivityCompat.requestPermissions(
        activity,
        new String[] { Manifest.permission.POST_NOTIFICATIONS },
        REQUEST_POST_NOTIFICATIONS_PERMISSION_CODE
      );
      return;
    }
    OpenpathLogging.d(msg);
  }

  @Override
  public boolean hasBluetoothRequiredPermissions(Context context) {
    OpenpathLogging.v("checking Bluetooth permission");
    // From API 31, BLE scanning needs BLUETOOTH_SCAN; before that it needs ACCESS_FINE_LOCATION,
    // so that is what gets checked below 31.
    return (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? isPermissionGranted(context, Manifest.permission.BLUETOOTH_SCAN)
        : isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
    );
  }

  @Override
  public boolean hasBluetoothPermissions(Context context) {
    OpenpathLogging.v("checking Bluetooth permission");
    // Unlike hasBluetoothRequiredPermissions, returns false on every API level below 31, whatever
    // the location permission.
    return (
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        ? isPermissionGranted(context, Manifest.permission.BLUETOOTH_SCAN)
        : false
    );
  }

  @Override
  public boolean isBluetoothEnabled() {
    try {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      // A null adapter means the device has no Bluetooth; that case and any exception both give
      // false.
      return (adapter == null) ? false : adapter.isEnabled();
    } catch (Exception e) {
      OpenpathLogging.e("cannot check if Bluetooth enabled", e);
    }
    return false;
  }

  @Override
  public boolean isWifiConnectionAvailable(Context context) {
    boolean isOn = false;
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Only an active Wi-Fi network counts, and connecting counts as available; an active mobile
      // network or no network gives false.
      NetworkInfo activeNetwork = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
      isOn = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
        ? activeNetwork.isConnectedOrConnecting()
        : false;
    } catch (Exception e) {
      OpenpathLogging.e("got error checking for wifi connection", e);
    }
    return isOn;
  }

  @Override
  public OpenpathNfcStatus getNfcStatus(Context context) {
    try {
      // The feature flags stay true even when NFC is switched off, while isEnabled reflects the
      // current setting. If getSystemService returns null, the resulting exception becomes an
      // error status.
      boolean isAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
      boolean isHceAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
      NfcAdapter nfcAdapter = ((NfcManager) context.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
      boolean isEnabled = nfcAdapter != null ? nfcAdapter.isEnabled() : false;
      return new OpenpathNfcStatus(isAvailable, isHceAvailable, isEnabled);
    } catch (Exception e) {
      OpenpathLogging.e("cannot get nfc status", e);
      return new OpenpathNfcStatus(ErrorCode.HARDWARE_SERVICE_NFC_ERROR.toError(context, e));
    }
  }

  @Override
  public boolean isMicrophoneMuted(Context context) {
    boolean isOn = false;
    try {
      // A state that cannot be read returns false, which looks the same as unmuted.
      isOn = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute();
    } catch (Exception e) {
      OpenpathLogging.e("cannot check mic status", e);
    }
    return isOn;
  }

  @Override
  public boolean isPreciseLocationOn(Context context) {
    // Precise location is read from the fine-location grant alone.
    return isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  @Override
  public String getBluetoothPermissionSetting(Context context) {
    OpenpathLogging.v("checking Bluetooth permission setting");
    // Below API 31 this permission does not exist, so the result is android_unavailable rather
    // than allowed or not allowed.
    return (
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        ? (isPermissionGranted(context, Manifest.permission.BLUETOOTH_SCAN)
            ? "android_allowed"
            : "android_notAllowed")
        : "android_unavailable"
    );
  }

  @Override
  public String getNotificationPermissionSetting(Context context) {
    // Gives the same three-way result as Bluetooth, but is keyed on API 33, where
    // POST_NOTIFICATIONS first appears.
    return (
      (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        ? (isPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS)
            ? "android_allowed"
            : "android_notAllowed")
        : "android_unavailable"
    );
  }

  @Override
  public String getMicrophonePermissionSetting(Context context) {
    OpenpathLogging.v("checking record audio permission setting");
    // Uses authorized/denied wording instead of allowed/notAllowed and has no unavailable case,
    // because the check has no API gate.
    return (
      isPermissionGranted(context, Manifest.permission.RECORD_AUDIO)
        ? "android_authorized"
        : "android_denied"
    );
  }

  @Override
  public boolean areNotificationsEnabled(Context context) {
    boolean isOn = false;
    try {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(
        Context.NOTIFICATION_SERVICE
      );
      boolean notificationsEnabled = notificationManager.areNotificationsEnabled();
      // a single channel with importance NONE counts as notifications disabled
      boolean channelDisabled = false;
      for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
          OpenpathLogging.d(channel.getName() + " channel importance set to NONE");
          channelDisabled = true;
          break;
        }
      }
      // When there are no channels, or none has importance NONE, the app-wide flag decides; any
      // exception leaves the result false.
      if (!channelDisabled) {
        isOn = notificationsEnabled;
      }
    } catch (Exception e) {
      OpenpathLogging.e("cannot check notifications status", e);
    }
    OpenpathLogging.d("areNotificationsEnabled " + isOn);
    return isOn;
  }

  @Override
  public boolean areNotificationsPaused(Context context) {
    boolean isOn = false;
    try {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(
        Context.NOTIFICATION_SERVICE
      );
      // A failure to read the state leaves false.
      isOn = notificationManager.areNotificationsPaused();
    } catch (Exception e) {
      OpenpathLogging.e("cannot check if notifications are paused", e);
    }
    OpenpathLogging.d("areNotificationsPaused " + isOn);
    return isOn;
  }

  @Override
  public boolean isDeviceUnlocked(Context context) {
    boolean unlocked = false;
    try {
      KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
      if (km == null) {
        OpenpathLogging.d("KeyguardManager is not available, returning false since state cannot be determined");
        return false;
      }
      // True only when a secure lock screen (PIN, pattern or password) is set and currently
      // unlocked; a device with no secure lock screen returns false even while in use.
      unlocked = km.isDeviceSecure() && !km.isDeviceLocked();
    } catch (Exception e) {
      OpenpathLogging.e("got error checking if device is unlocked", e);
    }
    return unlocked;
  }

  @Override
  public boolean isPermissionGranted(Context context, String permission) {
    // Accepts any Context, not only an Activity; each check logs the permission, the API level and
    // the outcome.
    boolean isPermissionGranted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    OpenpathLogging.d(
      "[permission] = " + permission + " for [build version] = " + Build.VERSION.SDK_INT + " [isGranted] = " + isPermissionGranted
    );
    return isPermissionGranted;
  }

  @Override
  public String getLocationPermissionSetting(boolean isAuthorized, boolean hasBackgroundPermission) {
    // hasBackgroundPermission picks between the two "on" strings; it is ignored when location is off.
    return isAuthorized ? (hasBackgroundPermission ? "android_location_on" : "android_location_onWhenInUse") : "android_location_off";
  }

  @Override
  public void setContextRegisteredReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean isExported) {
    // From API 34, receivers registered on a context must state whether they are exported;
    // isExported picks EXPORTED or NOT_EXPORTED.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      context.registerReceiver(receiver, filter, isExported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(receiver, filter);
    }
  }
}
