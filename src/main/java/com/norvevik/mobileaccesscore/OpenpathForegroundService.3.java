package com.norvevik.mobileaccesscore;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.SparseArray;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import java.io.IOException;
import java.nio.ByteBuffer;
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
import java.util.Iterator;
import java.util.concurrent.CompletionException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the signed-in user's readers, entries, ACU configs and lockdown plans, and runs refresh
 * work on handler2.
 */
public class OpenpathForegroundService extends Service {
    static String prefsName;
    private static String foregroundChannelId;
    private static int foregroundNotificationId;
    private static String notificationChannelId;
    private ITitaniumNetworkService networkService;
    ITitaniumTelmetiaService telmetiaService;
    private NotificationController notificationController;
    String accountId;
    private int credentialId;
    private int userNumber;
    private HandlerThread handlerThread;
    Handler handler2;
    TaskDispatcher handler2Dispatcher;
    Handler mainHandler;
    TaskDispatcher mainDispatcher;
    Vibrator vibrator;
    private OpenpathMobileAccessCore.OpenpathEventHandler eventHandler;
    private OpenpathLogging logging;
    private TitaniumSecurity secureStorage;
    private LiveDataTracker liveDataTracker;
    private KpiTracker kpiTracker;
    private final String clientId;
    private final String clientSecret;
    private LocalBinder binder;
    String userOpal;
    private SparseArray readers;
    SparseArray entryIdsByReader;
    private JSONObject entryStatePermissions;
    private OpenpathUserSettings userSettings;
    private ArrayList items;
    private HashMap cameras;
    private ArrayList itemOrdering;
    private ArrayList lockdownPlans;
    private SparseArray acuConfigs;
    private SparseArray readerStates;
    private SparseArray moduleStates;
    private int requestCounter;
    private long lastSyncTime;
    private long lastScanTime;
    private boolean scanning;
    long lastRefreshTime;
    boolean refreshing;
    private boolean bound;
    private boolean started;
    private boolean foregroundStarted;
    private HashMap pendingRequests;
    private long lastEventTime;
    private boolean eventsEnabled;
    private final BroadcastReceiver stateReceiver;
    private ScanManager.Listener scanListener;
    private BleDeviceStore.ReaderFilter readerFilter;
    private boolean inProgress;
    private final Object lock;

    // Fails a BLE api request that got no answer in time.
    private class BleApiTimeout implements Runnable {
        int requestId;

        BleApiTimeout(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            // The request is removed before cancelling and reporting, so a second run of this
            // timeout finds nothing and does nothing. A status of -1 with a null body is what
            // marks the failure.
            BleRequest request = (BleRequest) OpenpathForegroundService.this.bleRequests.get(requestId);
            if (request != null) {
                OpenpathLogging.v("ble api " + request.requestId + " " + request.api + " timed out");
                OpenpathForegroundService.this.bleRequests.remove(Integer.valueOf(requestId));
                BleConnection connection = OpenpathForegroundService.this.bleManager.getConnection(request.module);
                if (connection != null) {
                    connection.cancel(requestId);
                }
                OpenpathForegroundService.this.handleApiResponse(request, "ble", -1, null);
            }
        }
    }

    class ModuleRequest extends ApiRequest {
        int module;
        Holder status;

        ModuleRequest(int module, int requestId, int requestType) {
            super(requestId, requestType);
            this.module = module;
            // Status stays UNKNOWN until a result is recorded.
            status = new Holder(ModuleStatus.UNKNOWN);
        }
    }

    class CloudRequest extends PendingRequest {
        String api;
        String action;
        JSONObject payload;
        Holder status = new Holder(RequestStatus.UNKNOWN);

        CloudRequest(int requestId, int requestType) {
            super(requestId, requestType);
        }

        /**
         * Fills the call details after construction; they stay null until this runs.
         */
        void set(String api, String action, JSONObject payload) {
            this.api = api;
            this.action = action;
            this.payload = payload;
        }
    }

    class RequestBatch {
        final Object lock = new Object();
        ArrayList requests = new ArrayList<>();
        int id;
        String address;
        String name;
        int deviceId;

        RequestBatch(int id, String address, String name, int deviceId) {
            this.id = id;
            this.address = address;
            this.name = name;
            this.deviceId = deviceId;
        }
    }

    /**
     * New requests start active with zero retries, errors, rssi and distance.
     */
    abstract class PendingRequest {
        Runnable timeoutRunnable;
        int requestId;
        int requestType;
        boolean active;
        int retries;
        int errors;
        double rssi;
        double distance;

        PendingRequest(int requestId, int requestType) {
            this.requestId = requestId;
            this.requestType = requestType;
            active = true;
            retries = 0;
            errors = 0;
            rssi = 0.0;
            distance = 0.0;
        }
    }

    /**
     * Mutable box for a status value; toString needs a non-null value.
     */
    class Holder {
        private Object value;

        public Holder(Object value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value.toString();
        }
    }

    /**
     * Case-sensitive order by name; a null name throws.
     */
    private static class LockdownPlanNameComparator implements Comparator {
        public int compareByName(OpenpathLockdownPlan plan, OpenpathLockdownPlan plan2) {
            return plan.name.compareTo(plan2.name);
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareByName((OpenpathLockdownPlan) obj, (OpenpathLockdownPlan) obj2);
        }
    }

    /**
     * Case-sensitive order by name; a null name throws.
     */
    private static class ItemNameComparator implements Comparator {
        public int compareByName(OpenpathItem openpathItem, OpenpathItem openpathItem2) {
            return openpathItem.name.compareTo(openpathItem2.name);
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareByName((OpenpathItem) obj, (OpenpathItem) obj2);
        }
    }

    private class ApiResponse {
        private int statusCode;
        private String body;

        ApiResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        /**
         * Parses the body on every call and throws JSONException when it is not a JSON object.
         */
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

    /**
     * Iterates over a copy so the loop sees one fixed set of configs. Entries are keyed by
     * acuOpal, so configs sharing one collapse into the last one. Configs without that field all
     * share one key. Failures are logged and not passed on.
     */
    private synchronized void saveAcuConfigs() {
        SparseArray configs = acuConfigs.clone();
        HashMap map = new HashMap<>();
        try {
            for (int i = 0; i < configs.size(); i++) {
                JSONObject config = (JSONObject) configs.get(configs.keyAt(i));
                map.put(config.optString("acuOpal"), config.toString());
            }
            secureStorage.storeAcuConfigs(userOpal, map);
        } catch (Exception e) {
            OpenpathLogging.e("error saving batch acuConfigs", e);
        }
    }

    /**
     * Stores only ids the reader filter accepts, each followed by a comma, e.g. "12,34,". commit
     * writes synchronously on the calling thread.
     */
    private void saveReaderIds() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < readers.size(); i++) {
            if (readerFilter.accepts(readers.keyAt(i))) {
                builder.append(readers.keyAt(i)).append(",");
            }
        }
        getSharedPreferences(prefsName + "-" + userOpal, 0).edit().putString("readerIds", builder.toString()).commit();
    }

    /**
     * Built once and cached; the map is rebuilt only when the field is null. Keys are entry state
     * codes, so a code repeated across ACU configs keeps the last permissions written. Example: a
     * locked state with codes ["mobile:cloud:touch"] gives isUnlocked false, isNoAccess false,
     * allowsRemoteUnlock true, allowsTouch true, allowsOverride false.
     */
    private JSONObject getEntryStatePermissions() throws JSONException {
        if (entryStatePermissions == null) {
            OpenpathLogging.v("generating entry state permissions");
            entryStatePermissions = new JSONObject();
            for (int i = 0; i < acuConfigs.size(); i++) {
                SparseArray configs = acuConfigs;
                JSONArray states = ((JSONObject) configs.get(configs.keyAt(i))).getJSONArray("entryStates");
                for (int i2 = 0; i2 < states.length(); i2++) {
                    JSONObject state = states.getJSONObject(i2);
                    JSONArray triggerMethodCodes = state.getJSONArray("triggerMethodCodes");
                    boolean isUnlocked = !state.getBoolean("isLocked");
                    // No access means locked with an empty trigger list; a locked state with any
                    // code at all is not no access.
                    boolean isNoAccess = state.getBoolean("isLocked") && triggerMethodCodes != null && triggerMethodCodes.length() == 0;
                    boolean allowsOverride;
                    boolean allowsRemoteUnlock;
                    boolean allowsTouch;
                    if (triggerMethodCodes != null) {
                        allowsOverride = false;
                        // Remote unlock and touch start from the unlocked flag and can only be
                        // switched on by a code, never off.
                        allowsRemoteUnlock = isUnlocked;
                        allowsTouch = allowsRemoteUnlock;
                        for (int i3 = 0; i3 < triggerMethodCodes.length(); i3++) {
                            // Codes are colon separated, e.g. "mobile:cloud:..."
                            String[] split = triggerMethodCodes.getString(i3).split(":");
                            // Each code must have at least three colon separated parts, or the
                            // index lookups here and below throw.
                            if (split[0].equals("mobile") && (split[1].equals("wifi") || split[1].equals("cloud"))) {
                                allowsRemoteUnlock = true;
                            }
                            if (split[2].startsWith("touch")) {
                                allowsTouch = true;
                            }
                            if (split[2].equals("override")) {
                                allowsOverride = true;
                            }
                        }
                    } else {
                        allowsRemoteUnlock = isUnlocked;
                        allowsTouch = allowsRemoteUnlock;
                        allowsOverride = false;
                    }
                    JSONObject permissions = new JSONObject();
                    permissions.put("isUnlocked", isUnlocked);
                    permissions.put("isNoAccess", isNoAccess);
                    permissions.put("allowsRemoteUnlock", allowsRemoteUnlock);
                    permissions.put("allowsTouch", allowsTouch);
                    permissions.put("allowsOverride", allowsOverride);
                    entryStatePermissions.put(state.getString("code"), permissions);
                }
            }
        }
        return entryStatePermissions;
    }

    private void sendLockdownPlans() {
        // Sorts in place even with no handler, so the stored list stays in name order.
        Collections.sort(lockdownPlans, new LockdownPlanNameComparator());
        if (eventHandler != null) {
            OpenpathLogging.v("send lockdown plans");
            kpiTracker.incJavascriptEvent();
            eventHandler.onLockdownPlansSet(lockdownPlans);
        }
    }

    private void sendUser() {
        // A null settings object is only reported when a handler is set.
        if (eventHandler != null) {
            OpenpathLogging.v("send user");
            if (userSettings == null) {
                OpenpathLogging.e("user settings is null");
                return;
            }
            kpiTracker.incJavascriptEvent();
            eventHandler.onUserSettingsSet(userSettings);
        }
    }

    /**
     * Reuses notification id 1; cancelling before notify posts it anew. The bundle under
     * "op-notification" tells the launch activity which notification was tapped.
     */
    private void showFixBleNotification() {
        Intent intent = new Intent();
        String packageName = getPackageName();
        Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(packageName);
        intent.setClassName(packageName, launchIntentForPackage.getComponent().getClassName());
        intent.addFlags(536870912);
        Bundle bundle = new Bundle();
        bundle.putString("notificationType", "fixBle");
        intent.putExtra("op-notification", bundle);
        PendingIntent activity = PendingIntent.getActivity(this, 1, intent, 201326592);
        int identifier = getResources().getIdentifier("ic_notification", "mipmap", getPackageName());
        Notification.Builder builder = new Notification.Builder(this).setContentTitle(getString(R.string.op_fix_ble_notification_content_title)).setContentText(getString(R.string.op_fix_ble_notification_content_text)).setSmallIcon(identifier).setContentIntent(activity).setAutoCancel(true).setPriority(0);
        builder.setChannelId(notificationChannelId);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(1);
            notificationManager.notify(1, builder.build());
        }
    }

    // Two header bytes followed by the user number as four big-endian bytes.
    private byte[] buildIdBytes() {
        byte[] bytes = new byte[6];
        bytes[0] = 1;
        bytes[1] = (byte) 112;
        byte[] array = ByteBuffer.allocate(4).putInt(userNumber).array();
        System.arraycopy(array, 0, bytes, 2, array.length);
        return bytes;
    }

    /**
     * Cancelling first leaves at most one repeating alarm. The first run is 15 minutes from now
     * (900000 ms), then repeats roughly every 15 minutes, since inexact alarms may be batched by
     * the system.
     */
    private void scheduleAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            // Request code, target and flags must match cancelAlarm, or the cancel there will not
            // find this alarm.
            PendingIntent broadcast = PendingIntent.getBroadcast(this, 1, new Intent(this, OpenpathAlarmReceiver.class), 201326592);
            long currentTimeMillis = System.currentTimeMillis();
            alarmManager.cancel(broadcast);
            alarmManager.setInexactRepeating(0, currentTimeMillis + 900000, 900000, broadcast);
        }
    }

    /**
     * foregroundStarted is set before the attempt and cleared if startForeground throws. The alarm
     * is scheduled either way.
     */
    private void startForegroundNotification() {
        OpenpathConfig config = TitaniumConfig.getOrCreateInstance().getConfig();
        foregroundStarted = true;
        kpiTracker.incReadWriteUserData();
        Intent intent = new Intent();
        String packageName = getPackageName();
        intent.setClassName(packageName, getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName());
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 67108864);
        // With the action buttons flag on, tapping the body fires the disable service intent, and
        // opening the app moves to an action button. With it off, tapping opens the launch
        // activity.
        Notification.Builder builder = new Notification.Builder(getApplicationContext()).setContentTitle(getString(config.foregroundNotificationTitleRes)).setContentText(FeatureFlag.FOREGROUND_SERVICE_ACTION_BUTTONS.isEnabled() ? getString(R.string.op_foreground_service_content_text) : "Tap to open").setSmallIcon(config.foregroundNotificationIconRes).setContentIntent(FeatureFlag.FOREGROUND_SERVICE_ACTION_BUTTONS.isEnabled() ? buildPendingIntent(NotificationAction.DISABLE_SERVICE) : activity).setPriority(-2).setOngoing(true);
        if (FeatureFlag.FOREGROUND_SERVICE_ACTION_BUTTONS.isEnabled() && notificationController != null) {
            builder.addAction(notificationController.createAction(getApplicationContext(), R.drawable.ic_notification_icon_trans, getString(R.string.op_foreground_service_learn_more_button)));
            builder.addAction(new Notification.Action.Builder(R.drawable.ic_notification_icon_trans, getString(R.string.op_foreground_service_open_app_button), activity).build());
        }
        builder.setChannelId(foregroundChannelId);
        Notification build = builder.build();
        try {
            startForeground(foregroundNotificationId, build, 8);
        } catch (Exception e) {
            foregroundStarted = false;
            OpenpathLogging.e("got error starting foreground service " + e.getMessage());
        }
        scheduleAlarm();
        OpenpathLogging.v("start foreground " + foregroundStarted);
    }

    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(PendingIntent.getBroadcast(this, 1, new Intent(this, OpenpathAlarmReceiver.class), 201326592));
        }
    }

    /**
     * Pages through phone configs on handler2. Only the first request sends the stored headers;
     * later pages send an empty map. The loop stops when no next link is returned or the request
     * count reaches totalShardsCount, capped at 100. A missing or zero count still makes exactly
     * one request. Example: a count of 3 with next links on every page makes at most 3 requests.
     */
    private synchronized void fetchPhoneConfigs() {
        try {
            inProgress = true;
            secureStorage.getPhoneConfigHeaders(userOpal).thenApplyAsync(headers -> {
                String authToken = getPulsarApiToken(userOpal);
                int userId = Integer.parseInt(getUserId(userOpal));
                int lastSegment = Integer.parseInt(getLastSegment(userOpal));
                String linkQuery = "";
                int attempts = 0;
                int totalShardsCount;
                do {
                    NetworkResponse response = networkService.pulsarGetPhoneConfigs(accountId, userId, lastSegment, credentialId, attempts > 0 ? new HashMap<>() : headers, authToken, linkQuery);
                    attempts++;
                    // Any status of 400 or more ends the chain exceptionally, so the follow-up
                    // stage does not run.
                    if (response.getResponseCode() >= 400) {
                        throw new CompletionException(new Exception("got error response code getting phone configs " + response.getResponseCode()));
                    }
                    JSONArray data = response.getBody().optJSONArray("data");
                    linkQuery = response.getBody().optString("nextLinkQueryString");
                    totalShardsCount = Math.min(response.getBody().optInt("totalShardsCount", 0), 100);
                    if (data == null) {
                        throw new CompletionException(new Exception("phone configs is null"));
                    }
                    // Every config on a page is applied before the page is saved, and an empty
                    // page is not saved.
                    for (int i = 0; i < data.length(); i++) {
                        updateAcuConfig(data.optJSONObject(i).toString());
                    }
                    if (data.length() > 0) {
                        saveUserPhoneConfigs(data);
                    }
                } while (!linkQuery.isEmpty() && attempts < totalShardsCount);
                inProgress = false;
                return Boolean.TRUE;
            }, runnable -> handler2.post(runnable)).thenAcceptAsync(result -> {
                OpenpathLogging.d("finished getting remote phone configs " + String.valueOf(result));
                dequeueSoftRefresh();
                // Tokens are fetched only after all config pages have succeeded.
                fetchEntryPermissionTokens();
            }, runnable -> handler2.post(runnable));
        } catch (Exception e) {
            OpenpathLogging.e("error at getting phone configs", e);
            inProgress = false;
            dequeueSoftRefresh();
        }
    }

    /**
     * Readers mapped to more than one entry.
     */
    private ArrayList findSharedReaderIds() {
        ArrayList sharedReaderIds = new ArrayList();
        for (int i = 0; i < entryIdsByReader.size(); i++) {
            SparseArray sparseArray = entryIdsByReader;
            if (((ArrayList) sparseArray.get(sparseArray.keyAt(i))).size() > 1) {
                sharedReaderIds.add(entryIdsByReader.keyAt(i));
            }
        }
        return sharedReaderIds;
    }

    /**
     * Same paging rules as fetchPhoneConfigs. The reload runs through handler2Dispatcher only
     * after every token page has been stored.
     */
    private synchronized void fetchEntryPermissionTokens() {
        try {
            secureStorage.getEntryPermissionTokenHeaders(userOpal).thenApplyAsync(headers -> {
                String authToken = getPulsarApiToken(userOpal);
                int userId = Integer.parseInt(getUserId(userOpal));
                int lastSegment = Integer.parseInt(getLastSegment(userOpal));
                String linkQuery = "";
                int attempts = 0;
                int totalShardsCount;
                do {
                    NetworkResponse response = networkService.pulsarGetEntryPermissionTokens(accountId, userId, lastSegment, credentialId, attempts > 0 ? new HashMap<>() : headers, authToken, linkQuery);
                    attempts++;
                    if (response.getResponseCode() >= 400) {
                        throw new CompletionException(new Exception("got error response code getting entries permission tokens " + response.getResponseCode()));
                    }
                    JSONArray data = response.getBody().optJSONArray("data");
                    linkQuery = response.getBody().optString("nextLinkQueryString");
                    totalShardsCount = Math.min(response.getBody().optInt("totalShardsCount", 0), 100);
                    if (data == null) {
                        throw new CompletionException(new Exception("entry permission tokens are null"));
                    }
                    for (int i = 0; i < data.length(); i++) {
                        storeToken(data.optJSONObject(i).toString());
                    }
                    if (data.length() > 0) {
                        saveBatchPermissionTokens(data);
                    }
                } while (!linkQuery.isEmpty() && attempts < totalShardsCount);
                return Boolean.TRUE;
            }, runnable -> handler2.post(runnable)).thenAcceptAsync(result -> {
                OpenpathLogging.d("finished getting remote permission tokens " + String.valueOf(result));
                handler2Dispatcher.dispatch("reloadTokensAndAcuConfigs");
            }, runnable -> handler2.post(runnable));
        } catch (Exception e) {
            OpenpathLogging.e("error at getting entries permission tokens", e);
        }
    }

    /**
     * A reader shared by several entries appears at the top level, with its entries as sub items.
     * A reader with one entry is left out, and its entry appears instead. Example: reader 5
     * serving entries 1 and 2 gives "reader 5 [1, 2]", and reader 6 serving only entry 3 gives
     * "entry 3". Items are passed on unchanged; only the ordering is rebuilt.
     */
    private void sendItems() {
        ArrayList sharedReaderIds = findSharedReaderIds();
        ArrayList ordering = new ArrayList();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            OpenpathItem item = (OpenpathItem) it.next();
            int id = item.id;
            String type = item.type;
            OpenpathOrderingItem orderingItem = new OpenpathOrderingItem(id, type);
            if (type.equals("reader")) {
                // Readers shared by several entries are listed with their entries as sub items.
                if (sharedReaderIds.contains(Integer.valueOf(id))) {
                    ArrayList entryIds = (ArrayList) entryIdsByReader.get(id);
                    Iterator it2 = items.iterator();
                    while (it2.hasNext()) {
                        OpenpathItem subItem = (OpenpathItem) it2.next();
                        if (subItem.type.equals("entry") && entryIds.contains(Integer.valueOf(subItem.id))) {
                            orderingItem.subItems.add(new OpenpathOrderingItem(subItem.id, subItem.type));
                        }
                    }
                    ordering.add(orderingItem);
                }
            } else if (type.equals("entry") && !sharedReaderIds.contains(Integer.valueOf(getReaderIdForEntry(id)))) {
                ordering.add(orderingItem);
            }
        }
        this.itemOrdering = ordering;
        // Cameras are sent only when the user has video scopes; otherwise an empty list is sent.
        ArrayList cameraList = PreferenceStore.getHasVideoScopesForUser(getApplicationContext(), prefsName, userOpal) ? new ArrayList(cameras.values()) : new ArrayList();
        if (eventHandler != null) {
            OpenpathLogging.v("send items");
            kpiTracker.incJavascriptEvent();
            eventHandler.onItemsSet(items, itemOrdering, cameraList);
        }
    }

    /**
     * The stored list must hold at least three strings, in the order access key, secret key,
     * session token, as BasicSessionCredentials takes them.
     */
    private void updateCloudwatchCredentials() {
        OpenpathLogging.v("update cloudwatch credentials");
        try {
            ArrayList credentials = (ArrayList) secureStorage.getUserCredentials().get(userOpal);
            if (credentials != null) {
                BasicSessionCredentials sessionCredentials = new BasicSessionCredentials((String) credentials.get(0), (String) credentials.get(1), (String) credentials.get(2));
                StaticCredentialsProvider provider = new StaticCredentialsProvider(sessionCredentials);
                logging.setCloudwatchCredentials(userOpal, userNumber, provider);
            } else {
                OpenpathLogging.e("error updating cloudwatch credentials, user credentials are null");
            }
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException | UnrecoverableKeyException | CertificateException | BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException | IOException e) {
            OpenpathLogging.e("error updating cloudwatch credentials", e);
        }
    }

    private boolean isUserStorageMigrated() {
        // The key string is part of the stored data and must match the one used when the flag is
        // written, spelling included.
        return getSharedPreferences(prefsName, 0).getBoolean("general-user-specific-storage-mirgated", false);
    }

    // True once more than ten minutes have passed since the stored update time.
    private boolean isRefreshDue() {
        long lastUpdateTime = PreferenceStore.getUserStore(getApplicationContext(), prefsName + "-" + userOpal).getLastUpdateTime();
        return System.currentTimeMillis() > lastUpdateTime + 600000L;
    }
}
