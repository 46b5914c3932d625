package com.norvevik.mobileaccesscore;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.SparseArray;
import android.util.SparseIntArray;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenpathForegroundService extends Service {

    // prefix of the shared preferences name
    static String prefsName;

    private static String notificationChannelId;

    private PermissionChecker permissionChecker;
    private ReaderService readerService;

    private ITitaniumNetworkService networkService;
    ITitaniumTelmetiaService telmetiaService;

    String userOpal;

    private HandlerThread handlerThread;
    Handler mainHandler;
    BleApiClient bleApi;
    Handler backgroundHandler;
    private Runnable pendingTask;
    Vibrator vibrator;

    private OpenpathMobileAccessCore.OpenpathEventHandler eventHandler;
    private OpenpathMobileAccessCore.OpenpathSdkEventHandler sdkEventHandler;
    private OpenpathLogging logging;
    private TitaniumSecurity credentialStore;
    private BleDeviceStore bleManager;
    private KpiTracker kpiTracker;

    private LinkedList pendingQueue;
    private ProximityProvider proximityProvider;

    private final String clientId;
    private final String clientSecret;

    private boolean started;
    private LocalBinder binder;

    int acuCount;
    String accountId;

    // reader id -> reader name
    private SparseArray readerNames;
    // reader id -> ACU
    SparseIntArray acuIndexByReader;
    // reader id -> entry ids
    SparseArray readerEntryIds;
    // entry id -> entry name
    private SparseArray entryNames;
    // entry id -> ACU
    SparseIntArray entryAcuIds;
    // entry id -> notifications enabled
    SparseArray entryNotificationsEnabled;
    // entry id -> wireless lock
    SparseArray wirelessLocks;

    private ArrayList items;
    // notification id -> task that cancels the notification
    private SparseArray pendingNotificationTasks;
    private SparseArray acuConfigs;
    private boolean batchFlag;
    // ACU -> ip address
    private HashMap ipAddresses;
    // request id -> batch item
    private HashMap batchRequests;
    private boolean isFetching;
    private long lastSyncTime;
    private boolean telmetiaEnabled;
    private final BroadcastReceiver connectivityReceiver;
    private final BroadcastReceiver bluetoothReceiver;
    private MqttConnection.ConnectionListener connectionListener;
    private boolean isProcessingQueue;

    // gives up on a bluetooth request that got no response in time
    private class BleTimeoutTask implements Runnable {
        int requestId;

        BleTimeoutTask(int id) {
            requestId = id;
        }

        @Override
        public void run() {
            BleRequest bleRequest = (BleRequest) OpenpathForegroundService.this.bleRequests.get(requestId);
            // Does nothing when no request with this id is held any more.
            if (bleRequest != null) {
                OpenpathLogging.v("ble api " + bleRequest.requestId + " " + bleRequest.apiName + " timed out");
                // The request is dropped from both the pending map and the reader's callback
                // before the timeout is reported, so a response arriving later finds no request to
                // match.
                OpenpathForegroundService.this.bleRequests.remove(Integer.valueOf(requestId));
                BleCallback bleCallback = OpenpathForegroundService.this.bleManager.findCallback(bleRequest.readerId);
                if (bleCallback != null) {
                    bleCallback.removeRequest(requestId);
                }
                // A status of -1 and a null body report the timeout through the normal response
                // path.
                OpenpathForegroundService.this.handleApiResponse(bleRequest, "ble", -1, null);
            }
        }
    }

    private abstract class ApiRequest extends PendingRequest {
        String apiName;
        HashMap headers;
        String body;

        ApiRequest(int id, int itemId) {
            super(id, itemId);
        }

        void setRequestData(String apiName, HashMap headers, String body) {
            this.apiName = apiName;
            this.headers = headers;
            this.body = body;
        }
    }

    // an unlock or revert state request sent for one entry or reader
    class BatchItem {
        final Object lock = new Object();
        ArrayList pendingRequests = new ArrayList<>();
        int requestId;
        String requestSource;
        String itemType;
        int itemId;

        BatchItem(int requestId, String requestSource, String itemType, int itemId) {
            this.requestId = requestId;
            this.requestSource = requestSource;
            this.itemType = itemType;
            this.itemId = itemId;
        }
    }

    // state of a request sent for an item
    abstract class PendingRequest {
        Runnable callback;
        int requestId;
        int itemId;
        boolean active;
        int successCount;
        int attempts;
        double lastLatency;
        double endTime;

        /**
         * A new request starts active with no attempts or successes.
         */
        PendingRequest(int request, int item) {
            requestId = request;
            itemId = item;
            active = true;
            successCount = 0;
            attempts = 0;
            lastLatency = 0.0;
            endTime = 0.0;
        }
    }

    // orders items by name
    private static class ItemNameComparator implements Comparator {
        public int compareByName(OpenpathItem p1, OpenpathItem p2) {
            // String.compareTo orders by character code, so case matters, and a null name throws.
            return p1.name.compareTo(p2.name);
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareByName((OpenpathItem) object1, (OpenpathItem) object2);
        }
    }

    private class ApiResponse {
        private int statusCode;
        private String body;

        ApiResponse(int sc, String b) {
            statusCode = sc;
            body = b;
        }

        /**
         * Throws JSONException when the body is not a JSON object.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject(body);
        }

        String getBody() {
            return body;
        }

        int getStatusCode() {
            return statusCode;
        }
    }

    // cancels a posted notification
    private class CancelNotificationTask implements Runnable {
        int notificationId;

        CancelNotificationTask(int id) {
            notificationId = id;
        }

        @Override
        public void run() {
            NotificationManager mNotifyMgr = (NotificationManager) OpenpathForegroundService.this.getSystemService("notification");
            if (mNotifyMgr != null) {
                mNotifyMgr.cancel(notificationId);
            }
        }
    }

    // accepts only the expected host whose certificate common name matches the stored host name
    private class CertificateHostVerifier implements HostnameVerifier {
        private int readerId;
        private String hostname;

        CertificateHostVerifier(int readerId, String hostname) {
            this.readerId = readerId;
            this.hostname = hostname;
        }

        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            // The host must match the one this verifier was made for before the certificate is
            // read at all.
            if (!hostname.equals(this.hostname)) {
                OpenpathLogging.v("could not verify [hostname] = " + hostname);
                return false;
            }
            // get the common name of the first certificate in the chain
            try {
                String commonName = "";
                X509Certificate[] certs = sslSession.getPeerCertificateChain();
                String subject = certs[0].getSubjectDN().getName();
                String[] tokens = subject.split(",");
                for (String tok : tokens) {
                    // The "cn=" prefix is matched without regard to case, and the value ends at
                    // the next "="; with no CN token the name stays empty.
                    if (tok.toLowerCase().startsWith("cn=")) {
                        commonName = tok.split("=")[1];
                        break;
                    }
                }
                // The common name must equal the host name stored for this reader.
                return commonName.equals(OpenpathForegroundService.this.acuHostNames.get(readerId));
            } catch (SSLPeerUnverifiedException e) {
                OpenpathLogging.e("error verifying host name ", e);
                return false;
            }
        }
    }

    void requestPermission(Activity activity, String permissionName) {
        switch (PermissionType.stringToPermission(permissionName)) {
            case LOCATION:
                requestLocationPermission(activity);
                break;
            case BACKGROUND_LOCATION:
                requestBackgroundLocationPermission(activity);
                break;
            case MICROPHONE:
                requestMicrophonePermission(activity);
                break;
            case BLUETOOTH:
                requestBluetoothPermission(activity);
                break;
            case NOTIFICATION:
                requestNotificationPermission(activity);
                break;
            case UNSUPPORTED:
                OpenpathLogging.e("unsupported authorization type " + permissionName);
                break;
            default:
                // Permission types with no case here are ignored without logging.
                break;
        }
    }

    // on shadow state syntax could be eth0 or wlan0
    private void updateIpAddress(int acuIndex, JSONObject shadowState) {
        try{
            OpenpathLogging.v("on acu shadow state");
            if (!shadowState.has("state")) {
                OpenpathLogging.d("shadowState does not have state");
                return;
            }
            if (!shadowState.getJSONObject("state").has("reported")) {
                OpenpathLogging.d("shadowState does not have reported state");
                return;
            }
            JSONObject reported = shadowState.getJSONObject("state").getJSONObject("reported");
            if (!reported.has("status"))
                return;
            JSONObject status = reported.getJSONObject("status");

            JSONObject network;
            // prefer the ethernet interface over wifi
            if (status.getJSONObject("network").has("eth0"))
                network = status.getJSONObject("network").getJSONObject("eth0");
            else
                network = status.getJSONObject("network").getJSONObject("wlan0");
            String ipProtocol = "ipv4";
            // IPv4 is used when present and non-empty; otherwise the ipv6 field is read, and its
            // absence ends in the logged JSON error.
            if (network.has("ipv4") && !network.getString("ipv4").isEmpty())
                ipProtocol="ipv4";
            else
                ipProtocol="ipv6";
            String ipAddress = network.getString(ipProtocol);
            // An empty address never replaces the one already stored for this ACU.
            if (!ipAddress.isEmpty())
                ipAddresses.put(acuIndex, ipAddress);
        } catch(JSONException excp) {
            OpenpathLogging.v("json error", excp);
        }
    }

    void setEntryNotificationsEnabled(boolean enabled, int entryId) {
        OpenpathLogging.v((enabled ? "enabling" : "disabling") + " notifications for entry " + entryId);
        entryNotificationsEnabled.put(entryId, enabled);
        kpiTracker.update();
        // commit() writes synchronously; the setting is kept in the per-account file named
        // prefsName-accountId.
        getSharedPreferences(prefsName + "-" + accountId, 0).edit().putBoolean("entry-notification-" + entryId, enabled).commit();
    }

    private ArrayList getCameras(JSONObject object) {
        ArrayList cameras = new ArrayList<>();
        try {
            JSONArray array = object.optJSONArray("cameras");
            if (array == null || array.length() == 0) {
                return cameras;
            }
            // An element that fails to parse stops the loop; cameras parsed before it are still
            // returned.
            for (int i = 0; i < array.length(); i++) {
                cameras.add(OpenpathCamera.fromJson(array.get(i).toString()));
            }
        } catch (Exception e) {
            OpenpathLogging.e("error getting cameras", e);
        }
        return cameras;
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe; the text
     * must have three-digit milliseconds and a literal trailing Z, or ParseException is thrown.
     */
    private Date parseUtcDate(String date) throws ParseException {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date);
    }

    private void requestNotificationPermission(Activity activity) {
        PermissionChecker checker = permissionChecker;
        if (checker != null) {
            checker.requestNotificationPermission(activity);
        }
    }

    private void checkInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        NetworkInfo activeNetworkInfo;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        } else {
            activeNetworkInfo = null;
        }
        boolean connected;
        // Connecting counts as connected; without a connectivity service the state is reported as
        // offline.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            connected = true;
        } else {
            connected = false;
        }
        OpenpathLogging.v("isInternetConnected " + connected);
        // The event is counted only when there is a handler to receive it.
        if (eventHandler != null) {
            kpiTracker.recordEvent();
            eventHandler.onInternetStatusChanged(connected);
        }
    }

    private String getWirelessLockSerialNumber(JSONObject object, String entryId) {
        String serialNumber = "";
        try {
            JSONObject wirelessLock = object.getJSONObject("entryId").getJSONObject(entryId).optJSONObject("wirelessLock");
            // Returns "" when the entry has no wireless lock, and also on any error such as a
            // missing entry.
            return wirelessLock != null ? wirelessLock.getString("serialNumber") : serialNumber;
        } catch (Exception e) {
            OpenpathLogging.e("got error processing isEntryWirelessLock", e);
            return "";
        }
    }

    private void dispatchEvent(JSONObject event) {
        if (eventHandler != null) {
            kpiTracker.recordEvent();
            eventHandler.onEvent(event);
        }
    }

    void setAnalyticsUserProperty(String name, String value) {
        if (sdkEventHandler == null) {
            OpenpathLogging.d("sdk event handler is null");
            return;
        }
        // User properties are sent only while the analytics feature flag is on.
        if (FeatureFlag.SDK_FIREBASE_LOGS.isEnabled()) {
            OpenpathLogging.v("setting analytics property " + name + " " + value);
            sdkEventHandler.setUserProperty(name, value);
        }
    }

    // true if every list of camera ids holds the same ids
    private boolean haveSameCameraIds(ArrayList cameraIdLists) {
        try {
            ArrayList joinedIds = new ArrayList<>();
            for (ArrayList cameraIds : (ArrayList<ArrayList>) cameraIdLists) {
                joinedIds.add(TitaniumUtil.join(cameraIds, ","));
            }
            return TitaniumUtil.allEqual(joinedIds);
        } catch (Exception e) {
            OpenpathLogging.e("error at comparing entries camera ids for reader", e);
            return false;
        }
    }

    private OpenpathItem findItem(int id, String type) {
        for (OpenpathItem item : (ArrayList<OpenpathItem>) items) {
            // Both id and type must match, since an entry and a reader can share an id; returns
            // null when none does.
            if (item.id == id && item.type.equals(type)) {
                return item;
            }
        }
        return null;
    }

    String buildRequestBody(int requestId, TreeMap params) throws JSONException {
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        // request id is sent as an unsigned value
        data.put("requestId", requestId & 0xffffffffL);
        // params is a TreeMap, so its keys are written in sorted order.
        for (String key : (Set<String>) params.keySet()) {
            data.put(key, params.get(key));
        }
        body.put("data", data);
        return body.toString();
    }

    void batchUnlockEntry(int entryId, int requestId, String requestSource, int mode) {
        OpenpathLogging.d("batchUnlockEntry " + entryId + " " + requestId);
        BatchItem item = new BatchItem(requestId, requestSource, "entry", entryId);
        // The batch item is registered before any request is sent, so a response that arrives
        // quickly can already find it by request id.
        batchRequests.put(requestId, item);
        try {
            OpenpathLogging.d("isTelmetiaEnabled = " + telmetiaEnabled + " mWirelessLocks.get(entryId) = " + (String) wirelessLocks.get(entryId)
                    + " mTelmetiaService = " + telmetiaService);
            // Entries with a wireless lock go only through the Telmetia service when it is enabled
            // and present; no local, cloud or ACU request is sent for them.
            if (telmetiaEnabled && wirelessLocks.get(entryId) != null && telmetiaService != null) {
                unlockWirelessLock(entryId, requestId, entryId, "entry");
                return;
            }
            String path = "/entries/" + entryId + "/unlock";
            TreeMap params = new TreeMap<>();
            params.put("requestType", getRequestType(requestSource));
            HashMap headers = new HashMap<>();
            // The timestamp header is in whole seconds since the epoch.
            headers.put("X-OP-UNLOCK-TIMESTAMP", "" + System.currentTimeMillis() / 1000L);
            int readerId = getReaderIdForEntry(entryId);
            // An entry unknown to the map yields ACU index 0, the SparseIntArray default.
            int acuIndex = entryAcuIds.get(entryId);
            params.put("proximityProof", getProximityProof(acuIndex, entryId));
            String otp = getEntryOtp(entryId);
            if (otp != null) {
                params.put("proximityOTP", otp);
            }
            // The local and cloud bodies are built before the entry id is added to params, so only
            // the ACU command carries "entryId"; moving the put above these calls would change
            // both bodies.
            sendLocalRequest(path, headers, buildRequestBody(requestId, params), readerId, requestId, mode);
            sendCloudRequest(path, headers, buildRequestBody(requestId, params), acuIndex, requestId, mode);
            params.put("entryId", entryId);
            sendAcuCommand("unlock", params, acuIndex, requestId, mode);
        } catch (JSONException e) {
            OpenpathLogging.e("json exception", e);
        }
    }

    String getProximityProof(int acuIndex, int entryId) {
        String proof = "";
        try {
            JSONObject config = (JSONObject) acuConfigs.get(acuIndex);
            JSONArray restrictions = config.optJSONArray("locationRestrictions");
            // Returns "" when the ACU config has no location restrictions, when no restriction
            // matches the entry's effective id, when no proximity provider is set, or on any error
            // such as a missing config or entry.
            if (restrictions == null) {
                return "";
            }
            int restrictionId = config.getJSONObject("entryId").getJSONObject(String.valueOf(entryId))
                    .getInt("effectiveLocationRestrictionId");
            for (int i = 0; i < restrictions.length(); i++) {
                if (restrictions.getJSONObject(i).getInt("id") == restrictionId) {
                    // The matching restriction's scale factor is passed to the provider to build
                    // the proof.
                    double scaleFactor = restrictions.getJSONObject(i).getDouble("scaleFactor");
                    ProximityProvider provider = this.proximityProvider;
                    if (provider != null) {
                        proof = provider.getProof(scaleFactor);
                    }
                    return proof;
                }
            }
            return proof;
        } catch (Exception e) {
            OpenpathLogging.e("error on proximity", e);
        }
        return proof;
    }

    void batchUnlockReader(int readerId, int requestId, String requestSource, int mode) {
        OpenpathLogging.d("batchUnlockReader " + requestSource + " " + readerId + " " + requestId);
        BatchItem item = new BatchItem(requestId, requestSource, "reader", readerId);
        batchRequests.put(requestId, item);
        try {
            String path = "/readers/" + readerId + "/unlock";
            TreeMap params = new TreeMap<>();
            params.put("requestType", getRequestType(requestSource));
            // The reader must have at least one entry id; its first entry alone decides which
            // location restriction, and so which proximity proof, the request carries.
            params.put("proximityProof", getProximityProof(acuIndexByReader.get(readerId), ((Integer) ((ArrayList) readerEntryIds.get(readerId)).get(0)).intValue()));
            HashMap headers = new HashMap<>();
            headers.put("X-OP-UNLOCK-TIMESTAMP", "" + System.currentTimeMillis() / 1000L);
            String otp = getReaderOtp(readerId);
            if (otp != null) {
                params.put("proximityOTP", otp);
            }
            // The local and cloud bodies are built before the reader id is added to params, so
            // only the ACU command carries "readerId".
            sendLocalRequest(path, headers, buildRequestBody(requestId, params), readerId, requestId, mode);
            sendCloudRequest(path, headers, buildRequestBody(requestId, params), acuIndexByReader.get(readerId), requestId, mode);
            params.put("readerId", readerId);
            sendAcuCommand("unlock", params, acuIndexByReader.get(readerId), requestId, mode);
        } catch (JSONException e) {
            OpenpathLogging.e("json exception", e);
        }
    }

    void batchRevertStateReader(int readerId, int requestId, int mode) {
        OpenpathLogging.d("batchRevertStateReader " + readerId + " " + requestId);
        BatchItem item = new BatchItem(requestId, null, "reader", readerId);
        batchRequests.put(requestId, item);
        try {
            String path = "/readers/" + readerId + "/revertState";
            TreeMap params = new TreeMap<>();
            // A revert has no request source, so null is passed for the request type.
            params.put("requestType", getRequestType(null));
            params.put("proximityProof", getProximityProof(acuIndexByReader.get(readerId), ((Integer) ((ArrayList) readerEntryIds.get(readerId)).get(0)).intValue()));
            HashMap headers = new HashMap<>();
            headers.put("X-OP-UNLOCK-TIMESTAMP", "" + System.currentTimeMillis() / 1000L);
            String otp = getReaderOtp(readerId);
            if (otp != null) {
                params.put("proximityOTP", otp);
            }
            sendLocalRequest(path, headers, buildRequestBody(requestId, params), readerId, requestId, mode);
            sendCloudRequest(path, headers, buildRequestBody(requestId, params), acuIndexByReader.get(readerId), requestId, mode);
            params.put("readerId", readerId);
            sendAcuCommand("revert_state", params, acuIndexByReader.get(readerId), requestId, mode);
        } catch (JSONException e) {
            OpenpathLogging.e("json exception", e);
        }
    }

    private void processQueue() {
        // Nothing is posted while a request is already being processed or the queue is empty; the
        // work runs later on the main handler, not inline.
        if (!isProcessingQueue && pendingQueue.size() > 0) {
            mainHandler.post(this::processNextQueuedRequest);
        }
    }

    void requestUnlock(int itemId, int requestId, int mode, String requestSource) {
        PermissionChecker checker = permissionChecker;
        if (checker != null && !checker.isEnabled()) {
            // With the permission checker disabled the unlock is refused with status 400 and error
            // 2004 and is never performed; a missing checker lets the unlock go ahead.
            sendUnlockResponse(requestId, 400, 2004, mode, requestSource, ErrorMessages.getMessage(2004, getApplicationContext(), false),
                    ErrorMessages.getMessage(2004, getApplicationContext(), true), ErrorMessages.getDetail(2004, null, null, getApplicationContext(), false),
                    ErrorMessages.getDetail(2004, null, null, getApplicationContext(), true),
                    ErrorMessages.getHint(2004, null, null, getApplicationContext(), false),
                    ErrorMessages.getHint(2004, null, null, getApplicationContext(), true), ErrorMessages.getCode(2004, null, null));
            return;
        }
        performUnlock(itemId, requestId, mode, requestSource);
    }

    void batchRevertStateEntry(int entryId, int requestId, int mode) {
        OpenpathLogging.d("batchRevertStateEntry " + entryId + " " + requestId);
        BatchItem item = new BatchItem(requestId, null, "entry", entryId);
        batchRequests.put(requestId, item);
        try {
            String path = "/entries/" + entryId + "/revertState";
            TreeMap params = new TreeMap<>();
            params.put("requestType", getRequestType(null));
            HashMap headers = new HashMap<>();
            headers.put("X-OP-UNLOCK-TIMESTAMP", "" + System.currentTimeMillis() / 1000L);
            int readerId = getReaderIdForEntry(entryId);
            int acuIndex = entryAcuIds.get(entryId);
            params.put("proximityProof", getProximityProof(acuIndex, entryId));
            String otp = getEntryOtp(entryId);
            if (otp != null) {
                params.put("proximityOTP", otp);
            }
            sendLocalRequest(path, headers, buildRequestBody(requestId, params), readerId, requestId, mode);
            sendCloudRequest(path, headers, buildRequestBody(requestId, params), acuIndex, requestId, mode);
            params.put("entryId", entryId);
            sendAcuCommand("revert_state", params, acuIndex, requestId, mode);
        } catch (JSONException e) {
            OpenpathLogging.e("json exception", e);
        }
    }

    final void sendUnlockResponse(int requestId, int statusCode, int errorCode, int mode, String requestSource, String message,
            String fullMessage, String detail, String fullDetail, String hint, String fullHint, String code) {
        OpenpathRequestResponse response = new OpenpathRequestResponse(requestId, statusCode, errorCode, mode, requestSource,
                message, fullMessage, detail, fullDetail, hint, fullHint, code);
        OpenpathMobileAccessCore.OpenpathEventHandler handler = eventHandler;
        // Without an event handler the response is only logged and is lost.
        if (handler != null) {
            handler.onUnlockResponse(response);
        } else {
            OpenpathLogging.e("mEventHandler is null");
        }
    }

    void saveAwsIotCredentials(String account, String accessKeyId, String secretAccessKey, String sessionToken) {
        OpenpathLogging.v("saving user's AWS IoT credentials");
        try {
            // A failure part way through leaves the values already written in place; the access
            // key id is stored twice, once as the AWS key.
            credentialStore.putAccessKeyId(account, accessKeyId);
            credentialStore.putKey(account, accessKeyId, TitaniumSecurity.CredentialType.AWS);
            credentialStore.putSecretAccessKey(account, secretAccessKey);
            credentialStore.putSessionToken(account, sessionToken);
        } catch (Exception e) {
            OpenpathLogging.e("cannot save user's AWS IoT credentials", e);
        }
    }

    private boolean isBatchItemEnabled(BatchItem item) {
        String itemType = item.itemType;
        boolean enabled = false;
        // Unknown item types and an item id of -1 count as not enabled.
        if (itemType != null && item.itemId != -1) {
            if (!itemType.equals("reader")) {
                if (itemType.equals("entry")) {
                    enabled = ItemSettings.isEntryEnabled(getApplicationContext(), prefsName + "-" + accountId, item.itemId);
                }
            } else {
                enabled = ItemSettings.isReaderEnabled(getApplicationContext(), prefsName + "-" + accountId, item.itemId);
            }
        }
        return enabled;
    }

    private void showItemNotification(String itemType, int itemId) {
        Intent intent = new Intent();
        String packageName = getPackageName();
        // The intent targets this package's own launch activity.
        intent.setClassName(packageName,
                getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName());
        intent.addFlags(536870912);
        Bundle bundle = new Bundle();
        bundle.putString("notificationType", "item");
        bundle.putString("itemType", itemType);
        bundle.putInt("itemId", itemId);
        intent.putExtra("op-notification", bundle);
        // entries use positive and readers negative notification ids
        int notificationId;
        if (itemType.equals("entry")) {
            notificationId = itemId;
        } else {
            notificationId = -itemId;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, 201326592);
        String title = (String) (itemType.equals("entry") ? entryNames : readerNames).get(itemId);
        int iconId = getResources().getIdentifier("ic_notification", "mipmap", getPackageName());
        Notification.Builder builder = new Notification.Builder(this).setContentTitle(title)
                .setContentText(getString(R.string.op_item_notification_content_text)).setSmallIcon(iconId)
                .setContentIntent(pendingIntent).setAutoCancel(true).setPriority(0);
        builder.setChannelId(notificationChannelId);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService("notification");
        if (mNotifyMgr != null) {
            // Cancelling first makes the item post again as a new notification instead of updating
            // the one already shown.
            mNotifyMgr.cancel(notificationId);
            mNotifyMgr.notify(notificationId, builder.build());
            // Any earlier cancel timer for this id is removed, so it cannot take down the
            // notification just posted before its own minute is up.
            if (pendingNotificationTasks.get(notificationId) != null) {
                mainHandler.removeCallbacks((Runnable) pendingNotificationTasks.get(notificationId));
                pendingNotificationTasks.remove(notificationId);
            }
            // remove the notification after a minute
            CancelNotificationTask cancelTask = new CancelNotificationTask(notificationId);
            pendingNotificationTasks.put(notificationId, cancelTask);
            // 60000 ms is 60 seconds after the latest post.
            mainHandler.postDelayed(cancelTask, 60000L);
        }
    }

    private void fetchAcuShadow(String name, int itemId, int acuId, String acuLabel, int orgId) {
        try {
            ITitaniumNetworkService service = networkService;
            if (service != null) {
                NetworkResponse response = service.describeUserAcu(userOpal, acuId, acuLabel, orgId, getAccessToken(accountId));
                // The shadow is processed only for a status below 400 whose body holds
                // data.shadow; anything else is ignored.
                if (response.getResponseCode() < 400 && response.getBody().optJSONObject("data") != null
                        && response.getBody().getJSONObject("data").optJSONObject("shadow") != null) {
                    processAcuShadow(response.getBody().getJSONObject("data").getJSONObject("shadow"), name, itemId, orgId);
                }
            }
        } catch (Exception e) {
            OpenpathLogging.e("error at getting entries permission tokens", e);
        }
    }

    // first id whose bluetooth connection is up, or -1
    private int findConnectedDevice(ArrayList ids) {
        for (Integer id : (ArrayList<Integer>) ids) {
            BleCallback bleCallback = bleManager.findCallback(id.intValue());
            if (bleCallback != null && bleCallback.isConnected()) {
                return id;
            }
        }
        return -1;
    }
}
