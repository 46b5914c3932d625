package com.norvevik.mobileaccesscore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile access foreground service
 */

public class OpenpathForegroundService extends Service {

    static String prefsName;
    private static String notificationChannelId;

    private NfcService permissionChecker;
    Handler handler;
    BleApiClient bleApi;
    private LocalBinder binder;
    Handler backgroundHandler;
    private TitaniumSecurity credentialStore;
    private OpenpathMobileAccessCore.OpenpathEventHandler eventHandler;
    private ITitaniumNetworkService networkService;
    ITitaniumTelmetiaService telmetiaService;
    private MqttConnection.ConnectionListener connectionListener;
    private MqttConnection mqttClient;
    private BleDeviceStore bleManager;
    private GeofenceManager cloudApiTracker;
    private MovementDetector cardReader;
    private KpiTracker kpiTracker;
    Vibrator vibrator;
    private ReaderService keyStore;
    private ErrorReporter connectionMonitor;
    private final String clientId;
    private final String clientSecret;
    private boolean started;
    boolean isPaused;
    private String deviceToken;
    String accountId;
    private int apiVersion;
    String userOpal;
    int retryCount;
    int acuCount;
    private SparseArray readerNames;
    SparseArray entryIdsByAcu;
    SparseIntArray acuIndexByReader;
    private SparseIntArray acuOrgIds;
    private long lastRefreshTime;
    boolean foreground;
    boolean inGeofence;
    private boolean isPolling;
    private boolean bleActive;
    private HashMap cloudRequests;
    private Runnable pendingTask;
    private HashMap batchRequests;
    private HashMap alarmTimeouts;
    private long lastSyncTime;
    private boolean alwaysScan;
    private boolean telmetiaEnabled;
    private boolean awsCredentialsRefreshing;

    private final BroadcastReceiver screenReceiver;

    enum ReaderState {
        BLE_SET_PROPERLY,
        READER_IS_NOT_CONNECTED,
        READER_SOURCE_PORT_IS_NOT_SET,
        READER_IS_NOT_TLS_CONNECTED,
        READER_IS_CALLING_API,
        UNKNOWN;

        public static ReaderState state(BleCallback callback) {
            // The checks run in order: connection, source port, TLS, then a running API call. The
            // first failing one decides the state, so a null or disconnected callback is always
            // READER_IS_NOT_CONNECTED. BLE_SET_PROPERLY needs every check to pass with no call in
            // progress.
            if (callback != null && callback.isConnected()) {
                if (!callback.isSourcePortSet()) {
                    return READER_SOURCE_PORT_IS_NOT_SET;
                }
                if (!callback.isTlsConnected()) {
                    return READER_IS_NOT_TLS_CONNECTED;
                }
                if (callback.isCallingApi()) {
                    return READER_IS_CALLING_API;
                } else {
                    return BLE_SET_PROPERLY;
                }
            } else {
                return READER_IS_NOT_CONNECTED;
            }
        }

        @Override
        public String toString() {
            // Lower-cased constant name, e.g. READER_IS_CALLING_API gives "reader_is_calling_api".
            // Renaming a constant changes this text.
            return name().toLowerCase();
        }
    }

    /**
     * Starts or stops BLE scanning depending on the current scanning conditions
     */
    void checkScanning() {
        OpenpathLogging.v("checkScanning ble enabled " + bleManager.isBleEnabled());
        if (bleManager.isBleEnabled()) {
            boolean hasPermissions = permissionChecker.hasScanPermissions(getApplicationContext());
            boolean canScan = hasPermissions && dispatchFeatureState(TitaniumSecurity.ChainTarget.USER) && userOpal != null && !isPaused;
            // && binds tighter than ||, so motion or active BLE only counts inside the geofence,
            // while foreground or alwaysScan alone is enough. Every case still needs canScan. For
            // example, foreground true, outside the geofence and not moving scans whenever canScan
            // holds.
            final boolean shouldScan = ((cardReader.isInMotion() || bleActive) && inGeofence
                    || foreground || alwaysScan) && canScan;

            OpenpathLogging.v("in motion " + cardReader.isInMotion() + " foreground " +
                    foreground + " ble active " + bleActive + " in geofence " + inGeofence +
                    " can scan " + canScan + " always scan " + alwaysScan);
            OpenpathLogging.v("scanning " + bleManager.isScanning() + " should scan " + shouldScan);

            // Scanning starts only when it is off and stops only when it is on, so repeated calls
            // change nothing. Stopping also clears the known readers. When BLE is disabled the
            // scanning state is left untouched.
            if (shouldScan && !bleManager.isScanning()) {
                sendDebugMessage("start scanning");
                bleManager.startScanning();
            } else if (!shouldScan && bleManager.isScanning()) {
                sendDebugMessage("stop scanning");
                bleManager.stopScanning();
                bleManager.clearReaders();
            }
        }
    }

    private boolean canRefreshCredentials() {
        // All conditions are required. A lastRefreshTime of -1 blocks refreshing regardless of the
        // others.
        return started && userOpal != null && !isPaused && !isPolling && (foreground || inGeofence) && lastRefreshTime != -1;
    }

    /**
     * Returns a list of the readers in range
     */
    ArrayList getReadersInRange(int ms) {
        try {
            // Any lookup failure yields an empty list. Readers without a stored name get a null
            // name.
            ArrayList readers = bleManager.findReadersInRange(ms);
            for (OpenpathReader reader : (ArrayList<OpenpathReader>) readers) {
                reader.setName((String) readerNames.get(reader.id));
            }
            OpenpathLogging.d("got readers in range [size] = " + readers.size());
            return readers;
        } catch (Exception e) {
            OpenpathLogging.e("got error getting ble readers " + e.getMessage());
            return new ArrayList();
        }
    }

    private int getIntCode(String body) {
        // Returns -1 for a null, empty or unparsable body, or when "intCode" is absent, since
        // getInt throws JSONException then.
        if (body != null && !body.equals("")) {
            try {
                JSONObject json = new JSONObject(body);
                return json.getInt("intCode");
            } catch (JSONException e) {
                OpenpathLogging.e("json exception", e);
            }
        }
        return -1;
    }

    private PendingIntent buildPendingIntent(NotificationAction action) {
        Intent intent = new Intent(action.getIntentFilter());
        intent.putExtra("action", action.getActionType());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // DISABLE_SERVICE opens the app's launch activity. Other actions are broadcasts using the
        // action ordinal as request code, so each action keeps its own PendingIntent. Android 12
        // and later require a mutability flag, hence FLAG_IMMUTABLE.
        if (action.equals(NotificationAction.DISABLE_SERVICE)) {
            String packageName = getPackageName();
            PackageManager manager = getPackageManager();
            Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
            intent.setClassName(packageName, launchIntent.getComponent().getClassName());
            return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getBroadcast(getApplicationContext(), action.ordinal(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private void updateMqttCredentials(String acuHost) {
        OpenpathLogging.v("update mqtt credentials");
        try {
            HashMap credentials = credentialStore.getAwsCredentials();
            // Credentials are looked up by userOpal. The list is read as access key, secret key
            // and session token, in BasicSessionCredentials constructor order. A missing entry
            // leaves the MQTT credentials unchanged.
            ArrayList userCredentials = (ArrayList) credentials.get(userOpal);
            if (userCredentials != null) {
                BasicSessionCredentials sessionCredentials = new BasicSessionCredentials((String) userCredentials.get(0),
                        (String) userCredentials.get(1), (String) userCredentials.get(2));
                StaticCredentialsProvider credentialsProvider = new StaticCredentialsProvider(sessionCredentials);
                mqttClient.updateCredentials(acuHost, credentialsProvider);
            } else {
                OpenpathLogging.e("error updating mqtt credentials, user credentials are null");
            }
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | KeyStoreException | IllegalBlockSizeException | UnrecoverableKeyException
                | CertificateException | NoSuchProviderException | NoSuchPaddingException
                | BadPaddingException | IOException e) {
            // Key store and cipher failures are logged and not rethrown, so the MQTT client keeps
            // its previous credentials.
            OpenpathLogging.e("error connecting to mqtt", e);
        }
    }

    String getAuthFactor(String modifier) {
        if (modifier != null && modifier.equals("override")) {
            // "override" is returned unchanged. A null or in-app modifier gives "one-factor" or
            // "two-factor". Any other modifier is prefixed, e.g. "x" with two-factor required
            // gives "x-two-factor".
            return modifier;
        }
        String factor = (modifier != null && !modifier.equals(EventTriggerType.IN_APP.type())) ? modifier + "-" : "";
        boolean twoFactor = permissionChecker.isTwoFactorRequired(getApplicationContext());
        return factor + (twoFactor ? "two" : "one") + "-factor";
    }


    String getPulsarApiToken(String userProperties) {
        OpenpathLogging.v("getUserPulsarApiToken");
        // The key combines account id, user id, default entry states and the API version as text.
        // A change in any of them selects a different token.
        String tokenKey = credentialStore.buildPulsarTokenKey(accountId, getUserId(userProperties), getDefaultEntryStates(userOpal), "" + apiVersion);
        return credentialStore.getPulsarApiToken(userProperties, tokenKey);
    }

    /**
     * Attempt to remotely unprovision the user
     */
    private boolean checkRemoteUnprovisioning(String userProperties) {
        try {
            // check if remote unprovisioning is needed
            if (PreferenceStore.containsUserOpal(getApplicationContext(), prefsName, userProperties)) {

                OpenpathLogging.d("check remote unprovisioning");
                String environment = PreferenceStore.getUserEnvironment(getApplicationContext(), prefsName, userProperties);
                int credentialId = PreferenceStore.getCredentialId(getApplicationContext(), prefsName, userProperties);

                int userId = Integer.parseInt(getUserId(userProperties));
                int defaultState = Integer.parseInt(getDefaultEntryStates(userProperties));
                int mobileId = PreferenceStore.getMobileId(getApplicationContext(), prefsName, userProperties);
                String userApiToken = getUserApiToken(userProperties);

                NetworkResponse response = networkService.uprovisionUser(environment, userId, defaultState, credentialId, mobileId, userApiToken);
                OpenpathLogging.d("remote unprovisioning response code " + response.getResponseCode());

                boolean notFound = HeliumResponseUtilsKt.isCredentialNotFoundError(response.getResponseCode(), response.getBody());

                boolean unauthorized = response.getResponseCode() == 403;

                // Code 0 or below falls through to the not-found and 403 checks rather than
                // counting as success.
                if ((response.getResponseCode() < 400 && response.getResponseCode() > 0)) {
                    return true;
                } else if (notFound || unauthorized) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            OpenpathLogging.e("got error at remote unprovisioning " + e.getMessage());
        }
        return false;
    }

    private void showUnlockNotification(String readerName) {
        Resources appR = getResources();
        // The icon is resolved by name at runtime; getIdentifier returns 0 when no such mipmap
        // exists.
        int iconId = appR.getIdentifier("ic_notification", "mipmap", getPackageName());

        Notification.Builder httpBuilder = new Notification.Builder(this)
                .setContentTitle("Touch (Keyline-Only Notification)")
                .setContentText("Your phone was used to unlock via " + readerName)
                .setSmallIcon(iconId)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT);
        httpBuilder.setChannelId(notificationChannelId);

        // remove the previous unlock notification, only the most recent unlock is shown
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // All unlock notifications share id 0, so each new one replaces the last.
        notificationManager.cancel(0);

        Notification notification = httpBuilder.build();
        notificationManager.notify(0, notification);


    }

    void saveAppName(String appName, String callId) {
        kpiTracker.trackSettingsChange();
        // commit writes synchronously, so the value is stored before AppNameTask is posted.
        getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString("app-name", appName).commit();
        handler.post(new AppNameTask(callId));

    }


    private class CertificateHostVerifier implements HostnameVerifier {
        private int readerId;
        private String hostname; // Host name to look for

        CertificateHostVerifier(int readerId, String hostname) {
            this.readerId = readerId;
            this.hostname = hostname;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {

            // The request's host name must equal the one given to this verifier. Then the CN of
            // the first peer certificate must equal the host name stored in acuHostNames for this
            // reader. The CN is taken from the first comma-separated part starting with "cn=" (any
            // case), as its second '='-separated segment; if there is no such part the CN is ""
            // and the comparison runs with that. For example, "CN=acu1,O=x" gives "acu1".
            if (hostname.equals(this.hostname)) {
                try {
                    // Compares the CN of the peer certificate with the host name stored for this reader
                    X509Certificate cert = session.getPeerCertificateChain()[0];
                    Principal subject = cert.getSubjectDN();
                    String subjectDN = subject.getName();
                    String[] subjectDnParts = subjectDN.split(",");
                    String cn = "";
                    for (String part : subjectDnParts) {
                        if (part.toLowerCase().startsWith("cn=")) {
                            cn = part.split("=")[1];
                            break;
                        }
                    }
                    return cn.equals(acuHostNames.get(readerId));
                } catch (SSLPeerUnverifiedException e) {
                    OpenpathLogging.e("error verifying host name ", e);
                    return false;
                }
            } else {
                OpenpathLogging.v("could not verify [hostname] = " + hostname);
                return false;
            }
        }
    }

    boolean isBatteryUnrestricted() {
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // Without a PowerManager the app is treated as unrestricted.
            return pm.isIgnoringBatteryOptimizations(packageName);
        } else {
            return true;
        }
    }

    private synchronized void refreshMqttCredentialsIfNeeded() {
        OpenpathLogging.v("check refresh mqtt credentials " + userOpal + " " + isPolling + " " + lastRefreshTime);
        // Synchronized so that two callers cannot both see expired credentials and schedule two
        // refreshes. The refreshing flag is reset before the refresh is scheduled.
        if (canRefreshCredentials() && mqttCredentialsExpired()) {
            awsCredentialsRefreshing = false;
            scheduleCredentialRefresh();
        }
    }

    void updateItemsInRange(int readerId) {
        // update the reader and its entries in range
        BleCallback callback = bleManager.getReader(readerId);
        ArrayList changedItems = new ArrayList();
        // The reader item itself is updated only when the reader serves more than one entry. With
        // a single entry, only that entry's item changes.
        if (entryIdsByAcu.indexOfKey(readerId) >= 0) {

            if (((ArrayList) entryIdsByAcu.get(readerId)).size() > 1) {
                OpenpathItem reader = findItem(readerId, "reader");
                if (reader != null) {
                    if (reader.isInRange != callback.isInRange()) {
                        reader.isInRange = callback.isInRange();
                        changedItems.add(reader);
                    }
                }
            }

            for (Integer entryId : (ArrayList<Integer>) entryIdsByAcu.get(readerId)) {
                OpenpathItem item = findItem(entryId, "entry");
                if (item != null) {
                    if (item.isInRange != callback.isInRange()) {
                        item.isInRange = callback.isInRange();
                        changedItems.add(item);
                    }
                }
            }
        }
        // Listeners hear about the update only when at least one in-range flag actually flipped.
        if (changedItems.size() > 0 && eventHandler != null) {
            OpenpathLogging.v("update items in range");
            kpiTracker.trackEvent();
            eventHandler.onItemsUpdated(changedItems);
        }
    }

    private ArrayList getEntriesForReader(int readerId) {
        ArrayList entryIds = getEntryIdsForReader(readerId);
        ArrayList acuIds = new ArrayList();
        // Collects distinct acuIndexByReader keys whose value equals one of this reader's entry
        // ids, in entry-list order.
        for (Integer entryId : (ArrayList<Integer>) entryIds) {
            for (int i = 0; i < acuIndexByReader.size(); i++) {
                int acuId = acuIndexByReader.keyAt(i);
                if (acuIndexByReader.get(acuId) == entryId) {
                    if (!acuIds.contains(acuId)) {
                        acuIds.add(acuId);
                    }
                }
            }
        }
        return acuIds;
    }

    /**
     * If Telmetia is enabled then attempt to setup the Telmetia SDK
     */
    private void handleTelmetia(JSONObject data) {
        OpenpathLogging.d("handleTelmetia");
        if (!telmetiaEnabled) {
            OpenpathLogging.d("Telmetia is not enabled");
            return;
        }

        // The tokens are saved before configuring, so they are stored even when configuration
        // stops on a missing value.
        HashMap<String, String> tokens = telmetiaService.getTokens(data, "idToken", "accessToken", "credentialId",
                "subscriptionKey", "integrationId");
        saveTelmetiaCredentials(tokens.get("subscriptionKey"), tokens.get("integrationId"),
                tokens.get("accessToken"), tokens.get("idToken"));
        configureTelmetia(tokens);

    }

    private void notifyMicrophoneStatus() {
        if (permissionChecker == null) {
            return;
        }
        if (eventHandler == null) {
            return;
        }
        // Both the checker and the handler must exist; otherwise no status event is sent.
        boolean isMicrophoneOn = permissionChecker.isMicrophoneOn(getApplicationContext());
        String microphonePermissionSetting = permissionChecker.getMicrophonePermissionSetting(getApplicationContext());
        OpenpathLogging.v("isMicrophoneOn " + isMicrophoneOn + " microphonePermissionSetting " + microphonePermissionSetting);
        OpenpathSoundStatus status = new OpenpathSoundStatus(isMicrophoneOn, microphonePermissionSetting);
        kpiTracker.trackEvent();
        eventHandler.onSoundStatusChanged(status);
    }

    private String getUserId(String opal) {
        if (opal != null) {
            String[] parts = opal.split(":");
            // The opal must split on ':' into exactly 7 parts, and the fifth part is returned. For
            // example, "a:b:c:d:42:f:g" gives "42". Null or any other part count gives "".
            if (parts.length == 7) {
                return parts[4];
            }
        }
        return "";
    }

    void refreshLocationStatus() {
        if (connectionMonitor != null && keyStore != null && cloudApiTracker != null) {
            connectionMonitor.report(keyStore.getStatus(), keyStore.getStatusDetail());
            connectionMonitor.report(cloudApiTracker.getStatus(), cloudApiTracker.getStatusDetail());
        }
    }

    void triggerLockdownPlanBatch(int lockdownPlanId, int credentialLocks, int locationId) {
        ArrayList acuIds = getEntriesForReader(lockdownPlanId);
        ArrayList entryIds = getEntryIdsForReader(lockdownPlanId);
        int readerIndex = batchRevertStateReader(acuIds);
        int entryIndex = batchRevertStateEntry(entryIds, readerIndex);
        OpenpathLogging.d("batchTriggerLockdownPlan " + lockdownPlanId + " " + credentialLocks + " " + readerIndex + " " + entryIndex);
        // The batch is registered under credentialLocks before any request is sent. Its token and
        // address are null and its device id is -1.
        BatchItem batchRequest = new BatchItem(credentialLocks, null, null, -1);
        batchRequests.put(credentialLocks, batchRequest);

        try {
            String objectUrl = "/lockdownPlans/" + lockdownPlanId + "/trigger";
            TreeMap payload = new TreeMap();
            HashMap headers = new HashMap();
            // Unlock timestamp in whole seconds since the epoch, as a decimal string.
            String unlockTimestamp = System.currentTimeMillis() / 1000L + "";
            headers.put("X-OP-UNLOCK-TIMESTAMP", unlockTimestamp);

            // The reader request is sent only when a reader index was found. A missing entry index
            // stops after it, and then no entry or cloud request is made.
            if (readerIndex != -1) {
                batchUnlockReader(objectUrl, headers, buildRequestBody(credentialLocks, payload), readerIndex, credentialLocks, locationId);
            }

            if (entryIndex == -1) {
                OpenpathLogging.d("could not find acu id");
                return;
            }
            batchUnlockEntry(objectUrl, headers, buildRequestBody(credentialLocks, payload), entryIndex, credentialLocks, locationId);
            // lockdownPlanId is added to the payload only after both request bodies were built
            // from it.
            payload.put("lockdownPlanId", lockdownPlanId);
            submitCloudApiRequest("triggerLockdownPlan", payload, entryIndex, credentialLocks, locationId);
        } catch (JSONException e) {
            OpenpathLogging.e("json exception", e);
        }
    }

    ArrayList getReaderIdsForEntry(int entryId) {
        ArrayList readerIds = new ArrayList();
        // Each ACU is added at most once. The inner loop stops at the first matching entry,
        // whether or not the opal check passes.
        for (int i = 0; i < entryIdsByAcu.size(); i++) {
            int acuId = entryIdsByAcu.keyAt(i);
            ArrayList entries = (ArrayList) entryIdsByAcu.get(acuId);
            if (entries != null) {
                for (int j = 0; j < entries.size(); j++) {
                    Integer entry = (Integer) entries.get(j);
                    if (entry == entryId) {
                        if (entryMatchesOpal(acuIndexByReader.get(acuId), entryId)) {
                            if (!readerIds.contains(acuId)) {
                                readerIds.add(acuId);
                            }
                        }
                        break;
                    }
                }
            }
        }
        return readerIds;
    }

    void enableErrorNotifications2(int readerId) {
        OpenpathLogging.v("enabling error notifications for reader " + readerId);
        kpiTracker.trackSettingsChange();
        PreferenceStore.enableReaderErrorNotifications(getApplicationContext(), prefsName + "-" + userOpal, readerId);
    }

    private void postDelayedTask(ServiceAction action) {
        Runnable task = new ServiceActionTask(action);
        // The action runs 500 ms later on the main handler.
        handler.postDelayed(task, 500);
    }

    int getReaderIdForEntry(int entryId) {
        // Returns the ACU whose entry list first contains the entry, or -1 when the opal check
        // fails for it or no list contains it.
        for (int i = 0; i < entryIdsByAcu.size(); i++) {
            int acuId = entryIdsByAcu.keyAt(i);
            ArrayList entries = (ArrayList) entryIdsByAcu.get(acuId);
            for (Integer entry : (ArrayList<Integer>) entries) {
                if (entry == entryId) {
                    if (entryMatchesOpal(acuIndexByReader.get(acuId), entryId)) {
                        return acuId;
                    } else {
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

    private boolean hasVideoScope(JSONArray scope) {
        try {
            for (int i = 0; i < scope.length(); i++) {
                // Matches by substring, so any scope name containing either provider name counts.
                // Any error is treated as no video scope.
                String scopeName = scope.optString(i);
                if (scopeName.contains("videoProviderLive") || scopeName.contains("videoProviderPlayback")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            OpenpathLogging.e("got error while checking user scopes");
            return false;
        }
    }

    private String getDefaultEntryStates(String opal) {
        if (opal == null) {
            return "";
        }
        // Returns the last ':' segment. A string without ':' is returned whole, and Java's split
        // drops trailing empty segments, so "a:b:" gives "b". Null gives "".
        String[] parts = opal.split(":");
        return parts[parts.length - 1];
    }

    void logSdkMessage(String message) {
        if (sdkEventHandler == null) {
            OpenpathLogging.d("sdk event handler is null");
            return;
        }

        if (FeatureFlag.SDK_FIREBASE_LOGS.isEnabled()) {
            OpenpathLogging.v("logging SDK message " + message);
            sdkEventHandler.onSdkLog(message);
        }
    }

    private void sendLocationToOzone(int readerId) {
        try {
            networkService.ozoneSendLocation(accountId, entryAcuIds.get(readerId), keyStore.getLocation(), credentialStore.getOzoneUserId(userOpal));
        } catch (Exception e) {
            OpenpathLogging.e("got error at sendLocationToOzone", e);
        }
    }

    void showForegroundNotification(String description, int icon) {
        createChannel(foregroundChannelId, "Foreground Service Notification", "Foreground Service Notification", NotificationManager.IMPORTANCE_MIN, false);
        Notification notification = buildForegroundNotification(description, icon);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(foregroundNotificationId, notification);
    }

    private void notifyNotificationStatus() {
        if (permissionChecker == null) {
            return;
        }
        if (eventHandler == null) {
            return;
        }
        boolean isNotificationOn = permissionChecker.isNotificationOn(getApplicationContext());
        boolean isNotificationPaused = permissionChecker.isNotificationPaused(getApplicationContext());
        String notificationPermissionSetting = permissionChecker.getNotificationPermissionSetting(getApplicationContext());
        OpenpathLogging.v("isNotificationOn " + isNotificationOn + " isNotificationPaused " + isNotificationPaused + " notificationPermissionSetting " + notificationPermissionSetting);
        OpenpathNotificationStatus status = new OpenpathNotificationStatus(isNotificationOn, isNotificationPaused, notificationPermissionSetting);
        kpiTracker.trackEvent();
        eventHandler.onNotificationStatusChanged(status);
    }

    /**
     * Returns the stored user api token for the given user
     */
    String getUserApiToken(String userProperties) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        OpenpathLogging.v("getUserApiToken");
        HashMap tokens = credentialStore.getUserApiTokens();
        return (String) tokens.get(userProperties);
    }

    void postDelegatedTask(String fName, String param1, String param2) {
        Runnable task = new DelegatedTask(fName, param1, param2);
        handler.post(task);
    }

    /**
     * Configure Telmetia SDK with proper credentials
     */
    private void configureTelmetia(HashMap tokens) {
        String subscriptionKey = (String) tokens.get("subscriptionKey");
        String idToken = (String) tokens.get("idToken");
        String accessToken = (String) tokens.get("accessToken");
        String integrationId = (String) tokens.get("integrationId");

        // The SDK is configured only when all four tokens and the user opal are present.
        if (subscriptionKey == null || idToken == null
                || accessToken == null || integrationId == null
                || userOpal == null) {
            OpenpathLogging.e("failed to load required Telmetia credentials");
            return;
        }
        telmetiaService.configureMobileAccessSDK(getApplication(), subscriptionKey,
                new ConfigureListener(this, idToken, accessToken, integrationId)
        );
    }

    void setReaderNotifications(boolean enabled, int readerId) {
        OpenpathLogging.v((enabled ? "enabling" : "disabling") + " notifications for reader " + readerId);
        callbacks.put(readerId, enabled);
        kpiTracker.trackSettingsChange();
        // Per-user preferences file (prefsName + "-" + userOpal), the same file used for reader
        // error notifications, with one key per reader.
        getSharedPreferences(prefsName + "-" + userOpal, Context.MODE_PRIVATE).edit().putBoolean("reader-notification-" + readerId, enabled).commit();
    }

    void addSoftRefresh() {
        OpenpathLogging.d("adding softRefresh call");
        // At most two softRefresh calls are queued and further ones are dropped. Processing starts
        // only when no fetch is running; otherwise the running fetch is left to pick the entry up.
        synchronized (lock) {
            if (pendingQueue == null) {
                pendingQueue = new LinkedList();
            }
            if (pendingQueue.size() < 2) {
                pendingQueue.add("softRefresh");
                if (!isFetching) {
                    processBatchQueue();
                }
            }
            OpenpathLogging.d("softRefresh queue size " + pendingQueue.size());
        }
    }

    private void notifyListener(boolean success) {
        // Without a listener the result is dropped.
        if (actionFactory != null) {
            actionFactory.onResult(success);
        }
    }

    private class ApiResponse {
        private String body;
        private int statusCode;

        ApiResponse(int statusBody, String responseBody) {
            statusCode = statusBody;
            body = responseBody;
        }

        JSONObject toJson() throws JSONException {
            // Throws JSONException when the body is null or not a JSON object.
            return new JSONObject(body);
        }

        String getBody() {
            return body;
        }

        int getStatusCode() {
            return statusCode;
        }
    }

    class BleRequest extends ApiRequest {
        int readerId;
        StateHolder state;

        BleRequest(int readerId, int requestId, int callbackId) {
            super(requestId, callbackId);
            this.readerId = readerId;
            // Every request starts in the UNKNOWN state until a reader state is recorded.
            state = new StateHolder(ReaderState.UNKNOWN);
        }
    }

    class WifiRequest extends ApiRequest {
        int readerId;
        StateHolder state;

        WifiRequest(int readerId, int requestId, int callbackId) {
            super(requestId, callbackId);
            this.readerId = readerId;
            state = new StateHolder(WifiState.UNKNOWN);
        }
    }

    class CloudRequest extends PendingRequest {
        String path;
        String apiName;
        JSONObject payload;
        StateHolder state = new StateHolder(MqttState.UNKNOWN);

        CloudRequest(int requestId, int callbackId) {
            super(requestId, callbackId);
        }

        void setCloudRequestData(String path, String apiName, JSONObject jsonObject) {
            this.path = path;
            this.apiName = apiName;
            payload = jsonObject;
        }
    }

    private abstract class ApiRequest extends PendingRequest {
        String apiName;
        HashMap headers;
        String body;

        ApiRequest(int requestId, int callbackId) {
            super(requestId, callbackId);
        }

        void setRequestData(String apiName, HashMap headers, String body) {
            this.apiName = apiName;
            this.headers = headers;
            this.body = body;
        }
    }

    private class BleTimeoutTask implements Runnable {
        int requestId;

        BleTimeoutTask(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            // A request that was already answered is no longer in the map, so a late timeout does
            // nothing. Otherwise the request is removed, cancelled on the reader if it is still
            // known, and reported with status -1 and a null body.
            BleRequest request = (BleRequest) bleRequests2.get(requestId);
            if (request != null) {
                OpenpathLogging.v("ble api " + request.requestId + " " + request.apiName + " timed out");
                bleRequests2.remove(requestId);
                BleCallback callback = bleManager.getReader(request.readerId);
                if (callback != null) {
                    callback.cancelRequest(requestId);
                }
                handleApiResponse(request, "ble", -1, null);
            }
        }
    }

    class BatchItem {
        final Object lock = new Object();
        ArrayList pendingRequests = new ArrayList();
        int id;
        String token;
        String address;
        int deviceId;

        BatchItem(int id, String token, String address, int deviceId) {
            this.id = id;
            this.token = token;
            this.address = address;
            this.deviceId = deviceId;
        }
    }

}
