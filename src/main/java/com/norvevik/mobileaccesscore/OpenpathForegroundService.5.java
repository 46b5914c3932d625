package com.norvevik.mobileaccesscore;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;
import org.json.JSONObject;

public class OpenpathForegroundService extends Service {
    static String prefsName;

    /**
     * Gives bound clients direct access to the running service instance.
     */
    class LocalBinder extends Binder {
        OpenpathForegroundService getService() {
            return OpenpathForegroundService.this;
        }
    }

    private OpenpathMobileAccessCore.OpenpathEventHandler eventHandler;

    boolean isAutoOrgSwitchEnabled() {
        return getSharedPreferences(OpenpathForegroundService.prefsName, 0).getBoolean("autoOrgSwitchEnabled", false);
    }

    String userOpal;
    String accountId;
    String userAgent;
    private int credentialId;
    private String deviceToken;

    private OpenpathUserSettings userSettings;

    int acuCount;
    int retryCount;

    private ArrayList items;

    private ArrayList lockdownPlans;

    private ArrayList itemOrdering;

    private SparseArray cloudApiCalls;

    private SparseArray accessTokens;

    private SparseArray readerNames;      // readerId -> readerName
    private SparseArray bleRequests;      // readerId -> description
    private SparseArray entryNames;     // entryId -> name
    private SparseArray entryDescriptions;    // entryId -> description
    private SparseArray entryColors;    // entryId -> color

    private ArrayList entryIds;

    private SparseIntArray acuOrgIds;

    SparseArray entryGroups; // entryId -> group name
    private SparseArray entryCameraIds; // entryId -> camera ids
    private HashMap cameras;

    private HashMap batchRequests;

    private long awsValidityMillis;

    private boolean awsCredentialsRefreshing;
    private long lastRefreshTime;

    private NfcService permissionChecker;

    private BleDeviceStore bleManager;

    private GeofenceManager geofenceManager;

    private CloudApiTracker cloudApiTracker;

    SparseIntArray entryAcuIds;     // entryId -> acuId
    SparseArray entryIdsByAcu; // readerId -> entryIds
    SparseIntArray acuIndexByReader;   // readerId -> acuId

    private HashMap alarmTimeouts;   // readerId -> userOpal

    private boolean initialLoadDone;

    private NotificationController actionFactory;

    private boolean isPolling;

    ITitaniumTelmetiaService telmetiaService;
    private ITitaniumNetworkService networkService;
    private UdpTransport udpClient;

    private final Object lock;

    Handler backgroundHandler;

    private TitaniumSecurity credentialStore;

    private OpenpathLogging logging;

    byte[] keyBytes;

    ConnectionTracker primaryTracker;
    ConnectionTracker secondaryTracker;

    private LinkedList pendingQueue;

    private final String serviceId;

    private long lastSyncTime;

    private ScanSession.State scanState;

    ArrayList getAuthorizationStatuses() {
        ArrayList settings = new ArrayList();
        // Without a permission checker the list is empty. Each status is 1 when the permission is
        // held and -1 otherwise.
        if (permissionChecker != null) {
            settings.add(new OpenpathAuthorizationStatus("location",
                    permissionChecker.hasNfcPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") ? 1 : -1));
            settings.add(new OpenpathAuthorizationStatus("microphone", permissionChecker.hasNfcPermission(getApplicationContext(), "android.permission.RECORD_AUDIO") ? 1 : -1));
            settings.add(new OpenpathAuthorizationStatus("bluetooth",
                    permissionChecker.hasNfcPermission(getApplicationContext(), "android.permission.BLUETOOTH_SCAN") ? 1 : -1));
        }
        return settings;
    }

    private void clearTelmetiaData() {
        try {
            credentialStore.clearTelmetiaData(userOpal);
        } catch (Exception e) {
            OpenpathLogging.e("got exception clearing Telmetia data for user", e);
        }
    }

    private synchronized void refreshShadowState() {
        OpenpathLogging.v("refresh shadow state");
        if (canRefreshCredentials()) {
            awsCredentialsRefreshing = !mqttCredentialsExpired();
            scheduleCredentialRefresh();
        }
    }

    private void reloadItems() {
        try {
            // items is replaced before it is rebuilt. A failure partway leaves it holding only the
            // items added so far.
            items = new ArrayList();

            ArrayList sharedReaderIds = findSharedReaderIds();
            boolean hasCameraFeature = UserDataStore.isCameraFeatureEnabled(getApplicationContext(), prefsName, userOpal);

            for (Integer key : (ArrayList<Integer>) sharedReaderIds) {
                int acuId = acuIndexByReader.get(key);
                String name = (String) readerNames.get(key);
                String description = (String) bleRequests.get(key);
                boolean inRange = bleManager.getCallback(key) != null && bleManager.getCallback(key).isActive();
                ArrayList<ArrayList<String>> cameraIds = new ArrayList();
                ArrayList ids = (ArrayList) entryIdsByAcu.get(key);
                for (Integer id : (ArrayList<Integer>) ids) {
                    if (entryGroups.get(id) != null) {
                        String groupName = (String) entryGroups.get(id);
                        boolean empty = groupName.isEmpty();
                    }
                    cameraIds.add((ArrayList) entryCameraIds.get(id));
                }
                // Takes the color of the reader's first entry, so ids must be non-empty. An empty
                // or missing list throws, which aborts the whole reload before sendItems.
                String color = (String) entryColors.get((Integer) ids.get(0));
                ArrayList<Integer> authIds = new ArrayList(Collections.singletonList(key));
                boolean entriesContainCameras = this.compareReaderCameraIds(cameraIds);
                // The first entry's cameras are shown only when compareReaderCameraIds accepts the
                // list and the camera feature is on. Otherwise the list is empty.
                ArrayList cameraList = ((entriesContainCameras) && hasCameraFeature)? cameraIds.get(0) : new ArrayList();
                OpenpathItem item = new OpenpathItem("reader", key, acuId, authIds, name, description,
                        inRange, color, false, false, false, cameraList);
                items.add(item);
            }

            for (Integer key : (ArrayList<Integer>) entryIds) {
                int acuId = entryAcuIds.get(key);
                String name = (String) entryNames.get(key);
                String description = (String) entryDescriptions.get(key);
                ArrayList<Integer> authIds = getReaderIdsForEntry(key);
                boolean inRange = false;
                // An entry counts as in range if any one of its readers has an active callback.
                for (int authId : authIds) {
                    if (bleManager.getCallback(authId) != null && bleManager.getCallback(authId).isActive()) {
                        inRange = true;
                    }
                }

                // The three flags passed below are true when the entry has no group or an empty
                // group name.
                boolean hasGroup = entryGroups.get(key) != null && !((String) entryGroups.get(key)).isEmpty();
                String color = (String) entryColors.get(key);

                ArrayList cameraList = getQueuedRequests(key, hasCameraFeature);
                OpenpathItem item = new OpenpathItem("entry", key, acuId, authIds, name, description, inRange,
                        color, !hasGroup, !hasGroup, !hasGroup, cameraList);
                items.add(item);
            }

            // Sorted by name with case-sensitive String.compareTo. A null name throws and is
            // caught below.
            Collections.sort(items, new ItemNameComparator());

            OpenpathLogging.v("reload items");
            sendItems();
        } catch (Exception e) {
            OpenpathLogging.e("error reloading items", e);
        }
    }

    private boolean storeToken(String data) {
        boolean updated = false;
        try {
            JSONObject payload = new JSONObject(data);

            // Accepts both a payload wrapped in "data" and a bare one. Only the unwrapped object
            // is kept.
            if (payload.has("data")) {
                payload = payload.getJSONObject("data");
            }
            String s = payload.getString("acuOpal");
            String acuOpal = getLastSegment(s);
            // Only the last segment of acuOpal is used as the map key, and it must parse as an
            // int. Otherwise NumberFormatException is caught below and nothing is stored.
            int id = Integer.parseInt(acuOpal);
            // a token is only replaced when its issue time differs from the stored one
            if (accessTokens.indexOfKey(id) < 0 ||
                    ((JSONObject) accessTokens.get(id)).getJSONObject("token").getJSONObject("time").getDouble("issue") !=
                            payload.getJSONObject("token").getJSONObject("time").getDouble("issue")) {
                updated = true;
                accessTokens.put(id, payload);
            }
        } catch (Exception e) {
            OpenpathLogging.e("error updating tokens", e);
        }
        return updated;
    }

    private void loadReaderIds() {
        SharedPreferences sharedPrefs = getSharedPreferences(OpenpathForegroundService.prefsName, 0);
        // Splitting an absent value yields one empty element, which the isEmpty checks below skip.
        String[] userOpals = sharedPrefs.getString("userOpals", "").split(",");
        HashMap allReaderIds = new HashMap();
        for (String key : userOpals) {
            if (!key.isEmpty()) {
                SharedPreferences otherPrefs = getSharedPreferences(OpenpathForegroundService.prefsName + "-" + key, 0);
                String[] readerIds = otherPrefs.getString("readerIds", "").split(",");
                for (String id : readerIds) {
                    if (!id.isEmpty()) {
                        // A reader id listed under several users ends up mapped to the last user
                        // read. A non-numeric id throws out of this method, and the previous map
                        // is kept.
                        allReaderIds.put(Integer.parseInt(id), key);
                    }
                }
            }
        }
        // The map is swapped in only once it is complete.
        alarmTimeouts = allReaderIds;
    }

    private void dequeueSoftRefresh() {
        OpenpathLogging.d("removing softRefresh call");

        // The head of the queue is removed and the queue reprocessed under the service lock. A
        // null or empty queue is left alone.
        synchronized (lock) {
            if (pendingQueue != null && pendingQueue.size() > 0) {
                pendingQueue.removeFirst();
                OpenpathLogging.d("softRefresh queue size " + pendingQueue.size());
                processBatchQueue();
            }
        }
    }

    private void reloadUser() {
        try {
            OpenpathUserSettings newSettings = OpenpathUserSettings.fromJson(UserDataStore.loadUserSettings(getApplicationContext(), prefsName, userOpal));
            // Unreadable or absent settings leave the current ones in place.
            if (newSettings == null) {
                return;
            }

            // Listeners are notified only when the settings actually differ.
            if (userSettings == null || !userSettings.equals(newSettings)) {
                OpenpathLogging.v("user settings have changed");
                userSettings = newSettings;
                sendUser();
            }
        } catch (Exception e) {
            OpenpathLogging.e("error reloading user", e);
        }
    }

    private synchronized void saveBatchTokens() {
        // Works on a clone so the loop walks a fixed snapshot of the tokens.
        SparseArray copyOfMap = accessTokens.clone();
        HashMap tokensMap = new HashMap<>();

        try {
            for (int i = 0; i < copyOfMap.size(); i++) {
                int key = copyOfMap.keyAt(i);
                JSONObject payload = (JSONObject) copyOfMap.get(key);
                // The saved map is keyed by the full acuOpal string, while accessTokens is keyed
                // by the parsed last segment.
                tokensMap.put(payload.optString("acuOpal"), payload.toString());
            }
            credentialStore.saveAccessTokens(userOpal, tokensMap);
        } catch (Exception e) {
            OpenpathLogging.e("error saving batch tokensMap", e);
        }
    }

    boolean isNetworkConnected() {
        NetworkInfo info = null;
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            info = connMgr.getActiveNetworkInfo();
        }

        // A network that is still connecting counts as connected.
        return info != null && info.isConnectedOrConnecting();
    }

    boolean isStopWithTaskEnabled() {
        return readStopWithTaskSetting();
    }

    HashMap getStoredKeys() throws IOException {
        return logging.getLogFiles();
    }

    void softRefresh() {
        OpenpathLogging.d("softRefresh");

        // -1 marks "never refreshed". Setting it to 0 makes only the first call force a credential
        // refresh.
        if (lastRefreshTime  == -1) {
            lastRefreshTime = 0;
            forceRefreshMqttCredentials();
        }

        if (networkService != null) {
            fetchPhoneConfigs();
            fetchTelmetiaRightsIfNeeded();
        }
    }

    boolean isRefreshThrottled() {
        // For example, lastRefreshTime 1000, awsValidityMillis 60000 and now 31000 give elapsed
        // 30000, which is under 60000, so refresh is throttled. With lastRefreshTime 0, elapsed is
        // the whole epoch time and nothing is throttled.
        long elapsed = System.currentTimeMillis() - lastRefreshTime;
        return elapsed < awsValidityMillis;
    }

    OpenpathNfcStatus getNfcStatus() {
        if (permissionChecker != null) {
            return permissionChecker.getNfcStatus(getApplicationContext());
        } else {
            return new OpenpathNfcStatus(TitaniumError.HARDWARE_SERVICE_NFC_ERROR.toError(getApplicationContext(), null));
        }
    }

    void stopUdpClient() {
        try {
            OpenpathLogging.v("stopping UDP client");
            if (FeatureFlag.UDP_DEBUG.isEnabled() && udpClient != null) {
                udpClient.disconnect();
            }
        } catch (Exception e) {
            OpenpathLogging.e("could not stop UDP client", e);
        }
    }

    void flushPendingWork() {
        if (userSettings != null) {
            sendUser();
        }
        // items and lockdownPlans must already be non-null here. Empty lists are not sent.
        if (items.size() > 0) {
            sendItems();
        }
        if (lockdownPlans.size() > 0) {
            sendLockdownPlans();
        }
        broadcastBluetoothStatus();
        updateInternetStatus();
        broadcastLocationStatus();
        broadcastBatteryOptimization();
        notifyMicrophoneStatus();
        notifyNotificationStatus();
        // The saved intent is handled once and then cleared, so a later flush does not repeat it.
        if (lastIntent != null) {
            handleNotificationIntent(lastIntent);
            lastIntent = null;
        }

        if (actionFactory != null) {
            for (NotificationAction action : (ArrayList<NotificationAction>) actionFactory.getActions()) {
                notifyNotificationAction(action);
            }
            actionFactory.refresh();
            notifyListener(true);
            sendNearbyItemUnlockNotifications();
        }
        // Every flush ends by scheduling the next regular refresh.
        postDelayedTask(RefreshDelay.REGULAR);
    }

    OpenpathSdkVersion getSdkVersion() {
        OpenpathSdkVersion version = new OpenpathSdkVersion("0.5.0");
        return version;
    }

    boolean readStopWithTaskSetting() {
        credentialStore2.incReadWriteUserData();
        SharedPreferences sharedPrefs = getSharedPreferences(OpenpathForegroundService.prefsName, 0);
        boolean stopWithTask = sharedPrefs.getBoolean("stop-with-task", false);
        return stopWithTask;
    }

    double getTimeSeconds() {
        double timeMs = (double) System.currentTimeMillis();
        // Fractional seconds are kept. For example, 1500 ms gives 1.5.
        double timeSeconds = timeMs / 1000;
        return timeSeconds;
    }

    ArrayList getTitaniumErrors() {
        ArrayList list = new ArrayList();
        try {
            for (TitaniumError error : TitaniumError.values()) {
                if (error.isPublic()) {
                    list.add(error.toError(getApplicationContext(), null));
                }
            }
        } catch (Exception e) {
            OpenpathLogging.e("got error getting Titanium errors " + e.getMessage());
        }
        return list;
    }

    HashMap getUserApiTokens() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        OpenpathLogging.v("getUserApiTokens");
        HashMap map = credentialStore.loadApiTokens();
        return map;
    }

    boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            return false;
        }
    }

    boolean hasNfcData() {
        boolean isPresent = false;
        try {
            isPresent = credentialStore.loadNfcData(userOpal) != null;
        } catch (BadPaddingException | IllegalBlockSizeException | KeyStoreException | IOException | CertificateException | UnrecoverableKeyException | NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            OpenpathLogging.e("error nfc data present", e);
        }
        // Any crypto or storage error is logged and reported as no NFC data.
        return isPresent;
    }

    boolean hasActiveUser() {
        // Both null and an empty opal mean no active user.
        return userOpal != null && !userOpal.equals("");
    }

    void disableErrorNotifications2(final int readerId) {
        OpenpathLogging.v("disabling error notifications for reader " + readerId);
        credentialStore2.incReadWriteUserData();
        UserDataStore.clearReaderErrorNotification(getApplicationContext(), prefsName + "-" + userOpal, readerId);
    }

    // a null user opal unprovisions every stored user
    void unprovision(String targetOpal, int reasonCode) {
        try {
            if (targetOpal != null) {
                // Remote unprovision is tried only for a user-initiated logout with the flag on.
                // On failure the local data is kept, and the error depends on whether the user
                // exists locally.
                if (FeatureFlag.REMOTE_UNPROVISION.isEnabled()
                        && reasonCode == UnprovisionReason.USER_INITIATED_LOGOUT.code() && !requestRemoteUnprovision(targetOpal)) {
                    OpenpathError error = (UserDataStore.userExists(getApplicationContext(), prefsName, targetOpal)
                            ? TitaniumError.UNPROVISION_MOBILE_HELIUM_API_ERROR
                            : TitaniumError.UNPROVISION_MOBILE_USER_NOT_FOUND_ERROR)
                            .toError(getApplicationContext(), null);
                    eventHandler.onUnprovisionResponse(new OpenpathUnprovisionResponse(error));
                    return;
                }
                unprovisionUser(targetOpal);
                credentialStore2.incUnprovision();
                eventHandler.onUnprovisionResponse(new OpenpathUnprovisionResponse(targetOpal, reasonCode, UnprovisionReason.getDescription(reasonCode)));
            } else {
                SharedPreferences sharedPrefs = getSharedPreferences(prefsName, 0);
                ArrayList userOpals = UserDataStore.getUserOpals(getApplicationContext(), prefsName);
                // A remote unprovision failure stops the loop. Users handled before it stay
                // unprovisioned, and the stored user list and app data are left as they are.
                for (String opal : (ArrayList<String>) userOpals) {
                    if (FeatureFlag.REMOTE_UNPROVISION.isEnabled()
                            && reasonCode == UnprovisionReason.USER_INITIATED_LOGOUT.code() && !requestRemoteUnprovision(opal)) {
                        OpenpathError error = TitaniumError.UNPROVISION_MOBILE_HELIUM_API_ERROR.toError(getApplicationContext(),
                                null);
                        eventHandler.onUnprovisionResponse(new OpenpathUnprovisionResponse(error));
                        return;
                    }
                    unprovisionUser(opal);
                    credentialStore2.incUnprovision();
                    eventHandler.onUnprovisionResponse(new OpenpathUnprovisionResponse(opal, reasonCode, UnprovisionReason.getDescription(reasonCode)));
                }
                // With no stored users, an error is reported and neither the preferences nor the
                // app data are touched.
                if (userOpals.isEmpty()) {
                    OpenpathError error = TitaniumError.UNPROVISION_MOBILE_NO_USERS_FOUND_ERROR.toError(getApplicationContext(),
                            null);
                    eventHandler.onUnprovisionResponse(new OpenpathUnprovisionResponse(error));
                    return;
                }
                // The user list and active user are cleared only after every user in it has been
                // unprovisioned.
                sharedPrefs.edit().putString("userOpals", "").putString("activeUserOpal", "").apply();
                try {
                    credentialStore.clearAppData();
                } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
                    OpenpathLogging.e("failed to clear app data", e);
                }
            }
        } catch (Exception e) {
            OpenpathLogging.e("failed to unprovision userOpal " + targetOpal + " reasonCode " + reasonCode, e);
            OpenpathError error = TitaniumError.UNPROVISION_MOBILE_GENERAL_ERROR.toError(getApplicationContext(),
                    e);
            eventHandler.onUnprovisionResponse(new OpenpathUnprovisionResponse(error));
        }
    }

    class BatchItem {
        int id;
        String token;
        String address;
        int deviceId;
        /**
         * Each batch item has its own lock, separate from the service-wide one.
         */
        final Object lock = new Object();
        ArrayList pendingRequests = new ArrayList<>();

        BatchItem(int id, String token, String address, int deviceId) {
            this.id = id;
            this.token = token;
            this.address = address;
            this.deviceId = deviceId;
        }
    }

    class WifiRequest extends ApiRequest {
        int targetId;
        StateHolder state;

        WifiRequest(int targetId, int id, int type) {
            super(id, type);
            this.targetId = targetId;
            state = new StateHolder(WifiState.UNKNOWN);
        }
    }

    class MqttRequest extends BaseRequest {
        String apiName;
        String target;
        JSONObject payload;
        StateHolder state = new StateHolder(MqttState.UNKNOWN);

        MqttRequest(int id, int type) {
            super(id, type);
        }

        void setRequest(String apiName, String target, JSONObject payload) {
            this.apiName = apiName;
            this.target = target;
            this.payload = payload;
        }
    }

    private abstract class ApiRequest extends BaseRequest {
        String apiName;
        HashMap params;
        String body;

        ApiRequest(int id, int type) {
            super(id, type);
        }

        void setRequest(String apiName, HashMap params, String body) {
            this.apiName = apiName;
            this.params = params;
            this.body = body;
        }
    }

    class StateHolder {
        private Object value;
        public StateHolder(final Object value) {
            this.value = value;
        }
        @Override
        public String toString() {
            return value.toString();
        }
    }

    private static class LockdownPlanComparator implements Comparator {   // used for sorting lockdown plans
        /**
         * Sorting is case-sensitive. A null name throws.
         */
        public int compareByName(OpenpathLockdownPlan o1, OpenpathLockdownPlan o2) {
            return o1.name.compareTo(o2.name);
        }
        @Override
        public int compare(Object o1, Object o2) {
            return compareByName((OpenpathLockdownPlan) o1, (OpenpathLockdownPlan) o2);
        }
    }

    private static class ItemNameComparator implements Comparator {   // used for sorting items
        public int compareByName(final OpenpathItem i1, final OpenpathItem i2) {
                return i1.name.compareTo(i2.name);
        }
        @Override
        public int compare(Object o1, Object o2) {
            return compareByName((OpenpathItem) o1, (OpenpathItem) o2);
        }
    }

    private class WifiTimeoutTask implements Runnable {
        private int requestId;

        WifiTimeoutTask(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            // A request that was already answered and removed is ignored. Otherwise it is removed
            // first, so a late response cannot find it.
            WifiRequest pendingRequest = (WifiRequest) mqttApiCalls.get(requestId);
            if (pendingRequest != null) {
                OpenpathLogging.v("wifi api " + pendingRequest.id + " " + pendingRequest.apiName + " timed out");
                mqttApiCalls.remove(Integer.valueOf(requestId));
                // Status -1 with a null body reports the timeout to the normal response handler.
                handleApiResponse(pendingRequest, "wifi", -1, null);
            }
        }
    }

    private class CancelNotificationTask implements Runnable {
        int notificationId;

        CancelNotificationTask(int notificationId) {
            this.notificationId = notificationId;
        }

        @Override
        public void run() {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(notificationId);
            }
        }
    }

    private class CertificateHostVerifier implements HostnameVerifier {
        private int readerId;
        private String hostname;
        CertificateHostVerifier(int readerId, String hostname) {
            this.readerId = readerId;
            this.hostname = hostname;
        }

        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            // The hostname must match exactly the one given when this verifier was built, before
            // any certificate is looked at.
            if (!hostname.equals(this.hostname)) {
                OpenpathLogging.v("could not verify [hostname] = " + hostname);
                return false;
            } else {
                try {
                    X509Certificate[] certificateArray = sslSession.getPeerCertificateChain();
                    // The first certificate in the peer chain is the one whose subject is checked.
                    X509Certificate certificate = certificateArray[0];
                    String subject = certificate.getSubjectDN().getName();
                    String[] pairs = subject.split(",");
                    String commonName = "";
                    for (String pair : pairs) {
                        if (pair.toLowerCase().startsWith("cn=")) {
                            // Takes the text between the first and second "=". The first CN= pair
                            // wins, matched case-insensitively.
                            String[] keyValue = pair.split("=");
                            commonName = keyValue[1];
                            break;
                        }
                    }
                    // Accepts only when the certificate's common name equals the host name stored
                    // for this reader.
                    return commonName.equals(acuHostNames.get(readerId));
                } catch (SSLPeerUnverifiedException e) {
                    OpenpathLogging.e("error verifying host name ", e);
                    return false;
                }
            }
        }
    }

    HashMap searchTelmetiaDevices() {
        try {
            HashMap devices = credentialStore.searchDevices(userOpal);
            return devices;
        } catch (Exception e) {
            OpenpathLogging.e("got error searching for Telmetia device");
            // Errors are logged and turned into an empty map, so callers always get a map.
            return new HashMap();
        }
    }

    void loadUserInfo() {
        credentialStore2.incReadWriteUserData();
        SharedPreferences sharedPrefs = getSharedPreferences(OpenpathForegroundService.prefsName, 0);
        // Nothing is loaded unless an active user is stored. Fields keep their previous values.
        if (sharedPrefs.contains("activeUserOpal")) {
            String userOpal = sharedPrefs.getString("activeUserOpal", "");
            // Per-user settings live in a separate preferences file named prefsName + "-" + user
            // opal.
            SharedPreferences settings = getSharedPreferences(OpenpathForegroundService.prefsName + "-" + userOpal, 0);
            accountId  = settings.getString("env", null);
            this.userOpal = settings.getString("userOpal", null);
            apiBaseUrl = settings.getString("heliumEndpoint", null);
            // Falls back to updateHeliumEndpoint when no endpoint has been stored for this user.
            if (apiBaseUrl == null) {
                updateHeliumEndpoint();
            }
            credentialId = settings.getInt("credentialId", -1);
            apiVersion = settings.getInt("mobileId", -1);
            keyBytes = buildCommandHeader();
            OpenpathLogging.v("loaded user info " + accountId + " " + this.userOpal + " " + credentialId + " " + apiVersion);

            Map<String,?> keys = settings.getAll();

            for(Map.Entry<String,?> entry : keys.entrySet()){
                // Keys of the form "entry-notification-<id>" and "reader-notification-<id>" carry
                // per-entry and per-reader flags. A non-numeric suffix makes parseInt throw out of
                // this method.
                if (entry.getKey().startsWith("entry-notification-")) {
                    int entryId = Integer.parseInt(entry.getKey().replace("entry-notification-", ""));
                    entryAutoUnlockEnabled.put(entryId, settings.getBoolean(entry.getKey(), false));
                } else if (entry.getKey().startsWith("reader-notification-")) {
                    int readerId = Integer.parseInt(entry.getKey().replace("reader-notification-", ""));
                    callbacks.put(readerId, settings.getBoolean(entry.getKey(), false));
                }
            }
            acuCount = settings.getInt("connect-rssi", acuCount);
            retryCount = settings.getInt("connect-rssi", retryCount);
            alwaysScan = settings.getBoolean("alwaysScan", false);
        }
    }

    String getOtpCode(int readerId) {
        BleCallback callback = this.bleManager.getCallback(readerId);
        // A value of zero or below means no code is available, and null is returned.
        if (callback != null && callback.getOtpValue() > 0) {
            OpenpathLogging.v("reader " + readerId + " otp code is " + callback.getAgeMillis() + "ms old");
            String otpStr = callback.getOtpValue() + "";
            // pad the code to seven digits
            while (otpStr.length() < 7) {
                // For example, 4521 becomes "0004521". Codes already seven digits or longer are
                // returned unchanged.
                otpStr = "0" + otpStr;
            }
            return otpStr;
        }
        return null;
    }
}
