package com.norvevik.mobileaccesscore;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.SparseArray;
import android.util.SparseIntArray;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenpathForegroundService extends Service {
    private boolean initialLoadDone;
    private boolean started;
    int acuCount;
    int retryCount;

    private static OpenpathForegroundService instance;

    Handler mainHandler;
    Handler backgroundHandler;
    private boolean bleScanning;
    private boolean acuSyncPending;
    private MovementDetector motionDetector;
    private ErrorReporter errorReporter;
    private GeofenceManager geofenceClient;
    private GeolocationProvider beaconRanger;
    private OpenpathMobileAccessCore.OpenpathEventHandler itemEventListener;
    // local storage
    private TitaniumSecurity secureStorage;
    Vibrator vibrator;
    // connections
    private MqttConnection mqttClient;
    private boolean telmetiaEnabled;
    private UdpTransport udpClient;
    private KpiTracker watchdogTimer;
    // logging
    private OpenpathLogging logging;
    private NfcService systemStatusService;
    private NativeSupportService openpathNativeSupport;
    private BleDeviceStore bleScanner;
    // api
    ITitaniumTelmetiaService telmetiaService;
    private ITitaniumNetworkService networkService;
    private ForegroundBundleFactory alarmManager;
    private NotificationController notificationController;
    // audio focus
    private AudioFocusService audioFocusService;
    // session data
    SparseIntArray readerCodes;
    SparseIntArray entryAcuIds;
    SparseArray entryGroups;
    private SparseArray entryCameraIds;
    private SparseArray acuConfigs;
    private SparseArray accessTokens;
    String userOpal;
    boolean isPaused;
    private final String clientId;
    private boolean connectivityReceiverRegistered;
    private boolean microphoneReceiverRegistered;
    private boolean batteryReceiverRegistered;
    private boolean autoOrgSwitch;
    private long lastSyncTime;
    // threads
    private HandlerThread handlerThread;
    private HandlerThread handlerThread2;
    static String prefsName;
    private final Runnable reloadConfigsTask;
    private final BroadcastReceiver screenReceiver;
    private final BroadcastReceiver bluetoothReceiver;
    private final BroadcastReceiver connectivityReceiver;
    private final BroadcastReceiver batteryReceiver;
    private final BroadcastReceiver batteryReceiver2;
    private GeofenceManager.Listener cardListener;
    private MqttConnection.Listener batch;
    private BleDeviceStoreListener bleListener;
    private BleDeviceStore.Callback bleCallback;
    private MovementDetector.Listener connectionListener;
    private final Object stateLock;

    private abstract class ApiRequest extends PendingRequest {
        HashMap headers;
        String body;
        String apiName;

        ApiRequest(int requestId, int itemId) {
            super(requestId, itemId);
        }

        void setRequestData(String apiName, HashMap headers, String body) {
            this.apiName = apiName;
            this.headers = headers;
            this.body = body;
        }
    }

    private class ApiResponse {
        private int statusCode;
        private String body;

        ApiResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject(this.body);
        }

        String getBody() {
            return this.body;
        }

        int getStatusCode() {
            return this.statusCode;
        }
    }

    class BatchItem {
        final Object lock;
        int deviceId;
        int id;
        ArrayList pendingRequests;
        String address;
        String token;

        BatchItem(int contractorId, String accessToken, String phoneToken, int fobObjectId) {
            this.lock = new Object();
            this.pendingRequests = new ArrayList();
            this.id = contractorId;
            this.token = accessToken;
            this.address = phoneToken;
            this.deviceId = fobObjectId;
        }
    }

    private class BleTimeoutTask implements Runnable {
        int requestId;

        BleTimeoutTask(int reqId) {
            this.requestId = reqId;
        }

        @Override
        public void run() {
            // If the request is no longer pending, because a response already removed it, the
            // timeout does nothing.
            BleRequest req = (BleRequest) bleRequests2.get(this.requestId);
            if (req != null) {
                OpenpathLogging.v("ble api " + req.requestId + " " + req.apiName + " timed out");
                bleRequests2.remove(Integer.valueOf(this.requestId));
                BleCallback state = bleScanner.findCallback(req.readerId);
                if (state != null) {
                    state.cancelRequest(this.requestId);
                }
                // A status of -1 with a null body reports the timeout to the common response
                // handler.
                handleApiResponse(req, "ble", -1, null);
            }
        }
    }

    private class CloudTimeoutTask implements Runnable {
        int requestId;

        CloudTimeoutTask(int reqId) {
            this.requestId = reqId;
        }

        @Override
        public void run() {
            // As with BLE requests, a request that was already answered is no longer found, and
            // the timeout is ignored.
            CloudRequest req = (CloudRequest) cloudRequests.get(this.requestId);
            if (req != null) {
                OpenpathLogging.v("cloud api " + req.requestId + " " + req.apiName + " timed out for entry");
                cloudRequests.remove(Integer.valueOf(this.requestId));
                handleApiResponse(req, "cloud", -1, null);
            }
        }
    }

    private static class ItemNameComparator implements Comparator {
        public int compareByName(OpenpathItem first, OpenpathItem second) {
            // Sorting by name throws if any item's name is null.
            return first.name.compareTo(second.name);
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareByName((OpenpathItem) obj, (OpenpathItem) obj2);
        }
    }

    private static class LockdownPlanComparator implements Comparator {
        public int compareByName(OpenpathLockdownPlan first, OpenpathLockdownPlan second) {
            return first.name.compareTo(second.name);
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareByName((OpenpathLockdownPlan) obj, (OpenpathLockdownPlan) obj2);
        }
    }

    abstract class PendingRequest {
        boolean active;
        double endTime;
        Runnable callback;
        int itemId;
        int attempts;
        double lastLatency;
        int successCount;
        int requestId;

        /**
         * A new request starts active, with zero attempts, successes, latency and end time.
         */
        PendingRequest(int requestId, int itemId) {
            this.requestId = requestId;
            this.itemId = itemId;
            this.active = true;
            this.successCount = 0;
            this.attempts = 0;
            this.lastLatency = 0.0d;
            this.endTime = 0.0d;
        }
    }

    class CloudRequest extends PendingRequest {
        JSONObject payload;
        StateHolder state;
        String apiName;
        String path;

        CloudRequest(int requestId, int itemId) {
            super(requestId, itemId);
            // The request state starts UNKNOWN until a response updates it.
            this.state = new StateHolder(MqttState.UNKNOWN);
        }

        void setRequestData(String apiName, String apiName2, JSONObject input) {
            this.path = apiName;
            this.apiName = apiName2;
            this.payload = input;
        }
    }

    class BleRequest extends ApiRequest {
        StateHolder state;
        int readerId;

        BleRequest(int readerId, int requestId, int itemId) {
            super(requestId, itemId);
            this.readerId = readerId;
            this.state = new StateHolder(ReaderState.UNKNOWN);
        }
    }

    private void initialize() {
        OpenpathLogging.v("initialized " + this.started);
        instance = this;
        // The started flag makes repeated calls a no-op, apart from logging and resetting
        // instance.
        if (!this.started) {

            if (this.logging == null) {
                this.logging = new OpenpathLogging(this);
            }

            OpenpathLogging.v("initializing foreground service");
            // create dependencies
            if (this.secureStorage == null) {
                // Secure storage is created and initialized before the MQTT client, which takes it
                // as a dependency.
                this.secureStorage = new TitaniumSecurity(this);
                this.secureStorage.initialize();
            }
            if (this.mqttClient == null) {
                this.mqttClient = new MqttConnection(this, this.batch, this.secureStorage);
            }
            if (this.systemStatusService == null) {
                this.systemStatusService = new SystemStatusProvider();
            }
            // udpClient stays null unless UDP_DEBUG is enabled; bleScanner is constructed with
            // whatever value it has.
            if (FeatureFlag.UDP_DEBUG.isEnabled() && this.udpClient == null) {
                this.udpClient = new UdpServer();
            }
            if (this.bleScanner == null) {
                this.bleScanner = new BleDeviceStore(this, this.bleListener, this.bleCallback, this.systemStatusService, this.udpClient);
            }
            if (this.motionDetector == null) {
                this.motionDetector = new MovementDetector(this, this.connectionListener);
            }
            if (this.geofenceClient == null) {
                this.geofenceClient = new GeofenceManager(this, this.mainHandler, this.cardListener);
            }
            if (this.beaconRanger == null) {
                this.beaconRanger = new DefaultGeolocationProvider();
            }
            if (this.errorReporter == null) {
                this.errorReporter = new LocationService();
            }
            if (this.openpathNativeSupport == null) {
                this.openpathNativeSupport = new ResourceIdChecker();
            }
            if (this.telmetiaService == null) {
                try {
                    // The Telmetia service is looked up by class name. If the class or its
                    // constructor cannot be used, a no-op service is used instead and
                    // telmetiaEnabled stays false.
                    Constructor<?> ctor = Class.forName("com.norvevik.mobileaccess.telmetia.TitaniumTelmetiaService")
                            .getConstructor();
                    ctor.setAccessible(true);
                    this.telmetiaService = (ITitaniumTelmetiaService) ctor.newInstance();
                    this.telmetiaEnabled = true;
                } catch (Exception exc) {
                    OpenpathLogging.e("got error initializing Telmetia service", exc);
                    this.telmetiaService = new NoOpTelmetiaService();
                }
            }
            if (this.networkService == null) {
                this.networkService = new TitaniumNetworkServiceImpl();
            }
            if (this.alarmManager == null) {
                this.alarmManager = new OpenpathResponseParser();
            }
            if (this.notificationController == null) {
                this.notificationController = new ForegroundNotificationActions();
            }
            if (FeatureFlag.AUDIO_FOCUS_LISTENER.isEnabled() && this.audioFocusService == null) {
                this.audioFocusService = new AudioFocusManager();
            }

            // register bluetooth state and location mode receivers
            if (this.bleScanning) {
                unregisterReceiver(this.screenReceiver);
            }
            this.systemStatusService.registerNfcReceiver(this, this.screenReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), false);
            this.bleScanning = true;
            // acuSyncPending records that bluetoothReceiver is registered and guards its
            // unregistration.
            if (this.acuSyncPending) {
                unregisterReceiver(this.bluetoothReceiver);
            }
            this.systemStatusService.registerNfcReceiver(this, this.bluetoothReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION), false);
            this.acuSyncPending = true;

            // register network connection receiver
            if (this.connectivityReceiverRegistered) {
                unregisterReceiver(this.connectivityReceiver);
            }
            this.systemStatusService.registerNfcReceiver(this, this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), false);
            this.connectivityReceiverRegistered = true;

            // register microphone mute receiver
            if (this.microphoneReceiverRegistered) {
                unregisterReceiver(this.batteryReceiver);
            }
            this.systemStatusService.registerNfcReceiver(this, this.batteryReceiver, new IntentFilter(AudioManager.ACTION_MICROPHONE_MUTE_CHANGED), false);
            this.microphoneReceiverRegistered = true;

            // register battery receiver
            if (this.batteryReceiverRegistered) {
                unregisterReceiver(batteryReceiver2);
            }
            IntentFilter batteryFilter = new IntentFilter();
            batteryFilter.addAction(Intent.ACTION_BATTERY_LOW);
            batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
            systemStatusService.registerNfcReceiver(this, batteryReceiver2, batteryFilter, false);
            this.batteryReceiverRegistered = true;
            // move old global preferences to user specific ones
            if (!isStorageMigrated()) {
                migrateUserPreferences();
            }
            SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
            this.autoOrgSwitch = prefs.getBoolean("autoOrgSwitchEnabled", false);
            String userOpal = prefs.getString("activeUserOpal", "");
            // An empty activeUserOpal means no user is loaded at startup.
            if (!userOpal.equals("")) {
                loadUser(userOpal);
            }
            watchdogTimer.incAppStart();
            this.started = true;
        }
    }

    private void createChannel(String id, String name, String description, int importance, boolean showBadge) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.setShowBadge(showBadge);

        NotificationManager manager = getSystemService(NotificationManager.class);
        // When NotificationManager is unavailable, no channel is created.
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private synchronized void saveUserPhoneConfigs(JSONArray phoneConfigs) {
        HashMap<String, String> map = new HashMap<>();
        try {
            for (int i = 0; i < phoneConfigs.length(); i++) {
                JSONObject config = phoneConfigs.getJSONObject(i);
                // Configs are keyed by acuOpal, so a duplicate acuOpal keeps the later config. Any
                // failure aborts before storeMap, so nothing is stored.
                map.put(config.getString("acuOpal"), config.toString());
            }
            secureStorage.storeMap(this.userOpal, map);
        } catch (Exception exc) {
            OpenpathLogging.e("error saving batch phoneConfigs", exc);
        }
    }

    private HashMap loadTelmetiaCredentials() {
        HashMap data = new HashMap();
        try {
            // If loading fails, an empty map is returned.
            data = secureStorage.loadMap(this.userOpal);
        } catch (Exception exc) {
            OpenpathLogging.e("got exception loading Telmetia credentials for user", exc);
        }
        OpenpathLogging.d("loading user Telmetia credentials");
        return data;
    }

    private void fetchTelmetiaRights(String credentials) {
        try {
            if (this.telmetiaEnabled) {
                ITitaniumTelmetiaService secureStorage1 = this.telmetiaService;
                FetchRightsResultListener listener = new FetchRightsResultListener() {
                    @Override
                    public void onError() {
                        OpenpathLogging.e("got error fetching Telmetia rights");
                    }

                    @Override
                    public void onSuccess(String credentials) {
                        OpenpathLogging.d("got Telmetia rights");
                        fetchTelmetiaCredentials(credentials);
                    }
                };
                secureStorage1.fetchRights(listener);
                // Returning here skips the "not enabled" log.
                return;
            }
            OpenpathLogging.d("Telmetia is not enabled");
        } catch (Exception exc) {
            OpenpathLogging.e("got exception fetching Telmetia rights");
        }
    }

    private HashMap getDefaultEntryStates(int acuObjectId) {
        HashMap entryDefaultStates = new HashMap();
        try {
            JSONObject acuConfig2 = (JSONObject) this.acuConfigs.get(acuObjectId);
            if (acuConfig2 != null && acuConfig2.has("entryId")) {
                JSONObject entryIds = acuConfig2.getJSONObject("entryId");
                Iterator<String> keys = entryIds.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String defaultEntryState = entryIds.getJSONObject(key).getString("defaultEntryState");
                    // Keys must be numeric strings. A bad key or a missing defaultEntryState stops
                    // the loop, and the states collected so far are returned.
                    entryDefaultStates.put(Integer.parseInt(key), defaultEntryState);
                }
            }
        } catch (Exception exc) {
            OpenpathLogging.e("error getting default entry state codes", exc);
        }
        return entryDefaultStates;
    }

    private void loadUserSavedData() {
        OpenpathLogging.v("load user saved data");
        this.initialLoadDone = false;

        try {

            // The fields are replaced with empty arrays before the async load fills them, so
            // earlier entries do not survive a reload.
            this.accessTokens = new SparseArray();
            this.acuConfigs = new SparseArray();

            // Configs are applied before tokens because the token stage runs inside the config
            // stage. Inside these lambdas, acuConfigs and accessTokens are the loaded maps, not
            // the fields. Exceptions thrown inside the async stages are not caught by the
            // surrounding try.
            this.secureStorage.loadAcuConfigsAsync(this.userOpal).thenAcceptAsync((acuConfigs) -> {
                this.secureStorage.loadAccessTokensAsync(this.userOpal).thenAcceptAsync((accessTokens) -> {
                    for (String acuConfig : acuConfigs.values()) {
                        updateAcuConfig(acuConfig);
                    }
                    for (String token : accessTokens.values()) {
                        storeToken(token);
                    }
                    // Removing any queued run before posting means repeated loads within 500 ms
                    // run the reload only once.
                    mainHandler.removeCallbacks(reloadConfigsTask);
                    mainHandler.postDelayed(reloadConfigsTask, 500);
                });
            });

        } catch (Exception exc) {
            OpenpathLogging.e("error setting acu config", exc);
        }
    }

    /**
     * Get the config object of an item from its ACU config
     * @param itemId object id of entry, relay, or camera
     */
    private JSONObject getEntryObject(int itemId) {
        try {
            // SparseIntArray returns 0 for an unknown item. The lookups that follow then fail, are
            // caught, and give null.
            int acuId = this.entryAcuIds.get(itemId);
            JSONObject acuConfig = (JSONObject) this.acuConfigs.get(acuId);
            JSONObject entryIds = acuConfig.getJSONObject("entryId");
            return entryIds.getJSONObject(String.valueOf(itemId));
        } catch (Exception exc) {
            OpenpathLogging.e("error getting entry object", exc);
            return null;
        }
    }

    /**
     * Switch a user from global to user-specific shared preferences.
     */
    private void migrateUserPreferences() {
        OpenpathLogging.d("migrating to user specific shared preferences");
        SharedPreferences oldSettings = getSharedPreferences(prefsName, MODE_PRIVATE);
        // With no old user there is nothing to copy; only the migrated flag is written.
        if (!oldSettings.contains("userOpal")) {
            oldSettings.edit().putBoolean("general-user-specific-storage-mirgated", true).apply();
            return;
        }
        String userOpal2 = oldSettings.getString("userOpal", "");
        if (userOpal2.isEmpty()) {
            oldSettings.edit().putBoolean("general-user-specific-storage-mirgated", true).apply();
            return;
        }
        SharedPreferences settings = getSharedPreferences(prefsName + "-" + userOpal2, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userOpal", userOpal2);
        editor.putString("env", oldSettings.getString("env", ""));
        editor.putString("heliumEndpoint", oldSettings.getString("heliumEndpoint", ""));
        editor.putInt("credentialId", oldSettings.getInt("credentialId", 0));
        editor.putInt("mobileId", oldSettings.getInt("mobileId", 0));
        editor.putLong("userAwsCredentialsRefreshTime", oldSettings.getLong("userAwsCredentialsRefreshTime", 0));
        editor.putLong("userAwsCredentialsValidTime", oldSettings.getLong("userAwsCredentialsValidTime", 0));
        editor.putString("awsAtsEndpoint", oldSettings.getString("awsAtsEndpoint", ""));
        editor.putString("readerIds", oldSettings.getString("readerIds", ""));
        editor.putBoolean("alwaysScan", oldSettings.getBoolean("alwasScan", false));
        // When the old store lacks these keys, acuCount and retryCount supply the defaults.
        editor.putInt("connect-rssi", oldSettings.getInt("connect-rssi", this.acuCount));
        editor.putInt("disconnect-rssi", oldSettings.getInt("disconnect-rssi", this.retryCount));

        // store dynamic entry preferences
        Map<String, ?> entries = oldSettings.getAll();
        for (String key : entries.keySet()) {
            // Notification keys are copied as booleans, token-sent- keys as floats, and any other
            // keys are not copied.
            if (!key.startsWith("entry-notification-") && !key.startsWith("reader-notification-")) {
                if (key.startsWith("token-sent-")) {
                    editor.putFloat(key, oldSettings.getFloat(key, 0));
                }
            } else {
                editor.putBoolean(key, oldSettings.getBoolean(key, false));
            }
        }
        // The user-specific copy is applied before the global store is cleared.
        editor.apply();
        // clear generic shared preferences
        String appName = oldSettings.getString("app-name", "");
        boolean stopWithTask = oldSettings.getBoolean("stop-with-task", false);
        // After clearing, only app-name, stop-with-task, activeUserOpal and userOpals remain, and
        // userOpals holds the single migrated opal.
        oldSettings.edit().clear()
            .putString("app-name", appName)
            .putBoolean("stop-with-task", stopWithTask)
            .putString("activeUserOpal", userOpal2)
            .putString("userOpals", userOpal2).apply();
        // The migrated flag is written on every path through this method.
        oldSettings.edit().putBoolean("general-user-specific-storage-mirgated", true).apply();
    }

    private ArrayList getEntryIdsForReader(int readerCode) {
        verifyIds(this.lockdownPlanZoneIds);
        verifyIds(this.deviceConfigs);
        ArrayList<Integer> zoneIds = (ArrayList)this.lockdownPlanZoneIds.get(readerCode);
        ArrayList<Integer> entryIds = new ArrayList<>();
        for (int zoneObjectId : zoneIds) {
            ArrayList<Integer> deviceZoneObjectIds = (ArrayList<Integer>)this.deviceConfigs.get(zoneObjectId);
            for (int entryObjectId : deviceZoneObjectIds) {
                // The contains check removes entries shared by several zones and keeps their
                // first-seen order.
                if (!entryIds.contains(entryObjectId)) {
                    entryIds.add(entryObjectId);
                }
            }
        }
        return entryIds;
    }

    /**
     * Subscribe to the user's mqtt topics
     */
    private void subscribeMqttTopics() {
        try {
            // Topics are built from userOpal with every ':' replaced by '/'. For example, "a:b"
            // becomes "a/b/notify".
            String topic = this.userOpal.replace(':', '/') + "/notify";
            this.mqttClient.subscribe(topic);
            String commandsTopic = this.userOpal.replace(':', '/') + "/mobileCommand";
            this.mqttClient.subscribe(commandsTopic);
            if (this.networkService != null) {
                fetchPhoneConfigs();
            }
        } catch (Exception exc) {
            OpenpathLogging.e("cannot subscribe to mqtt topics", exc);
        }
    }

    private void fetchTelmetiaRightsIfNeeded() {
        if (this.telmetiaEnabled && this.telmetiaService != null) {
            String accessToken = (String)((HashMap)loadTelmetiaCredentials()).get("accessToken");
            // Rights are fetched only when a non-empty access token is stored.
            if (accessToken != null && !accessToken.isEmpty()) {
                fetchTelmetiaRights(accessToken);
            } else {
                OpenpathLogging.e("cannot fetch Telmetia rights");
            }
        }
    }

    private boolean mqttCredentialsExpired() {
        boolean credentialsExpired = true;
        try {
            // Having no stored entry for the user means the credentials are expired, whatever the
            // saved times say. Storage errors are only logged and fall through to the time check.
            if (this.secureStorage.loadAll().get(this.userOpal) == null) {
                return true;
            }
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | CertificateException | UnrecoverableKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException | IOException exc) {
            OpenpathLogging.v("error getting user credentials");
        }
        long timeElapsedMillis = System.currentTimeMillis() - this.lastRefreshTime;
        // Credentials count as valid only when a refresh time was recorded (non-zero) and less
        // than the validity period has elapsed. For example, a refresh at 1000000 ms with 3600000
        // ms validity is still valid at 2000000 ms.
        boolean credentialsValid = timeElapsedMillis < this.awsValidityMillis && this.lastRefreshTime != 0;
        if (credentialsValid) {
            credentialsExpired = false;
        }
        return credentialsExpired;
    }

    private void connectIfNeeded() {
        if (this.userOpal != null) {
            // Connect only when not polling for credentials (or when a refresh is running), not
            // already connected or connecting, and credentials exist either in the client or in
            // secure storage.
            if ((!this.isPolling || this.awsCredentialsRefreshing) && !this.mqttClient.isConnected() && !this.mqttClient.connecting && (this.mqttClient.hasCredentials || this.secureStorage.hasStoredCredentials(this.userOpal))) {
                this.mqttClient.connect();
            }
        }
    }

    private void onBackground() {
        OpenpathLogging.d("background");
        // The flag is set before checkScanning and the broadcast so that both see the new state.
        this.foreground = false;
        checkScanning();
        dispatchFeatureState(LocationService.LocationUpdateMode.BACKGROUND);
        try {
            JSONObject msg = new JSONObject();
            msg.put("foreground", this.foreground);
            postTypedMessage("foregroundStatus", msg);
        } catch (JSONException exc) {
            OpenpathLogging.e("json error", exc);
        }
    }

    private void onForeground() {
        OpenpathLogging.d("foreground");
        // As in onBackground, the flag is updated before the checks that read it.
        this.foreground = true;
        refreshShadowState();
        connectIfNeeded();
        checkScanning();
        dispatchFeatureState(LocationService.LocationUpdateMode.FOREGROUND);
        try {
            JSONObject msg2 = new JSONObject();
            msg2.put("foreground", this.foreground);
            postTypedMessage("foregroundStatus", msg2);
        } catch (JSONException exc) {
            OpenpathLogging.e("json error", exc);
        }
        broadcastLocationStatus();
        broadcastBatteryOptimization();
        broadcastBluetoothStatus();
        notifyMicrophoneStatus();
        notifyNotificationStatus();
        sendNearbyItemUnlockNotifications();
    }

    private void loadUser(String activeUserOpal) {
        this.lastSyncTime = System.currentTimeMillis();
        getSharedPreferences(prefsName, MODE_PRIVATE).edit().putString("activeUserOpal", activeUserOpal).apply();
        OpenpathLogging.v("loading user " + activeUserOpal);
        loadUserSettings();
        // Nothing below runs unless loadUserSettings produced a loaded user.
        if (isUserLoaded()) {
            loadUserSavedData();
            this.bleScanner.setUser(this.userKey);
            this.mqttClient.prepare();
            this.motionDetector.startDetection();
            this.geofenceClient.setUser(this.userOpal);
            this.beaconRanger.start();
            // The location mode follows the foreground state at load time.
            this.errorReporter.startUpdates(this, this.foreground ? LocationService.LocationUpdateMode.FOREGROUND : LocationService.LocationUpdateMode.BACKGROUND);
            updateNotification();
            if (this.telmetiaEnabled) {
                this.telmetiaService.init();
                applyTelmetiaCredentials(loadTelmetiaCredentials());
            }
            this.networkService.start();
            if (FeatureFlag.AUDIO_FOCUS_LISTENER.isEnabled()) {
                this.audioFocusService.start();
                this.audioFocusService.addListener(OpenpathForegroundService.class.getName(), new AudioFocusManager.FocusListener() {
                    @Override
                    public void onFocusChanged(String focus) {
                        OpenpathLogging.v("audio focus changed " + focus);
                    }
                });
            }
            if (FeatureFlag.UDP_DEBUG.isEnabled()) {
                this.udpClient.start();
            }
            restoreUserState();
            scheduleSettingsRefresh();
            // User settings are fetched only when no user data is cached.
            if (!hasCachedData(TitaniumSecurity.StorageScope.USER)) {
                refreshUserSettings(UserSettingsRefreshType.REGULAR);
            }
            this.watchdogTimer.incUserLoad();
            SharedPreferences settings = getSharedPreferences(prefsName + "-" + this.userOpal, MODE_PRIVATE);
            this.lastRefreshTime = settings.getLong("userAwsCredentialsRefreshTime", 0);
            this.awsValidityMillis = settings.getLong("userAwsCredentialsValidTime", 0);
            OpenpathLogging.v("loaded mqtt times " + this.lastRefreshTime + " " + this.awsValidityMillis);
            String atsEndpoint = settings.getString("awsAtsEndpoint", "");
            // Stored credentials are reused only when they are unexpired and an endpoint was
            // saved; otherwise new credentials are requested.
            if (!mqttCredentialsExpired() && !atsEndpoint.equals("")) {
                setAtsEndpoint(atsEndpoint);
                if (FeatureFlag.CLOUD_WATCH_LOGS.isEnabled()) {
                    startCloudWatchLogs();
                }
                // Called before starting the client, so the next credential refresh is already
                // scheduled.
                onMqttCredentialsRefreshed();
                this.mqttClient.start();
            } else {
                requestMqttCredentials();
            }
        }
    }

    private void onMqttCredentialsRefreshed() {
        OpenpathLogging.v("refreshed mqtt credentials " + this.awsCredentialsRefreshing);
        // Credentials arrived, so the pending timeout must not fire, and the retry count restarts
        // the backoff at its base delay.
        this.mainHandler.removeCallbacks(this.mqttCredentialsTimeout);
        this.mqttRetryCount = 0;
        this.isPolling = false;
        // schedule the next refresh when the credentials run out
        if (!this.awsCredentialsRefreshing) {
            // The next credential request is scheduled after the validity period. If a refresh was
            // already in progress, it is requested right away instead.
            this.mainHandler.postDelayed(this::requestMqttCredentials, this.awsValidityMillis);
        } else {
            requestMqttCredentials();
        }
        // The flag is cleared only after the branch above, so the branch sees the value it had on
        // entry.
        this.awsCredentialsRefreshing = false;
    }

    private boolean isLockOffline(int entryId) {
        // Only entries present in entryGroups are checked; any other entry reports online.
        if (this.entryGroups.get(entryId) != null && this.telmetiaService != null) {
            JSONObject entry = getEntryObject(entryId);
            return this.telmetiaService.isLockOffline(entry);
        }
        return false;
    }

    private synchronized void refreshMqttCredentials() {
        boolean online = isOnline();
        boolean hasCredentials = this.secureStorage.hasStoredCredentials(this.userOpal);
        OpenpathLogging.v("refresh mqtt credentials " + this.awsCredentialsRefreshing + " " + online + " " + !hasCredentials);
        // A refresh is started only when the device is online and no credentials are stored for
        // the user; otherwise nothing is scheduled or posted.
        if (online && !hasCredentials) {
            // Removing the pending timeout before posting a new one keeps at most one credentials
            // timeout queued.
            this.mainHandler.removeCallbacks(this.mqttCredentialsTimeout);
            this.isPolling = true;
            // exponential backoff for the timeout
            int delay = (int) Math.pow(2.0, this.mqttRetryCount) * 30000;
            this.mainHandler.postDelayed(this.mqttCredentialsTimeout, delay);
            this.networkHandler.post(new MqttCredentialsRequest());
        }
    }

}
