package com.norvevik.mobileaccesscore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * NFC state queries, plus reader-mode and foreground-dispatch toggles bound to a given Activity.
 */
interface NfcService {

    OpenpathNfcStatus getNfcStatus(Context context);

    boolean isNfcEventSupported(Context context);
    boolean isDeviceSecure(Context context);
    /**
     * Takes the two flags directly, so the message depends only on the values passed.
     */
    String getNfcStatusMessage(boolean isNfcEnabled, boolean isNfcOn);

    void registerNfcReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean application);

    boolean isNfcDisabled(Context context);
    boolean isNfcRegistered(Context context);
    boolean isNfcListening(Context context);
    boolean isNfcBusy(Context context);
    boolean isNfcEnabled(Context context);
    boolean isNfcHardwareOn(Context context);

    void disableReaderMode(Activity activity);
    void enableReaderMode(Activity activity);
    void onNfcPause(Activity activity);

    boolean isNfcAvailable();
    String getNfcAdapterState(Context context);
    boolean hasNfcPermission(Context context, String permissionName);

    void disableForegroundDispatch(Activity activity);
    void enableForegroundDispatch(Activity activity);

    String getNfcVersion(Context context);
    String getNfcDeviceId(Context context);

}
