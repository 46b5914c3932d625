package com.norvevik.mobileaccesscore;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenpathForegroundService extends Service {
    static String prefsName;

    private final String clientId;
    private final String clientSecret;

    ITitaniumTelmetiaService telmetiaService;

    private OpenpathMobileAccessCore.OpenpathEventHandler events;

    private OpenpathLogging logging;

    private ITitaniumNetworkService networkService;
    private ForegroundBundleFactory alarmHelper;
    private NfcService permissionChecker;
    private boolean telmetiaEnabled;

    private TitaniumSecurity credentialStore;

    private MqttConnection mqtt;
    private GeofenceManager cloudApis;
    private KpiTracker metrics;
    private DeviceSensorCollector accelerometer;
    private BleDeviceStore ble;

    private boolean started;

    private HandlerThread handlerThread;
    Handler handler;
    PeriodicTimer scanTimer;
    PeriodicTimer refreshTimer;
    private Runnable refreshTask;
    Vibrator vibrator;
    private MqttConnection.Callback mqttCallback;
    private final BroadcastReceiver stateReceiver;

    private final Object dataLock;

    // authentication token, used to access cloud resources, will expire
    private String rootAuthToken;
    // API token, used to make api calls to cloud
    private String userDataToken;

    int requestCounter;
    int apiVersion;
    // userOpal is the m.opal or u.opal currently being accessed
    String userOpal;
    // the currently active organization id, based on the m.opal used
    String accountId;
    private ArrayList items;
    private HashMap cameras;
    private ArrayList lockdownPlans;
    private String cachedEndpoint;
    private long awsValidityMillis;
    private String lastReaderMapping;
    private long lastRefreshTime;
    private UdpTransport udpClient;
    // use this flag to save resources when app is not in foreground
    boolean foreground;
    private boolean dataLoaded;
    private boolean backgroundIndicatorShown;
    private boolean autoOrgSwitch;
    private long lastAutoSwitchTime;

    private OpenpathUserSettings userSettings;

    private SparseArray dataMap;
    private SparseArray readers;
    SparseIntArray readerAcuIds;
    SparseArray entryIdsByReader;
    SparseBooleanArray readerEnabled;
    SparseIntArray readerTypes;
    SparseBooleanArray readerOnline;
    SparseIntArray readerRssi;
    SparseArray readerNearbyNotifications;
    private ArrayList readerIds;
    private SparseArray entries;
    private SparseArray entryNames;
    SparseIntArray entryAcuIds;
    private SparseArray entryStates;
    private SparseArray entryDetails;
    SparseArray entryNearbyNotifications;
    SparseArray telmetiaDeviceIds;
    private SparseArray sites;
    private ArrayList siteIds;
    private SparseIntArray zoneSiteIds;
    SparseArray zones;
    private SparseArray zoneNames;
    private SparseArray schedules;
    private SparseArray pendingUnlocks;
    private SparseArray unlockResults;
    private SparseArray cachedData;

    /**
     * Sorts items by name in String natural order, which is case-sensitive. Every compared item
     * needs a non-null name.
     */
    private static class ItemNameComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            return compareByName((OpenpathItem) a, (OpenpathItem) b);
        }
        public int compareByName(OpenpathItem a, OpenpathItem b) {
            return a.name.compareTo(b.name);
        }
    }

    private HashMap unlockRequests;
    HashMap bleRequests;
    private HashMap cloudRequests;
    private HashMap mqttApiCalls;
    private HashMap batchRequests;

    private Runnable internetCheckTask;
    boolean hasBackgroundIndicator() {
        return backgroundIndicatorShown;
    }

    // fires when a BLE api call got no answer in time
    private class BleTimeoutTask implements Runnable {
        int requestId;

        BleTimeoutTask(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            // A null result means the call was already answered and removed, so a late timeout
            // does nothing.
            BleApiCall call = (BleApiCall) OpenpathForegroundService.this.bleRequests.get(requestId);
            if (call != null) {
                OpenpathLogging.v("ble api " + call.requestId + " " + call.path + " timed out");
                // The call is removed from the map and from its device before completion is
                // reported with code -1. A response that arrives afterwards then finds no call and
                // cannot complete it a second time.
                OpenpathForegroundService.this.bleRequests.remove(Integer.valueOf(requestId));
                BleDevice device = OpenpathForegroundService.this.ble.getDevice(call.deviceId);
                if (device != null) {
                    device.removeRequest(requestId);
                }
                OpenpathForegroundService.this.completeApiCall(call, "ble", -1, null);
            }
        }
    }

    class CloudApiCall extends ApiRequest {
        String method;
        String path;
        JSONObject payload;
        RequestStatus status = new RequestStatus(CloudRequestState.UNKNOWN);

        CloudApiCall(int requestId, int type) {
            super(requestId, type);
        }

        void setRequest(String method, String path, JSONObject payload) {
            this.method = method;
            this.path = path;
            this.payload = payload;
        }
    }

    private abstract class ApiCall extends ApiRequest {
        String path;
        HashMap headers;
        String body;

        ApiCall(int requestId, int type) {
            super(requestId, type);
        }

        void setRequest(String path, HashMap headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    class BleApiCall extends ApiCall {
        int deviceId;
        RequestStatus status;

        BleApiCall(int deviceId, int requestId, int type) {
            super(requestId, type);
            this.deviceId = deviceId;
            status = new RequestStatus(BleRequestState.UNKNOWN);
        }
    }

    class RequestQueue {
        final Object lock = new Object();
        ArrayList requests = new ArrayList<>();
        int id;
        String name;
        String endpoint;
        int priority;

        RequestQueue(int id, String name, String endpoint, int priority) {
            this.id = id;
            this.name = name;
            this.endpoint = endpoint;
            this.priority = priority;
        }
    }

    abstract class ApiRequest {
        Runnable timeoutTask;
        int requestId;
        int type;
        boolean pending;
        int retryCount;
        int attempt;
        double startTime;
        double duration;

        /**
         * A new request starts pending with zero retries, zero attempts and no timing.
         */
        ApiRequest(int requestId, int type) {
            this.requestId = requestId;
            this.type = type;
            pending = true;
            retryCount = 0;
            attempt = 0;
            startTime = 0.0;
            duration = 0.0;
        }
    }

    private class StoredResponse {
        private int code;
        private String body;

        StoredResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }

        /**
         * Throws JSONException when the stored body is not a JSON object.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject(body);
        }

        String getBody() {
            return body;
        }

        int getCode() {
            return code;
        }
    }

    OpenpathTermsOfUseStatus getTermsOfUseStatus(int orgId) throws OpenpathTermsOfUseException {
        OpenpathLogging.d("get terms of use status");
        String endPoint = PreferenceStore.getUserEnvironment(OpenpathForegroundService.this, prefsName, userOpal);
        TermsOfUseStatus status = PreferenceStore.getTermsOfUseStatus(OpenpathForegroundService.this, orgId, prefsName);
        if (status != null) {
            if (status.getAcceptedAt() != null) {
                // terms of use already accepted
                OpenpathLogging.d("terms of use already signed locally");
                if(!status.isSavedToServer()) {
                    OpenpathLogging.d("terms of use signed locally but not saved to the server");
                    // Signing runs on a one-off thread so this lookup returns at once. Calling
                    // shutdown right after submitting still lets the queued task finish, and then
                    // the thread ends.
                    ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
                    executorService.execute(() -> signTermsOfUse(orgId));
                    executorService.shutdown();
                }
                // Reports accepted even while the server copy is still pending.
                return new OpenpathTermsOfUseStatus(true, status.getLocalFileName());
            } else {
                // terms of use not accepted
                String file = status.getLocalFileName();
                // An unaccepted status with a downloaded file that still exists is answered
                // without any network call. A missing file falls through to the download below.
                if (file != null && PreferenceStore.fileExists(file)) {
                    // file already downloaded, return the filename
                    return new OpenpathTermsOfUseStatus(false, file);
                }
            }
        }
        // either we don't have the status, or we need to download the file
        String apiToken = "";
        // Any failure to obtain the token is turned into a terms-of-use exception. The cause is
        // not kept.
        try {
            apiToken = getUserApiToken(userOpal);
        } catch(Exception e) {
            throw new OpenpathTermsOfUseException("API token unavailable");
        }
        try {
            NetworkResponse response = networkService.checkSignedTerms(endPoint, orgId, apiToken);
            // Only a 200 with a body counts. A null response or any other code raises "Network
            // call failed".
            if(response != null && response.getResponseCode() == 200) {
                JSONObject body = response.getBody();
                JSONObject payload = body.getJSONObject("data");
                JSONObject signedTerms = payload.optJSONObject("termsAgreement");
                // A present termsAgreement means the server already holds a signature. The status
                // is stored as saved to the server with no local file, so later calls return early
                // above.
                if(signedTerms != null) {
                    // signed terms, just save locally and return true
                    int signatureId = signedTerms.getInt("id");
                    Date signatureDate = parseUtcDate(signedTerms.getString("signedAt"));
                    TermsOfUseStatus newStatus = new TermsOfUseStatus(signatureId, signatureDate, true, new Date(), null);
                    PreferenceStore.setTermsOfUseStatus(OpenpathForegroundService.this, prefsName, orgId, newStatus);
                    return new OpenpathTermsOfUseStatus(true, null);
                } else {
                    // unsigned terms, download the pdf
                    JSONObject latestVersion = payload.getJSONObject("latestTermsVersion");
                    String fileUrl = latestVersion.getString("fileUrl");
                    int termsId = latestVersion.getInt("id");
                    URL toDownload = new URL(fileUrl);
                    String savedFile = networkService.downloadFile(OpenpathForegroundService.this, toDownload);
                    // The downloaded file is recorded with no signing date. The next call returns
                    // this file from local storage until the terms are signed.
                    TermsOfUseStatus newStatus = new TermsOfUseStatus(termsId, null, false, new Date(), savedFile);
                    PreferenceStore.setTermsOfUseStatus(OpenpathForegroundService.this, prefsName, orgId, newStatus);
                    return new OpenpathTermsOfUseStatus(false, savedFile);
                }
            } else {
                OpenpathLogging.w("Got an error checking remote terms of use status");
                throw new OpenpathTermsOfUseException("Network call failed");
            }
        } catch(JSONException e) {
            OpenpathLogging.e("got error at getTermsOfUseStatus " + e.getMessage());
            throw new OpenpathTermsOfUseException("Unable to read network response");
        } catch (MalformedURLException | ParseException e) {
            OpenpathLogging.e("got error at getTermsOfUseStatus " + e.getMessage());
            throw new OpenpathTermsOfUseException("Unable to parse network response");
        }
    }

    void cloudUnlock(final int entryId, final int requestId, final int unlockType, final String source) {
        try {
            if(!telmetiaEnabled) {
                OpenpathLogging.d("Telmetia is not enabled");
                return;
            }
            // The lock id is read from the seventh colon-separated field of userOpal. A shorter
            // value throws here and is caught below, which falls back to the other unlock path.
            String[] split = userOpal.split(":");
            int lockId = Integer.valueOf(split[6]);
            JSONObject entry = getEntryObject(entryId);
            // An offline lock skips the cloud request and goes straight to the fallback.
            if(telmetiaService.isLockOffline(entry)) {
                unlockEntryWithFallback(entryId, requestId, unlockType, source);
            } else {
                telmetiaService.cloudUnlock(accountId, entryId, lockId, apiVersion, getProximityProof(entryAcuIds.get(entryId), entryId), credentialStore.getCredentialKey(userOpal), networkService, new CloudUnlockRequestListener() {
                    @Override
                    public void onSuccess() {
                        OpenpathLogging.d("Telmetia cloud unlock success");
                        // Success carries no message texts, only the 200 codes.
                        notifyUnlockResponse(requestId, 200, 200, unlockType, source,  "", "", "", "", "", "", "");
                    }

                    @Override
                    public void onTimeout() {
                        OpenpathLogging.e("got timeout for cloud unlock");
                        unlockEntryWithFallback(entryId, requestId, unlockType, source);
                    }

                    @Override
                    public void onError() {
                        OpenpathLogging.e("got error for cloud unlock");
                        unlockEntryWithFallback(entryId, requestId, unlockType, source);
                    }

                    @Override
                    public void onAuthorizationError(int code) {
                        OpenpathLogging.d("got authorization error for cloud unlock");
                        notifyUnlockResponse(requestId, 400, code, unlockType, source,
                                OpCodeMessages.getOpCodeResultText(code, getApplicationContext(), false),
                                OpCodeMessages.getOpCodeResultText(code, getApplicationContext(), true),
                                OpCodeMessages.getOpCodeDescriptionText(code, null, null, getApplicationContext(), false),
                                OpCodeMessages.getOpCodeDescriptionText(code, null, null, getApplicationContext(), true),
                                OpCodeMessages.getOpCodeTipText(code, null, null, getApplicationContext(), false),
                                OpCodeMessages.getOpCodeTipText(code, null, null, getApplicationContext(), true),
                                OpCodeMessages.getHelpUrl(code, null, null)
                        );
                    }
                });
            }
        } catch(Exception e) {
            OpenpathLogging.e("got error for cloud unlock", e);
            unlockEntryWithFallback(entryId, requestId, unlockType, source);
        }
    }

    private void searchTelmetiaDevice(int entryId, int requestId, int unlockType, String source) {
        try {
            if (!telmetiaEnabled) {
                OpenpathLogging.d("Telmetia is not enabled");
                return;
            }
            telmetiaService.searchForDevice((String) telmetiaDeviceIds.get(entryId),
                    new TelmetiaSearchListener(this, entryId, requestId, unlockType, source));
        } catch (Exception e) {
            OpenpathLogging.e("got error searching and gaining access to Telmetia device", e);
            // Any failure while starting the search is reported to the caller as 400 with op code
            // 2005.
            notifyUnlockResponse(requestId, 400, 2005, unlockType, source,
                    OpCodeMessages.getOpCodeResultText(2005, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeResultText(2005, getApplicationContext(), true),
                    OpCodeMessages.getOpCodeDescriptionText(2005, null, null, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeDescriptionText(2005, null, null, getApplicationContext(), true),
                    OpCodeMessages.getOpCodeTipText(2005, null, null, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeTipText(2005, null, null, getApplicationContext(), true),
                    OpCodeMessages.getHelpUrl(2005, null, null));
        }
    }

    void startUdpClient(String ip, int port) {
        try {
            OpenpathLogging.v("starting UDP on ip = " + ip + " port = " + port);

            // Connects only when the debug flag is on and a client already exists. Otherwise this
            // call only logs.
            if (FeatureFlag.UDP_DEBUG.isEnabled() && (udpClient != null)) {
                udpClient.connect2(ip, port);
            }
        } catch (Exception e) {
            OpenpathLogging.e("could not start UDP client", e);
        }
    }

    void forwardToHelper(String level) {
        logging.setLogLevel(level);
    }

    private void broadcastLocationStatus() {
        try {
            boolean location = isGpsEnabled();
            // Background permission alone also counts as having location permission.
            boolean hasGeolocationPermission = this.permissionChecker.hasNfcPermission(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") || this.permissionChecker.hasNfcPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") || hasBackgroundLocationPermission();
            boolean hasBackgroundLocationPermission = hasBackgroundLocationPermission();
            boolean hasPreciseLocationPermission = this.permissionChecker.isNfcRegistered(getApplicationContext());
            String nfcStatusMessage = this.permissionChecker.getNfcStatusMessage(hasGeolocationPermission, hasBackgroundLocationPermission);
            OpenpathLogging.v(
                    "isLocationOn " + location +
                            " hasLocationPermission " + hasGeolocationPermission +
                            " hasBackgroundLocationPermission " + hasBackgroundLocationPermission +
                            " isPreciseLocationOn " + hasPreciseLocationPermission +
                            " locationPermissionSetting " + nfcStatusMessage);
            // The metric is counted only when an event is actually delivered.
            if (this.events != null) {
                OpenpathLocationStatus locationStatus = new OpenpathLocationStatus(location, hasGeolocationPermission, hasBackgroundLocationPermission, hasPreciseLocationPermission, nfcStatusMessage);
                this.metrics.incJavascriptEvent();
                this.events.onLocationStatusChanged(locationStatus);
            }
        } catch (Exception e) {
            OpenpathLogging.e("got error broadcasting location status", e);
        }
    }

    void setAutoOrgSwitchEnabled(boolean bool) {
        SharedPreferences prefs = this.getSharedPreferences(
                prefsName,
                Context.MODE_PRIVATE
        );
        // apply() writes asynchronously. The in-memory flag is set right after, so readers in this
        // process see the new value at once.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("autoOrgSwitchEnabled", bool);
        editor.apply();
        autoOrgSwitch = bool;
    }

    // picks a random reader or entry with nearby notifications enabled and shows its notification
    void debugTriggerNearbyNotification() {
        try {
            SparseArray readerNotifications = readerNearbyNotifications;
            int readerId;
            int entryId;
            // Readers take precedence. Entries are tried only when no reader has a nearby
            // notification setting.
            if (readerNotifications != null && readerNotifications.size() > 0) {
                boolean enabled;
                // Keeps drawing at random until it hits a reader whose setting is true.
                do {
                    int index = new Random().nextInt(readerNearbyNotifications.size());
                    enabled = (Boolean) readerNearbyNotifications.valueAt(index);
                    readerId = readerNearbyNotifications.keyAt(index);
                } while (!enabled);
                entryId = -1;
            } else {
                SparseArray entryNotifications = this.entryNearbyNotifications;
                if (entryNotifications != null && entryNotifications.size() > 0) {
                    boolean enabled;
                    do {
                        int index = new Random().nextInt(this.entryNearbyNotifications.size());
                        enabled = (Boolean) this.entryNearbyNotifications.valueAt(index);
                        entryId = this.entryNearbyNotifications.keyAt(index);
                    } while (!enabled);
                    readerId = -1;
                } else {
                    entryId = -1;
                    readerId = -1;
                }
            }
            // An entry pick is resolved to the first reader serving that entry.
            if (entryId != -1) {
                readerId = (Integer) getReaderIdsForEntry(entryId).get(0);
            }
            OpenpathLogging.d("debug triggering nearby notification");
            ArrayList readerEntries = (ArrayList) entryIdsByReader.get(readerId);
            if (readerEntries != null) {
                // A reader shared by several entries shows the reader notification. A reader with
                // one entry shows that entry's notification, each only if its own setting is true.
                if (readerEntries.size() > 1) {
                    if (readerNearbyNotifications.indexOfKey(readerId) >= 0 && (Boolean) readerNearbyNotifications.get(readerId)) {
                        OpenpathLogging.d("debug nearby notification for reader " + readerId);
                        showNearbyNotification("reader", readerId);
                    }
                } else if (readerEntries.size() > 0) {
                    int firstEntryId = (Integer) ((ArrayList) entryIdsByReader.get(readerId)).get(0);
                    if (this.entryNearbyNotifications.indexOfKey(firstEntryId) >= 0 && (Boolean) this.entryNearbyNotifications.get(firstEntryId)) {
                        OpenpathLogging.d("debug nearby notification for entry " + firstEntryId);
                        showNearbyNotification("entry", firstEntryId);
                    }
                }
            }
        } catch (Exception e) {
            OpenpathLogging.e("got error debug triggering nearby notification", e);
        }
    }

    private void attachActivity2(Activity activity) {
        // Nothing happens when no checker is set.
        NfcService checker = this.permissionChecker;
        if (checker != null) {
            checker.disableForegroundDispatch(activity);
        }
    }

    void disableErrorNotifications(int id) {
        OpenpathLogging.v("disabling error notifications for entry " + id);
        metrics.incReadWriteUserData();
        // Per-user settings live in the preference file named prefsName + "-" + userOpal.
        PreferenceStore.disableEntryErrorNotification(getApplicationContext(), prefsName + "-" + userOpal, id);
    }

    void enableErrorNotifications(int id) {
        OpenpathLogging.v("enabling error notifications for entry " + id);
        metrics.incReadWriteUserData();
        PreferenceStore.enableEntryErrorNotification(getApplicationContext(), prefsName + "-" + userOpal, id);
    }

    private void fetchTelmetiaCredentials(String token) {
        try {
            if (!telmetiaEnabled) {
                OpenpathLogging.d("Telmetia is not enabled");
                return;
            }
            // The result arrives through the listener. Errors there and here are only logged, and
            // nothing is reported to the caller.
            telmetiaService.fetchAccessPayload(token, new FetchCredentialResultListener() {
                @Override
                public void onError() {
                    OpenpathLogging.e("got error fetching Telmetia credentials");
                }

                @Override
                public void onSuccess(String credential, String payload) {
                    OpenpathLogging.d("got Telmetia credential");
                    saveTelmetiaPayloads(credential, payload);
                }
            });
        } catch (Exception e) {
            OpenpathLogging.e("got exception fetching Telmetia credentials");
        }
    }

    private void saveTelmetiaPayloads(String credential, String payload) {
        try {
            // Payloads are stored under whatever userOpal is current when this runs. A failure is
            // only logged.
            credentialStore.storeTelmetiaPayloads(userOpal, credential, payload);
        } catch (Exception e) {
            OpenpathLogging.d("could not save Telmetia payloads");
        }
    }

    private void saveTelmetiaCredentials(String username, String password, String access, String refresh) {
        try {
            credentialStore.storeTelmetiaCredentials(userOpal, username, password, access, refresh);
        } catch (Exception e) {
            OpenpathLogging.e("got exception saving Telmetia credentials for user", e);
        }
    }

    boolean clearUserData(String opal) {
        OpenpathLogging.v("clearUserData " + opal);
        try {
            // A keystore or crypto failure in any step ends the method with false. Steps that
            // already ran stay done, and the ones after are skipped.
            credentialStore.removeUserApiToken(opal);
            cloudApis.removeUser(opal);
            PreferenceStore.setUserActive(getApplicationContext(), prefsName, opal, false);
            metrics.incReadWriteUserData();
            getSharedPreferences(prefsName + "-" + opal, Context.MODE_PRIVATE).edit().clear().apply();
            SharedPreferences sharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // Rebuilds the comma list without this opal and without blank items, keeping a
            // trailing comma. For example, "a,b,c," with b removed becomes "a,c,".
            String[] opals = sharedPreferences.getString("userOpals", "").split(",");
            int length = opals.length;
            String remaining = "";
            for (int i = 0; i < length; i++) {
                String other = opals[i];
                if (!other.isEmpty() && !other.equals(opal)) {
                    remaining = remaining + other + ",";
                }
            }
            sharedPreferences.edit().putString("userOpals", remaining).apply();
            // In-memory data is dropped only when the removed user is the one loaded.
            if (opal.equals(userOpal)) {
                clearUserLoadedData();
                userOpal = null;
            }
            // The active user is cleared to an empty string rather than removed.
            if (opal.equals(sharedPreferences.getString("activeUserOpal", ""))) {
                sharedPreferences.edit().putString("activeUserOpal", "").apply();
            }
            return true;
        } catch (NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | UnrecoverableKeyException | BadPaddingException | NoSuchProviderException | IllegalBlockSizeException | CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            OpenpathLogging.e("error removing user api token ", e);
            return false;
        }
    }

    private void clearUserLoadedData() {
        OpenpathLogging.v("clearUserLoadedData");
        lastRefreshTime = 0L;
        cachedData.clear();
        MqttConnection mqttConnection = mqtt;
        if (mqttConnection != null) {
            mqttConnection.disconnect();
        }
        BleDeviceStore bleStore = ble;
        if (bleStore != null) {
            bleStore.clear();
        }
        GeofenceManager geofences = cloudApis;
        if (geofences != null) {
            geofences.clear();
        }
        DeviceSensorCollector sensors = this.accelerometer;
        if (sensors != null) {
            sensors.reset();
        }
        OpenpathLogging log = logging;
        if (log != null) {
            log.clearLogs();
        }
        unlockResults.clear();
        pendingUnlocks.clear();
        dataMap.clear();
        readers.clear();
        readerAcuIds.clear();
        entryIdsByReader.clear();
        readerEnabled.clear();
        readerTypes.clear();
        readerOnline.clear();
        readerRssi.clear();
        readerNearbyNotifications.clear();
        readerIds.clear();
        entries.clear();
        entryNames.clear();
        entryAcuIds.clear();
        entryStates.clear();
        entryDetails.clear();
        entryNearbyNotifications.clear();
        telmetiaDeviceIds.clear();
        if (telmetiaEnabled) {
            ITitaniumTelmetiaService service = telmetiaService;
            if (service != null) {
                service.clean();
            }
        }
        sites.clear();
        siteIds.clear();
        zoneSiteIds.clear();
        zones.clear();
        zoneNames.clear();
        schedules.clear();
        // Tokens and endpoint are reset to empty strings, not null.
        userDataToken = "";
        cachedEndpoint = "";
        rootAuthToken = "";
        lastReaderMapping = "";
        userSettings = null;
        items.clear();
        cameras.clear();
        lockdownPlans.clear();
        bleRequests.clear();
        mqttApiCalls.clear();
        cloudRequests.clear();
        batchRequests.clear();
        pendingUnlocks.clear();
        unlockResults.clear();
        unlockRequests.clear();
        dataLoaded = false;
        // The foreground notification is removed before the service notification is rebuilt for
        // the cleared state.
        stopForeground(true);
        updateServiceNotification();
    }

    /**
     * Unlockable only when the entry's schedule reports waiting_first_unlock as false. A missing
     * state, reported, entries or schedule key gives false.
     */
    private Boolean isEntryUnlockable(int entryId, JSONObject target) {
        try {
            if (target != null) {
                boolean hasState = false;
                JSONObject reported = null;
                hasState = target.has("state") && target.getJSONObject("state").has("reported");
                if (hasState) {
                    reported = target.getJSONObject("state").getJSONObject("reported");
                } else {
                    return false;
                }
                JSONObject entries = null;
                hasState = reported.has("entries");
                if (hasState) {
                    entries = reported.getJSONObject("entries");
                } else {
                    return false;
                }
                // An entry id absent from the reported entries throws here, and the method returns
                // false.
                JSONObject entry = entries.getJSONObject("" + entryId);
                if(entry.has("schedule") && entry.getJSONObject("schedule").has("waiting_first_unlock")) {
                    return !entry.getJSONObject("schedule").getBoolean("waiting_first_unlock");
                } else {
                    return false;
                }
            }
        } catch (JSONException json) {
            OpenpathLogging.e("json error", json);
        }
        return false;
    }

    private String getEntryState(int entryId, JSONObject target) {
        try {
            if (target != null) {
                boolean hasState = false;
                JSONObject reported = null;
                hasState = target.has("state") && target.getJSONObject("state").has("reported");
                if (hasState) {
                    reported = target.getJSONObject("state").getJSONObject("reported");
                } else {
                    return "";
                }
                JSONObject entries = null;
                hasState = reported.has("entries");
                if (hasState) {
                    entries = reported.getJSONObject("entries");
                } else {
                    return "";
                }
                JSONObject entry = entries.getJSONObject("" + entryId);
                // currentEntryState wins over schedule.current_state. An empty string means no
                // state is known, including when the entry id is missing.
                if (entry.has("currentEntryState")) {
                    return entry.getString("currentEntryState");
                } else if(entry.has("schedule") && entry.getJSONObject("schedule").has("current_state")) {
                    return entry.getJSONObject("schedule").getString("current_state");
                } else {
                    return "";
                }
            }
        } catch (JSONException json) {
            OpenpathLogging.e("json error", json);
        }
        return "";
    }

    void setDeviceToken(String token) {
        // Only the token length is logged.
        OpenpathLogging.v("setting deviceToken " + (token != null ? token.length() : 0));
        // A null or empty token is ignored and any saved token stays in place.
        if (token != null && !token.isEmpty()) {
            // save device token to persistent storage
            PreferenceStore.saveDeviceToken(getApplicationContext(), prefsName, token);
        }
    }

    private void applySettings(JSONObject json) {
        OpenpathUserSettings parseSettings = this.alarmHelper.parseUserSettings(json);
        // Unparseable settings leave the cached and stored settings unchanged, and no user update
        // is sent.
        if (parseSettings != null) {
            this.userSettings = parseSettings;
            // Settings are cached in memory and persisted for the current userOpal before the user
            // is re-sent.
            PreferenceStore.setUserSettings(getApplicationContext(), prefsName, userOpal, parseSettings);
            sendUser();
        }
    }
}
