/*
 * Reports device hardware, connectivity and permission state, and asks the system for runtime
 * permissions, as the ITitaniumHardwareService implementation. Most query methods wrap platform
 * service calls in try/catch, log failures through OpenpathLogging and return false or default
 * values instead of throwing; getNfcStatus returns an error-carrying status instead. Every
 * permission check goes through isPermissionGranted, and each request method passes one of the
 * class's request codes to ActivityCompat.requestPermissions so the activity's result callback can
 * tell which request answered. Many methods branch on SDK level because Bluetooth scan/connect,
 * post-notification and receiver-export flags exist only on newer releases. The class keeps no
 * instance state.
 */
package com.norvevik.mobileaccesscore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.util.List;

class TitaniumHardwareService implements ITitaniumHardwareService {

    /**
     * Request codes come back unchanged in the activity's onRequestPermissionsResult;
     * isBluetoothRequestPermissionsResult matches only the Bluetooth one, and foreground and
     * background location requests share the location code.
     */
    static final int REQUEST_BLUETOOTH_PERMISSIONS_CODE = 21765;
    static final int REQUEST_LOCATION_PERMISSIONS_CODE = 51363;
    static final int REQUEST_POST_NOTIFICATIONS_PERMISSION_CODE = 21766;
    static final int REQUEST_RECORD_AUDIO_PERMISSION_CODE = 21764;

    @Override
    public OpenpathNfcStatus getNfcStatus(Context context) {
        try {
            // hasSystemFeature reports hardware support only; whether the radio is switched on is
            // checked separately through the adapter.
            boolean hasNfc = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
            boolean hasHce = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);

            NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            // getDefaultAdapter returns null on devices without NFC, which the next line treats as
            // off; a null NfcManager throws and lands in the catch below.
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            boolean isNfcOn = nfcAdapter != null && nfcAdapter.isEnabled();

            return new OpenpathNfcStatus(hasNfc, hasHce, isNfcOn);
        } catch (Exception e) {
            OpenpathLogging.e("cannot get nfc status", e);
            // The error variant is returned instead of throwing, so callers must check the status
            // for an error rather than catch an exception.
            return new OpenpathNfcStatus(ErrorCode.HARDWARE_SERVICE_NFC_ERROR.toError(context, e));
        }
    }

    @Override
    public boolean isBluetoothEnabled() {
        try {
            // A null default adapter means the device has no Bluetooth; any exception also ends in
            // false below.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return false;
            }
            return adapter.isEnabled();
        } catch (Exception e) {
            OpenpathLogging.e("cannot check if Bluetooth enabled", e);
        }
        return false;
    }

    @Override
    public void requestRecordAudioPermission(Activity activity) {
        OpenpathLogging.v("requesting record audio permission");
        // A granted permission triggers no request, so calling this repeatedly shows no extra
        // dialog.
        if (!isPermissionGranted(activity, Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.RECORD_AUDIO,
            }, REQUEST_RECORD_AUDIO_PERMISSION_CODE);
        }
    }

    /**
     * Post Notifications Permission is new in Android 13 / Tiramisu
     */
    @Override
    public void requestPostNotificationPermission(Activity activity) {
        OpenpathLogging.d("requesting post notification permission");
        // POST_NOTIFICATIONS exists only from API 33; before that, apps may post notifications
        // without a runtime grant. Execution falls through to the log below both on older releases
        // and when the permission is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !isPermissionGranted(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.POST_NOTIFICATIONS,
            }, REQUEST_POST_NOTIFICATIONS_PERMISSION_CODE);
            return;
        }
        OpenpathLogging.d("not supported before Android 13 (API 33/TIRAMISU)");
    }

    @Override
    public boolean isPermissionGranted(Context context, String permission) {
        // Context.checkSelfPermission yields PERMISSION_GRANTED or PERMISSION_DENIED; only the
        // first counts as granted.
        boolean isGranted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        OpenpathLogging.d("[permission] = " + permission + " for [build version] = " + Build.VERSION.SDK_INT + " [isGranted] = " + isGranted);
        return isGranted;
    }

    @Override
    public boolean isMicrophoneOn(Context context) {
        boolean isMicOn = false;
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // isMicrophoneMute reflects the system-wide mute switch, not the RECORD_AUDIO grant;
            // on any exception the result stays false.
            isMicOn = !audioManager.isMicrophoneMute();
        } catch (Exception e) {
            OpenpathLogging.e("cannot check mic status", e);
        }
        return isMicOn;
    }

    @Override
    public String getMicrophonePermissionSetting(Context context) {
        OpenpathLogging.v("checking record audio permission setting");
        // Returns one of two fixed strings that callers compare against, so the spelling must stay
        // as is.
        return isPermissionGranted(context, Manifest.permission.RECORD_AUDIO) ? "android_authorized" : "android_denied";
    }

    // Collapses the notification shade through the hidden StatusBarManager API via reflection
    @SuppressLint("SoonBlockedPrivateApi")
    @Override
    public void collapseStatusBar(Context context) {
        try {
            // "statusbar" has no public Context constant; the returned object is the
            // StatusBarManager instance that the reflected method is invoked on.
            @SuppressLint("WrongConstant") @SuppressWarnings("ResourceType") Object statusService = context.getSystemService("statusbar"); // NOSONAR
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

            // Any reflection failure (class not found, method not found, access denied, null
            // service) is caught and logged, so the call silently does nothing.
            Method method = statusbarManager.getMethod("collapsePanels");
            method.invoke(statusService);
        } catch (Exception e) {
            OpenpathLogging.e("cannot collapse statusbar", e);
        }
    }

    @Override
    public void requestBluetoothPermission(Activity activity) {
        OpenpathLogging.v("requesting Bluetooth permission");
        // Before API 31 the BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions do not exist, so no
        // request is made at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Both permissions are requested together if either one is missing.
            if (!isPermissionGranted(activity, Manifest.permission.BLUETOOTH_SCAN) || !isPermissionGranted(activity, Manifest.permission.BLUETOOTH_CONNECT)) {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                }, REQUEST_BLUETOOTH_PERMISSIONS_CODE);
            }
        }
    }

    @Override
    public boolean hasBluetoothPermissions(Context context) {
        OpenpathLogging.v("checking Bluetooth permission");
        // Only BLUETOOTH_SCAN is checked, and releases before API 31 always report false here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return isPermissionGranted(context, Manifest.permission.BLUETOOTH_SCAN);
        } else {
            return false;
        }
    }

    /**
     * Checks for Bluetooth permissions.  If API level is < 31 (S) then check for location permission.
     */
    @Override
    public boolean hasBluetoothRequiredPermissions(Context context) {
        OpenpathLogging.v("checking Bluetooth permission");
        // Before API 31, Bluetooth LE scan results require fine location, so that grant stands in
        // for the scan permission; unlike hasBluetoothPermissions, older releases can return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return isPermissionGranted(context, Manifest.permission.BLUETOOTH_SCAN);
        } else {
            return isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public boolean isPreciseLocationOn(Context context) {
        // Reports only whether ACCESS_FINE_LOCATION is granted; it does not query whether location
        // services are switched on.
        return isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public String getBluetoothPermissionSetting(Context context) {
        OpenpathLogging.v("checking Bluetooth permission setting");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Pre-31 devices get "android_unavailable" instead of a denial, since the scan
            // permission cannot exist there.
            return isPermissionGranted(context, Manifest.permission.BLUETOOTH_SCAN) ? "android_allowed" : "android_notAllowed";
        } else {
            // The permission not being available is not an error
            return "android_unavailable";
        }
    }

    @Override
    public void requestLocationPermissions(Activity activity) {
        OpenpathLogging.v("requesting location permission");
        String[] locationPermissions;

        boolean hasPermissions;

        // From API 31, fine location must be requested together with coarse location so the user
        // can choose approximate access; both must be granted to skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            locationPermissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            };
            hasPermissions = isPermissionGranted(activity, Manifest.permission.ACCESS_COARSE_LOCATION) && isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };
            hasPermissions = isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!hasPermissions) {
            ActivityCompat.requestPermissions(activity, locationPermissions, REQUEST_LOCATION_PERMISSIONS_CODE);
        }
    }

    @Override
    public void requestBackgroundLocationPermission(Activity activity) {
        OpenpathLogging.v("requesting background location permission");
        // Uses the same request code as foreground location, so the result handler cannot tell the
        // two apart by code alone.
        if (!isPermissionGranted(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            }, REQUEST_LOCATION_PERMISSIONS_CODE);
        }
    }

    @Override
    public boolean areNotificationsEnabled(Context context) {
        boolean areNotificationsEnabled = false;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // check notification channel importance levels
            boolean enabled = notificationManager.areNotificationsEnabled();
            List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : notificationChannels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    OpenpathLogging.d(channel.getName() + " channel importance set to NONE");
                    enabled = false;
                    break;
                }
            }
            areNotificationsEnabled = enabled;
        } catch (Exception e) {
            OpenpathLogging.e("cannot check notifications status", e);
        }
        OpenpathLogging.d("areNotificationsEnabled " + areNotificationsEnabled);
        return areNotificationsEnabled;
    }

    @Override
    public boolean areNotificationsPaused(Context context) {
        boolean areNotificationsPaused = false;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Any exception here leaves the default false, so failure reads as "not paused".
            areNotificationsPaused = notificationManager.areNotificationsPaused();

        } catch (Exception e) {
            OpenpathLogging.e("cannot check if notifications are paused", e);
        }
        OpenpathLogging.d("areNotificationsPaused " + areNotificationsPaused);
        return areNotificationsPaused;
    }

    @Override
    public String getNotificationPermissionSetting(Context context) {
        // Below API 33 there is no notification permission to report, so "android_unavailable" is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean isGranted = isPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS);
            return isGranted ? "android_allowed" : "android_notAllowed";
        }
        return "android_unavailable";
    }

    @Override
    public OpenpathAudioDeviceStatus getAudioDeviceStatus(Context context) {
        boolean hasHeadphones = false;
        boolean hasBluetooth = false;

        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Only output devices are listed, so microphones and other inputs never affect the
            // result.
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            for (AudioDeviceInfo deviceInfo : devices) {
                int type = deviceInfo.getType();
                // Wired headphones, wired headsets and USB headsets all set hasHeadphones;
                // Bluetooth A2DP/SCO set hasBluetooth only when the device is a sink. Both flags
                // can be true, and other device types are ignored.
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    hasHeadphones = true;
                } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    if (deviceInfo.isSink()) {
                        OpenpathLogging.d("bluetooth device is used for audio output");
                        hasBluetooth = true;
                    }
                } else if (type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    hasHeadphones = true;
                }
            }
        } catch (Exception e) {
            // Flags already set before an exception are kept, because the status is built after
            // the catch.
            OpenpathLogging.e("cannot determine audio device status, returning default values", e);
        }

        return new OpenpathAudioDeviceStatus(hasHeadphones, hasBluetooth);
    }


    @Override
    public boolean isNetworkConnected(Context context) {
        boolean isNetworkConnected;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network; a connecting
            // network also counts as connected.
            NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            isNetworkConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
            OpenpathLogging.d("network connected " + isNetworkConnected);
        } catch (Exception e) {
            OpenpathLogging.e("got error checking for network connection", e);
            isNetworkConnected = false;
        }

        return isNetworkConnected;
    }

    @Override
    public void setContextRegisteredReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter filter, boolean isExported) {
        // From API 34, registering a runtime receiver needs an explicit exported or not-exported
        // flag; older releases use the two-argument overload and ignore isExported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(broadcastReceiver, filter, isExported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver, filter);
        }
    }

    // return true if connected over wifi, false otherwise
    @Override
    public boolean isWifiConnectionAvailable(Context context) {
        boolean isWifiConnectionAvailable = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null manager or no active network leaves the result false.
            NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

            // only TYPE_WIFI counts as a wifi connection
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // A connecting Wi-Fi network already counts as available.
                isWifiConnectionAvailable = networkInfo.isConnectedOrConnecting();
            }
        } catch (Exception e) {
            OpenpathLogging.e("got error checking for wifi connection", e);
            isWifiConnectionAvailable = false;
        }

        return isWifiConnectionAvailable;
    }

    @Override
    public String getLocationPermissionSetting(boolean isAuthorized, boolean hasBackgroundPermission) {
        // Not authorized gives "off" regardless of background; authorized with background gives
        // "on"; authorized without background gives "onWhenInUse".
        return !isAuthorized ? "android_location_off" : hasBackgroundPermission ? "android_location_on" : "android_location_onWhenInUse";
    }

    @Override
    public boolean isBluetoothRequestPermissionsResult(int requestCode) {
        // Lets the activity's result handler recognize answers to requestBluetoothPermission.
        return requestCode == TitaniumHardwareService.REQUEST_BLUETOOTH_PERMISSIONS_CODE;
    }

}
