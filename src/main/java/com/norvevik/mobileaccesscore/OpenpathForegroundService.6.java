package com.norvevik.mobileaccesscore;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.Vibrator;
import android.util.SparseArray;
import android.util.SparseIntArray;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenpathForegroundService extends Service {
    static String prefsName;

    private static String foregroundChannelId;
    private static String notificationChannelId;

    private LocalBinder binder;
    private static OpenpathForegroundService instance;

    private KpiTracker kpiTracker;

    private HandlerThread handlerThread;
    Handler mainHandler;

    private HandlerThread networkThread;
    Handler handler;

    private HandlerThread ioThread;
    Handler backgroundHandler;

    private static double scaleFactor;

    String accountId;
    private String apiBaseUrl;
    byte[] keyBytes;

    private ITitaniumNetworkService networkService;

    private AudioFocusHelper audioFocusHandler;

    private long lastSyncTime;
    int retryCount;

    String userAgent;
    private MqttConnection mqttClient;

    private final String clientId;
    private HashMap cloudRequests;
    Debouncer cloudRetryTimer;

    private BleDeviceStore bleManager;
    private BleDeviceStore.Config bleConfig;

    private ErrorReporter connectionMonitor;

    private OpenpathMobileAccessCore.OpenpathEventHandler eventHandler;

    private OpenpathLogging logging;

    private Intent lastIntent;

    private boolean started;
    private boolean internetConnected;

    String userOpal;

    SparseIntArray readerCodes;

    private SparseArray entryDescriptions;
    private SparseArray deviceConfigs;

    private String deviceToken;

    Debouncer bleApi;

    Debouncer ioCallback;

    private String lastReaderMapping;
    private SparseArray pendingNotificationTasks;
    private ArrayList items;

    boolean foreground;
    private Runnable pendingTask;

    private boolean bleActive;
    private Runnable cleanupTask;

    SparseArray acuHostNames;
    private String accessToken;

    private OpenpathMobileAccessCore.OpenpathSdkEventHandler sdkEventHandler;

    private long lastRefreshTime;
    private boolean awsCredentialsRefreshing;

    private Runnable internetCheckTask;
    Vibrator vibrator;
    private JSONObject cachedSettings;
    private SparseArray lockdownPlanZoneIds;

    private boolean isPolling;

    private class CloudTimeoutTask implements Runnable {
        int requestId;

        CloudTimeoutTask(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            // The request is removed before the timeout response is delivered, so a reply arriving
            // later finds no entry. A status of -1 with a null body marks a timeout to
            // handleApiResponse.
            CloudRequest cloudRequest = (CloudRequest) cloudRequests.get(requestId);
            if (cloudRequest != null) {
                OpenpathLogging.v("cloud api " + cloudRequest.requestId + " " + cloudRequest.apiName + " timed out for entry");
                cloudRequests.remove(requestId);
                OpenpathForegroundService.this.handleApiResponse(cloudRequest, "cloud", -1, null);
            }

        }
    }

    abstract class PendingRequest {
        int requestId;
        int itemId;
        double endTime;
        boolean active;
        Runnable callback;
        double lastLatency;
        int attempts;
        int successCount;

        /**
         * A new request starts active, with zero attempts, successes, latency and end time.
         */
        PendingRequest(int requestId, int itemId) {
            this.requestId = requestId;
            this.itemId = itemId;
            this.active = true;
            this.successCount = 0;
            this.attempts = 0;
            this.lastLatency = 0;
            this.endTime = 0;
        }
    }

    class BleRequest extends ApiRequest {
        StateHolder state;
        int readerId;

        BleRequest(int readerId, int requestId, int itemId) {
            super(requestId, itemId);
            this.readerId = readerId;
            // State starts as UNKNOWN until a reader state is recorded.
            this.state = new StateHolder(OpenpathForegroundService.ReaderState.UNKNOWN);
        }
    }

    private class BleTimeoutTask implements Runnable {
        int requestId;

        BleTimeoutTask(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            BleRequest bleRequest = (BleRequest) bleRequests.get(requestId);
            if (bleRequest != null) {
                OpenpathLogging.v("ble api " + bleRequest.requestId + " " + bleRequest.apiName + " timed out");
                bleRequests.remove(requestId);
                // The reader's own copy of the request is cancelled as well, so the reader does
                // not answer it afterwards.
                BleCallback bleCallback = bleManager.getCallback(bleRequest.readerId);
                if (bleCallback != null) {
                    bleCallback.cancelRequest(requestId);
                }

                OpenpathForegroundService.this.handleApiResponse(bleRequest, "ble", -1, null);
            }

        }
    }

    private class WifiTimeoutTask implements Runnable {
        private int requestId;

        WifiTimeoutTask(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            WifiRequest wifiRequest = (WifiRequest) mqttApiCalls.get(requestId);
            if (wifiRequest != null) {
                OpenpathLogging.v("wifi api " + wifiRequest.requestId + " " + wifiRequest.apiName + " timed out");
                mqttApiCalls.remove(requestId);
                OpenpathForegroundService.this.handleApiResponse(wifiRequest, "wifi", -1, null);
            }


        }
    }

    private class ApiResponse {
        private String body;
        private int statusCode;

        ApiResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        JSONObject toJson() throws JSONException {
            // Throws JSONException when the body is not a JSON object.
            return new JSONObject(this.body);
        }

        String getBody() {
            return this.body;
        }

        int getStatusCode() {
            return this.statusCode;
        }
    }

    private abstract class ApiRequest extends OpenpathForegroundService.PendingRequest {
        String apiName;
        String body;
        HashMap headers;

        ApiRequest(int requestId, int itemId) {
            super(requestId, itemId);
        }

        void setRequestData(String apiName, HashMap headers, String body) {
            this.apiName = apiName;
            this.headers = headers;
            this.body = body;
        }
    }

    void scheduleWifiCheck() {
        updateWifiStatus();
        // Removing first keeps a single check pending; each call pushes it back another 3 s.
        mainHandler.removeCallbacks(internetCheckTask);
        mainHandler.postDelayed(internetCheckTask, 3000L);
    }

    void onActivityPaused() {
        OpenpathLogging.v("activity paused " + foreground);

        // Only one pending foreground/background switch exists at a time. A resume within 250 ms
        // of a pause cancels the pending onBackground, and the reverse, so quick activity
        // transitions cause no switch.
        if (pendingTask != null) {
            mainHandler.removeCallbacks(pendingTask);
        }

        if (foreground) {
            pendingTask = this::onBackground;
            mainHandler.postDelayed(pendingTask, 250L);
        }
    }

    void onActivityResumed() {
        OpenpathLogging.v("activity resume " + foreground);

        if (pendingTask != null) {
            mainHandler.removeCallbacks(pendingTask);
        }

        if (!foreground) {
            // On resume, the foreground notification is restored if needed before onForeground
            // runs.
            pendingTask = () -> {
                startIfActive();
                OpenpathForegroundService.this.onForeground();
            };
            mainHandler.postDelayed(pendingTask, 250L);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        OpenpathLogging.v("service bound");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // mainHandler runs on the "service" background thread, not the UI thread.
        // backgroundHandler runs on the thread named "wifi", and handler runs on "network".
        instance = this;
        // Seconds since the epoch as a double; 1500 ms would give 1.5.
        scaleFactor = System.currentTimeMillis() / 1000.0;

        kpiTracker = new KpiTracker(this);
        kpiTracker.start();
        kpiTracker.incReadWriteUserData();

        SharedPreferences prefs = getSharedPreferences(prefsName, 0);
        String appName = prefs.getString("app-name", "Acme Access");

        // Each HandlerThread must be started before its getLooper is used below.
        handlerThread = new HandlerThread("service", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        networkThread = new HandlerThread("network", Process.THREAD_PRIORITY_BACKGROUND);
        networkThread.start();

        ioThread = new HandlerThread("wifi", Process.THREAD_PRIORITY_BACKGROUND);
        ioThread.start();

        mainHandler = new Handler(handlerThread.getLooper());
        handler = new Handler(networkThread.getLooper());
        backgroundHandler = new Handler(ioThread.getLooper());
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        userAgent = bleConfig.getUserAgent();

        // The foreground-service channel uses IMPORTANCE_MIN, so its ongoing notification stays
        // unobtrusive. User-facing notifications use the default importance.
        createChannel(foregroundChannelId, "Foreground Service Notification", "Foreground Service Notification", NotificationManager.IMPORTANCE_MIN, false);
        createChannel(notificationChannelId, appName + " Notifications", appName + " Notifications", NotificationManager.IMPORTANCE_DEFAULT, true);

        cloudRetryTimer = new Debouncer((value) -> {
            onCloudRetryTick((String) value);
        }, 1000);
        bleApi = new Debouncer((value) -> {
            onBleApiTick((String) value);
        }, 1000);
        ioCallback = new Debouncer((value) -> {
            onIoCallbackTick((String) value);
        }, 1000);
        OpenpathLogging.v("onCreate is called in foreground service");
    }

    @Override
    public void onDestroy() {
        OpenpathLogging.v("service destroy");
        releaseResources();
    }

    @Override
    public void onRebind(Intent intent) {
        OpenpathLogging.v("service rebound");
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 3 is Service.START_REDELIVER_INTENT and 2 is START_NOT_STICKY. Unless stop-with-task is
        // set, the system restarts the service and redelivers the last intent.
        OpenpathLogging.v("service on start");

        kpiTracker.incAlarmEvent();

        initialize();
        if (!readStopWithTaskSetting()) {
            OpenpathLogging.v("service starting sticky");
            return 3;
        } else {
            OpenpathLogging.v("service starting not sticky");
            return 2;
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        OpenpathLogging.v("service task removed " + hasActiveUser() + " " + readStopWithTaskSetting());
        onActivityPaused();
        notifyListener(false);

        // The service stops only when no user is active or stop-with-task is set. Otherwise it
        // keeps running after the task is swiped away.
        if (!hasActiveUser() || readStopWithTaskSetting()) {
            OpenpathLogging.v("stopping service");
            // startIfActive posts the foreground notification only while this is false, so
            // clearing it lets a later start post it again.
            internetConnected = false;
            stopForeground(true);
            cancelAlarm();
            stopSelf();
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        OpenpathLogging.v("service unbound");
        onActivityPaused();
        notifyListener(false);

        return super.onUnbind(intent);
    }

    void startCleanupTimer() {
        bleActive = true;

        // Each call restarts the 120000 ms (2 minute) countdown rather than adding a second one.
        mainHandler.removeCallbacks(cleanupTask);
        mainHandler.postDelayed(cleanupTask, 120000L);
    }

    void signTermsOfUse(int termsId) {
        String userEnv = PreferenceStore.getUserEnvironment(this, prefsName, userOpal);
        TermsOfUseStatus currentStatus = PreferenceStore.getTermsOfUseStatus(this, termsId, prefsName);
        if (currentStatus == null) {
            OpenpathLogging.e("signTermsOfUse called without a current terms of use ID");
            // An unknown termsId fails hard here, and nothing is stored.
            throw new RuntimeException("Tried to sign non-existent terms of use");
        }

        TermsOfUseStatus nextStatus = new TermsOfUseStatus(currentStatus.getVersionId(), new Date(), false,
                currentStatus.getLastCheckedAt(), currentStatus.getLocalFileName());
        PreferenceStore.setTermsOfUseStatus(this, prefsName, termsId, nextStatus);

        try {
            // The local record is saved with the new accepted time and false before the call.
            // Network errors and non-2xx replies leave it that way; only a 2xx rewrites it with
            // true.
            int statusCode = networkService.signTerms(userEnv, termsId, currentStatus.getVersionId(), getUserApiToken(userOpal))
                    .getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                PreferenceStore.setTermsOfUseStatus(this, prefsName, termsId, new TermsOfUseStatus(nextStatus.getVersionId(),
                        nextStatus.getAcceptedAt(), true, nextStatus.getLastCheckedAt(), nextStatus.getLocalFileName()));
            }
        } catch (Exception e) {
            OpenpathLogging.e("Failed to inform server of signed terms of use", e);
            PreferenceStore.setTermsOfUseStatus(this, prefsName, termsId, new TermsOfUseStatus(nextStatus.getVersionId(),
                    nextStatus.getAcceptedAt(), false, nextStatus.getLastCheckedAt(), nextStatus.getLocalFileName()));
        }
    }

    void refreshUserSettings() {
        try {
            OpenpathLogging.v("refreshing user settings");
            postDelayedTask(UserSettingsRefreshType.REFRESH_USER_SETTINGS);
        } catch (Exception e) {
            OpenpathLogging.e("could not refresh user settings", e);
        }

    }

    void unsignTermsOfUse(int termsId) throws OpenpathTermsOfUseException {
        String userEnv = PreferenceStore.getUserEnvironment(this, prefsName, userOpal);
        TermsOfUseStatus currentStatus = PreferenceStore.getTermsOfUseStatus(this, termsId, prefsName);
        if (currentStatus == null) {
            OpenpathLogging.e("unsignTermsOfUse called without a current terms of use ID");
            throw new OpenpathTermsOfUseException("Tried to unsign non-existent terms of use");
        }

        TermsOfUseStatus nextStatus = new TermsOfUseStatus(currentStatus.getVersionId(), null, false, currentStatus.getLastCheckedAt(),
                currentStatus.getLocalFileName());
        PreferenceStore.setTermsOfUseStatus(this, prefsName, termsId, nextStatus);

        try {
            // The local record was already cleared above. Any failure, including the non-2xx throw
            // below, is caught by this try and rethrown with the generic message.
            int statusCode = networkService.unsignTerms(userEnv, termsId, currentStatus.getVersionId(), getUserApiToken(userOpal))
                    .getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                PreferenceStore.setTermsOfUseStatus(this, prefsName, termsId, new TermsOfUseStatus(nextStatus.getVersionId(),
                        null, true, nextStatus.getLastCheckedAt(), nextStatus.getLocalFileName()));
            } else {
                throw new OpenpathTermsOfUseException("Helium rejected unsign of terms of use");
            }
        } catch (Exception e) {
            OpenpathLogging.e("Failed to inform server of signed terms of use", e);
            throw new OpenpathTermsOfUseException("Unable to parse network response");
        }
    }

    void switchUser(String userId) {
        OpenpathLogging.v("switch user to " + userId);

        boolean success = false;
        // A user who is already both the stored active user and the loaded one succeeds without
        // reloading.
        boolean activeUser = PreferenceStore.getActiveUserOpal(getApplicationContext(), prefsName).equals(userId);
        if (activeUser && userId.equals(this.userOpal)) {
            success = true;
        }

        OpenpathError error = null;
        // An unknown user sets the error and skips the reload, so the response carries the error.
        if (!PreferenceStore.containsUserOpal(getApplicationContext(), prefsName, userId)) {
            error = ErrorCode.USER_SWITCH_USER_NOT_FOUND_ERROR.toError(getApplicationContext(), null);
        }

        // Order matters: loaded data is cleared before the new user is loaded, then refreshed.
        if (error == null && !success) {
            clearUserLoadedData();
            loadUser(userId);
            softRefresh();
            success = true;
        }

        // Without an event handler the switch still happens, but no response or analytics property
        // is sent.
        if (eventHandler != null) {
            kpiTracker.incJavascriptEvent();
            if (success) {
                OpenpathSwitchUserResponse response = new OpenpathSwitchUserResponse(userId);
                setAnalyticsProperty("op_user_id", getLastSegment(userId));
                setAnalyticsProperty("org_id", getUserId(userId));
                eventHandler.onSwitchUserResponse(response);
            } else {
                OpenpathSwitchUserResponse response = new OpenpathSwitchUserResponse(error);
                response.setUserOpal(userId);
                eventHandler.onSwitchUserResponse(response);
            }
        }
    }

    void requestAudioFocus() {
        try {
            OpenpathLogging.v("requesting audio focus");
            if (FeatureFlag.AUDIO_FOCUS_LISTENER.isEnabled() && audioFocusHandler != null) {
                audioFocusHandler.requestFocus(getApplicationContext());
            }
        } catch (Exception e) {
            OpenpathLogging.e("could not request audio focus", e);
        }
    }

    synchronized void forceRefreshMqttCredentials() {
        OpenpathLogging.v("force refresh mqtt credentials");

        // When credentials can be refreshed, the in-progress flag is cleared first so the
        // scheduled refresh is not held back. Otherwise lastRefreshTime is zeroed, but a value of
        // -1 is left as it is.
        if (canRefreshCredentials()) {
            awsCredentialsRefreshing = false;
            scheduleCredentialRefresh();
        } else if (lastRefreshTime != -1) {
            lastRefreshTime = 0L;
        }
    }

    void restartBluetooth() {
        try {
            // Notification id 1 is cancelled before the BLE restart. Failures are logged without
            // the exception.
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }

            bleManager.restart();
        } catch (Exception e) {
            OpenpathLogging.e("error while restarting bluetooth");
        }

    }

    void updateHeliumEndpoint() {
        kpiTracker.incReadWriteUserData();
        // The endpoint is derived from accountId and stored under heliumEndpoint in the per-user
        // preferences file prefsName-userOpal.
        apiBaseUrl = "https://helium." + accountId + ".accessvendor.example";
        getSharedPreferences(prefsName + "-" + userOpal, 0).edit().putString("heliumEndpoint", apiBaseUrl).commit();
    }

    private synchronized void saveBatchPermissionTokens(JSONArray tokens) {
        HashMap tokensByAcu = new HashMap();
        try {
            // Tokens are keyed by acuOpal, so a later duplicate replaces an earlier one. One
            // malformed entry throws before anything is saved.
            for (int i = 0; i < tokens.length(); i++) {
                JSONObject obj = tokens.getJSONObject(i);
                String acuName = obj.getString("acuOpal");
                tokensByAcu.put(acuName, obj.toString());
            }

            credentialStore.savePermissionTokens(userOpal, tokensByAcu);
        } catch (Exception e) {
            OpenpathLogging.e("error saving batch permissionTokens", e);
        }

    }

    private void releaseResources() {
        userOpal = null;
        if (permissionChecker != null) {
            permissionChecker = null;
        }

        if (bleManager != null) {
            bleManager.stop();
        }

        // Each receiver is unregistered only while its flag is set, and the flag is then cleared.
        // A second call does not unregister again, which Android would reject with
        // IllegalArgumentException.
        if (bleScanning) {
            unregisterReceiver(screenReceiver);
            bleScanning = false;
        }

        if (connectivityReceiverRegistered) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiverRegistered = false;
        }

        if (acuSyncPending) {
            unregisterReceiver(bluetoothReceiver);
            acuSyncPending = false;
        }

        if (microphoneReceiverRegistered) {
            unregisterReceiver(batteryReceiver);
            microphoneReceiverRegistered = false;
        }

        if (batteryReceiverRegistered) {
            unregisterReceiver(powerConnectionReceiver);
            batteryReceiverRegistered = false;
        }

        if (cardReader != null) {
            cardReader.shutdown();
        }

        if (cloudApiTracker != null) {
            cloudApiTracker.stop();
        }

        if (mqttClient != null) {
            mqttClient.stop();
        }

        if (kpiTracker != null) {
            kpiTracker.stop();
        }

        if (logging != null) {
            logging.shutdown();
        }

        if (keyStore != null) {
            keyStore.close();
        }

        if (connectionMonitor != null) {
            connectionMonitor.close();
        }

        if (helper != null) {
            helper = null;
        }

        if (telmetiaEnabled && telmetiaService != null) {
            telmetiaService.close();
        }

        if (networkService != null) {
            networkService.close();
        }

        if (actionFactory != null) {
            actionFactory.dismiss();
            actionFactory = null;
        }

        if (credentialStore != null) {
            credentialStore.release();
        }

        if (FeatureFlag.AUDIO_FOCUS_LISTENER.isEnabled() && audioFocusHandler != null) {
            audioFocusHandler.close();
        }

        if (FeatureFlag.UDP_DEBUG.isEnabled() && udpClient != null) {
            udpClient.close();
        }

        // Each handler's queue is emptied before its thread's looper quits, so no queued task runs
        // against released resources.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (networkThread != null) networkThread.quit();

        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        if (handlerThread != null) handlerThread.quit();

        if (backgroundHandler != null) backgroundHandler.removeCallbacksAndMessages(null);
        if (ioThread != null) ioThread.quit();

        if (cloudRetryTimer != null) {
            cloudRetryTimer.cancel();
        }

        if (bleApi != null) {
            bleApi.cancel();
        }

        if (ioCallback != null) {
            ioCallback.cancel();
        }

        // The static instance is cleared last, after everything it exposes has been stopped.
        instance = null;
    }

    boolean hasBackgroundLocationPermission() {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == 0;
    }

    private void sendNearbyItemUnlockNotifications() {
        try {
            // Returns quietly until an event handler and a showing actionFactory both exist. Then
            // one "batch" unlock request is sent per nearby relay device.
            if (eventHandler == null || actionFactory == null) {
                return;
            }
            if (!actionFactory.isShowing()) {
                OpenpathLogging.d("not ready to send nearby item unlock notifications yet");
                return;
            }
            HashMap nearbyRelayDevices = actionFactory.getExtras();
            for (Integer relayDeviceId : (Set<Integer>) nearbyRelayDevices.keySet()) {
                kpiTracker.incJavascriptEvent();
                eventHandler.onItemUnlockRequest((String) nearbyRelayDevices.get(relayDeviceId), relayDeviceId, "batch");
            }
        } catch (Exception e) {
            OpenpathLogging.e("error check sending nearby item unlock notification", e);
        }
    }

    private void startIfActive() {
        // All three conditions are required: an active user, stop-with-task off, and
        // internetConnected false.
        if (hasActiveUser() && !readStopWithTaskSetting() && !internetConnected) {
            startForegroundNotification();
        }
    }

    // Among the ACUs serving the entry, uses the one whose reader connected first.
    String findEarliestUserId(int entryId) {
        // Each ACU is listed once, even when the entry appears several times under it.
        ArrayList<Integer> matchingAcus = new ArrayList<Integer>();
        for (int x = 0; x < entryIdsByAcu.size(); x++) {
            int acuId = entryIdsByAcu.keyAt(x);
            for (Integer entry : (ArrayList<Integer>) entryIdsByAcu.get(acuId)) {
                if (entry != entryId) {
                    continue;
                }
                if (!matchingAcus.contains(acuId)) {
                    matchingAcus.add(acuId);
                }
                break;
            }
        }
        long earliestConnection = -1;
        int earliestAcu = -1;
        for (Integer acuId : matchingAcus) {
            BleCallback bleCallback = this.bleManager.getCallback(acuId);
            // Readers whose getConnectedSince is -1 are skipped. Ties keep the ACU met first.
            if (bleCallback.getConnectedSince() == -1) {
                continue;
            }
            if ((earliestConnection == -1 || bleCallback.getConnectedSince() < earliestConnection)) {
                earliestConnection = bleCallback.getConnectedSince();
                earliestAcu = acuId;
            }
        }
        // If no matching reader reports a connection time, -1 is passed.
        return getOtpCode(earliestAcu);
    }

    private void updateWifiStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
        // If either system service is missing, both fields keep their previous values, which are
        // still logged.
        if (connectivityManager != null && wifiManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                String ssid = null;
                WifiInfo info = wifiManager.getConnectionInfo();
                // The SSID is kept only when non-empty and is stored exactly as Android returns
                // it, which may include surrounding quotes.
                if (info != null && !info.getSSID().equals("")) {
                    ssid = info.getSSID();
                }
                configChanged = true;
                lastMessage = ssid;
            } else {
                configChanged = false;
                lastMessage = null;
            }
        }
        OpenpathLogging.v("check wifi " + configChanged + " " + lastMessage);
    }

    private boolean updateAcuConfig(String json) {
        try {
            JSONObject event = new JSONObject(json);
            JSONObject acuData = event;
            // Three payload shapes are accepted: data.acu_config, phoneConfig, or the root object
            // itself.
            if (event.has("data")) {
                acuData = event.getJSONObject("data").getJSONObject("acu_config");
            } else if (event.has("phoneConfig")) {
                acuData = event.getJSONObject("phoneConfig");
            }
            int acuId = acuData.getInt("acuId");
            // The IP address is saved even when the config itself turns out unchanged.
            saveAcuIpAddress(acuId, acuData);
            // The stored config is replaced when none exists for this ACU, when either side lacks
            // created_ts, or when the timestamps differ. A stored 10.0 against an incoming 10.0
            // returns false; an incoming 11.0 replaces it and returns true.
            if (acuConfigs.indexOfKey(acuId) < 0 ||
                    !((JSONObject) acuConfigs.get(acuId)).has("created_ts") || !acuData.has("created_ts") ||
                    ((JSONObject) acuConfigs.get(acuId)).getDouble("created_ts") != acuData.getDouble("created_ts")) {
                acuConfigs.put(acuId, acuData);
                return true;
            }
        } catch (Exception e) {
            OpenpathLogging.e("error updating acu config", e);
        }
        // Parse failures and missing fields end here as false, the same as an unchanged config.
        return false;
    }

    String getTimezoneId() {
        String timeZone;
        try {
            timeZone = ZoneId.systemDefault().toString();
        } catch (Exception e) {
            OpenpathLogging.e("got error getting timezone " + e.getMessage());
            // Falls back to a fixed text, so callers always get a non-null string.
            timeZone = "unknown timezone";
        }
        return timeZone;
    }

    void setStopWithTask(boolean value) {
        OpenpathLogging.v("stop with task set " + value);
        kpiTracker.incReadWriteUserData();
        // commit writes synchronously, so onStartCommand and onTaskRemoved read the new value
        // immediately.
        getSharedPreferences(prefsName, 0).edit().putBoolean("stop-with-task", value).commit();
        // true stops the foreground notification and alarm but leaves the service running. false
        // posts the notification again only if a user is active.
        if (value) {
            internetConnected = false;
            stopForeground(true);
            cancelAlarm();
        } else {
            startIfActive();
        }

    }

    enum ReaderState {
        BLE_SET_PROPERLY,
        READER_IS_NOT_CONNECTED,
        READER_SOURCE_PORT_IS_NOT_SET,
        READER_IS_NOT_TLS_CONNECTED,
        READER_IS_CALLING_API,
        UNKNOWN;

        // Reports how far the reader's BLE link has been set up.
        public static ReaderState state(BleCallback reader) {
            // Checks run in link-setup order: connection, source port, TLS, then whether an API
            // call is in progress. A null reader counts as not connected.
            if (reader != null && reader.isConnected()) {
                if (!reader.hasSourcePort()) {
                    return ReaderState.READER_SOURCE_PORT_IS_NOT_SET;
                } else if (!reader.isTlsConnected()) {
                    return ReaderState.READER_IS_NOT_TLS_CONNECTED;
                } else if (reader.isCallingApi()) {
                    return ReaderState.READER_IS_CALLING_API;
                } else {
                    return ReaderState.BLE_SET_PROPERLY;
                }
            } else {
                return ReaderState.READER_IS_NOT_CONNECTED;
            }
        }

        @Override
        public String toString() {
            // Lower-case constant name, e.g. "ble_set_properly".
            return this.name().toLowerCase();
        }
    }
}
