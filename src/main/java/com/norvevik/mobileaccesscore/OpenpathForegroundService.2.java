package com.norvevik.mobileaccesscore;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service of the Openpath mobile access core.
 *
 * It keeps the readers, entries, ACUs and lockdown plans loaded from the tokens
 * and ACU configs, and coordinates geofencing, motion detection, BLE reader
 * connections and the MQTT connection to the cloud.
 */

public class OpenpathForegroundService extends Service
{
    String clientId;
    String accountId;

    private int apiVersion;

    private HandlerThread backgroundThread;
    private HandlerThread bleThread;
    Handler mainHandler;
    BleRequest currentBleRequest;
    Handler backgroundHandler;
    BleRequest lastBleRequest;
    Handler bleHandler;
    private Runnable scheduledTask;
    Vibrator vibrator;
    private OpenpathMobileAccessCore.OpenpathEventHandler eventCallback;
    private OpenpathLogging logging;
    private CredentialStore credentialStore;
    private MqttConnection mqttClient;
    private BleDeviceStore bleManager;
    private GeofenceManager geofenceManager;
    private MotionDetector cardReader;
    private KpiTracker kpiTracker;
    private ServiceCoordinator coordinator;

    private final String serviceVersion = "0.5.0";
    private final String entryType = "entry";
    private final String readerType = "reader";

    private boolean started = false;
    private JsonMerger binder = new JsonMerger();

    int acuCount = -80;
    int retryCount = -95;

    String userOpal = null;
    boolean isPaused = false;

    // Reader data structure
    private SparseArray readerNames = new SparseArray<String>();
    private SparseArray readerDescriptions = new SparseArray<String>();
    SparseIntArray readerAcuIds = new SparseIntArray(); //readerId -> acuId
    SparseArray acuEntryIds = new SparseArray<ArrayList<Integer>>(); //readerId -> entryIds
    SparseBooleanArray readerAutoUnlockEnabled = new SparseBooleanArray(); // readerId -> autoUnlockEnabled
    SparseIntArray readerAutoUnlockRssi = new SparseIntArray(); // readerId -> Rssi
    SparseBooleanArray readerTouchUnlockEnabled = new SparseBooleanArray();
    SparseIntArray readerTouchUnlockRssi = new SparseIntArray();
    SparseArray readerAutoUnlockCallbacks = new SparseArray<Boolean>();

    // Entry data structure
    private ArrayList entryIds = new ArrayList<Integer>();
    private SparseArray entryNames = new SparseArray<String>(); // Mapping of entry IDs to names
    private SparseArray entryDescriptions = new SparseArray<String>(); // Mapping of entry IDs to descriptions
    SparseIntArray entryAcuIds = new SparseIntArray(); // Mapping of entry IDs to ACU IDs
    private SparseArray entryDefaultStates = new SparseArray<String>(); // Mapping of entry IDs to default states
    private SparseArray entryColors = new SparseArray<String>(); // Mapping of entry IDs to colors
    SparseArray entryAutoUnlockCallbacks = new SparseArray<Boolean>();
    SparseArray entrySKUs = new SparseArray<String>(); // Mapping of entry IDs to lock serial numbers
    private SparseArray entryCameras = new SparseArray<ArrayList<Integer>>(); // mapping of entry IDs to camera IDs

    // ACU data structure
    private ArrayList acus = new ArrayList<Integer>(); // list of acuIds
    private SparseIntArray acuOrgIds = new SparseIntArray(); //acuId -> orgId
    SparseArray acuHostnames = new SparseArray<String>(); //acuId -> hostname

    private SparseArray orgLockdownPlans = new SparseArray<ArrayList<Integer>>(); // map of zoneId to acuIds
    private SparseArray lockdownPlanZones = new SparseArray<ArrayList<Integer>>(); // map of planId to zoneIds
    private JSONObject orgItems = null;

    // Mappings as logged on the last reload, used to detect changes
    private String acuMapping = "";
    private String entryMapping = "";
    private String readerMapping = "";
    private String lockdownPlanMapping = "";

    // User data
    private OpenpathUserSettings userSettings = null;

    // Item and lockdown plan data
    private ArrayList items = new ArrayList();
    private HashMap cameras = new HashMap();
    private ArrayList itemOrdering = new ArrayList();
    private ArrayList lockdownPlans = new ArrayList();
    private SparseArray readerStates = new SparseArray();

    private boolean initialLoadDone = false;
    private SparseArray acuConfig = new SparseArray<JSONObject>();
    private SparseArray commandPermissions = new SparseArray<JSONObject>();
    private SparseArray tokenConfigs = new SparseArray();

    private int pendingRequests = 0;

    private long lastShadowUpdate = 0;
    private long shadowFetchTime = 0;

    private boolean awsRefreshing = false;
    private boolean isLongPolling = false;

    long lastMovementTime = 0;
    boolean foreground = false;
    boolean isGeofenced = true;

    private boolean isReceiverRegistered = false;
    private boolean lastShadowPlansFetched = false;
    private boolean isStopping = false;
    private boolean isSyncing = false;
    private boolean bleDisabledNotified = false;
    private boolean scanCheckScheduled = false;
    private boolean bleScanErrorReported = false;
    private boolean bleConnectErrorReported = false;
    private int bleConnectErrorAcuId = -1;
    private boolean notificationsEnabled = false;
    private String pendingUserOpal = null;
    private boolean userSwitchPending = false;

    private HashMap pendingResponses = new HashMap();
    HashMap bleRequests = new HashMap();
    private HashMap requestCallbacks = new HashMap();
    private HashMap cloudRequests = new HashMap();
    private HashMap requestStartTimes = new HashMap();
    private HashMap alarmTimeouts = new HashMap(); // readerId -> user opal to switch to

    private boolean autoOrgSwitch = false;
    private long lastSyncTime = 0;
    private boolean isSwitchingUser = false;
    private boolean isSyncPending = false;

    private boolean stopRequested = false;
    private final Object lock = new Object();

    // Rebuilds the reader, entry, ACU and lockdown plan mappings from the ACU configs and tokens
    private final Runnable reloadTokensAndAcuConfigs = () -> {
        OpenpathLogging.v("reload tokens and acu configs");
        kpiTracker.incReloadTokensAndConfigs();

        // Everything is built into locals. The fields keep the previous set until a changed
        // mapping is swapped in below.
        SparseArray readerNames = new SparseArray<String>();
        SparseArray readerDescriptions = new SparseArray<String>();
        SparseBooleanArray readerAutoUnlockEnabled = new SparseBooleanArray();
        SparseIntArray readerAutoUnlockRssi = new SparseIntArray();
        SparseBooleanArray readerTouchUnlockEnabled = new SparseBooleanArray();
        SparseIntArray readerTouchUnlockRssi = new SparseIntArray();
        SparseIntArray readerAcuIds = new SparseIntArray();
        SparseArray acuEntryIds = new SparseArray<ArrayList<Integer>>();

        ArrayList entryIds = new ArrayList();
        SparseArray entryNames = new SparseArray<String>();
        SparseArray entryDescriptions = new SparseArray<String>();
        SparseArray entryDefaultStates = new SparseArray<String>();
        SparseArray entryColors = new SparseArray<String>();
        SparseIntArray entryAcuIds = new SparseIntArray();
        SparseArray entryCameras = new SparseArray<ArrayList<Integer>>();
        SparseArray entrySKUs = new SparseArray<String>();
        HashMap cameras = new HashMap();
        HashSet acus = new HashSet();
        SparseIntArray orgIds = new SparseIntArray();
        SparseArray hostnames = new SparseArray<String>();
        SparseArray lockdownPlanZoneIds = new SparseArray<ArrayList<Integer>>();
        SparseArray zoneIds = new SparseArray<ArrayList<Integer>>();
        ArrayList<OpenpathLockdownPlan> orgLockdownPlans = new ArrayList<OpenpathLockdownPlan>();

        StringBuilder acu_string = new StringBuilder();
        StringBuilder entry_string = new StringBuilder();
        StringBuilder reader_string = new StringBuilder();
        StringBuilder orgLockdownPlans_string = new StringBuilder();

        for (int i = 0; i < acuConfig.size(); i++) {
            try {
                JSONObject config = (JSONObject) acuConfig.get(acuConfig.keyAt(i));
                int acuId = config.getInt("acuId");
                JSONObject org = config.getJSONObject("org");

                JSONObject entries = config.getJSONObject("entryId");
                JSONObject ports = config.getJSONObject("reader").getJSONObject("portNumber");
                int orgId = org.getInt("id");
                String orgName = org.getString("name");

                Iterator<String> entryPorts = entries.keys();
                while (entryPorts.hasNext()) {

                    String entryKey = entryPorts.next();
                    int entryId = Integer.parseInt(entryKey);

                    // Only entries covered by the tokens are kept. An ACU enters the ACU mapping
                    // only through such an entry.
                    if (entryMatchesOpal(acuId, entryId)) {
                        OpenpathLogging.d("tokens include entryId " + entryId + " acuId " + acuId);
                    }
                    else {
                        OpenpathLogging.d("tokens do not include entryId " + entryId + " acuId " + acuId);
                        continue;
                    }

                    try {
                        // Cameras are parsed once per matching entry of this ACU and stored by id,
                        // so a repeated id keeps the last object seen.
                        ArrayList cameraList = parseCameras(config);
                        Collections.sort(cameraList, (x, y) -> ((OpenpathCamera) x).id - ((OpenpathCamera) y).id);

                        for(Object object : cameraList)
                        {
                            cameras.put(((OpenpathCamera) object).id, (OpenpathCamera)object);
                        }

                    } catch (Exception be){
                        OpenpathLogging.e("error at getting camera objects", be);
                    }

                    // The set add is true only the first time, so org and hostname are recorded
                    // once per ACU. For acuId 12, orgId 34 the hostname is "acu12.org34." +
                    // accountId + ".openpath.local".
                    if (acus.add(acuId)) {
                        orgIds.put(acuId, orgId);
                        String hostname = "acu" + acuId + ".org" + orgId + "." + accountId + ".openpath.local";
                        hostnames.put(acuId, hostname);

                        acu_string.append("acu mapping acuId ").append(acuId).append(" orgId ").append(orgId).append(" hostName ").append(hostname).append("\n");
                    }

                    JSONObject entry = entries.getJSONObject(entryKey);
                    String entryName = entry.getString("name");
                    String defaultEntryState = entry.getString("defaultEntryState");
                    String color = entry.getString("color");
                    JSONArray readerPortNumbers = entry.getJSONArray("readerPortNumbers");
                    ArrayList entryReaderIds = new ArrayList<Integer>();

                    for (int j = 0; j < readerPortNumbers.length(); j++) {
                        // Each reader port number is used as a string key into the reader
                        // portNumber object, so port 2 reads key "2". A missing port throws, and
                        // the rest of this ACU config is skipped, keeping whatever entries were
                        // already added to the locals.
                        entryReaderIds.add(config.getJSONObject("reader").getJSONObject("portNumber").getJSONObject("" + readerPortNumbers.getLong(j)).getInt("readerId"));
                    }

                    // entryIds stays free of duplicates across ACUs. The per-entry maps below are
                    // overwritten, so the last ACU listing an entry wins.
                    if (!entryIds.contains(entryId)) {
                        entryIds.add(entryId);
                    }

                    ArrayList cameraIds = TitaniumUtil.toIntegerList(config.getJSONObject("entryId").getJSONObject(entryKey).optJSONArray("cameraIds"));
                    entryNames.put(entryId, entryName);
                    entryDescriptions.put(entryId, orgName);
                    entryDefaultStates.put(entryId, defaultEntryState);
                    entryColors.put(entryId, color);
                    entryAcuIds.put(entryId, acuId);
                    entryCameras.put(entryId, cameraIds);

                    StringBuilder readerIds_string = new StringBuilder();

                    for (int j = 0; j < entryReaderIds.size(); j++) {
                        int readerId = (Integer) entryReaderIds.get(j);

                        // A reader id of -1 gets no reader-to-entry or reader-to-ACU mapping.
                        if (readerId != -1) {
                            if (acuEntryIds.indexOfKey(readerId) < 0) {
                                acuEntryIds.put(readerId, new ArrayList<Integer>());
                            }

                            ArrayList readerEntries = (ArrayList) acuEntryIds.get(readerId);
                            if (!readerEntries.contains(entryId)) {
                                readerEntries.add(entryId);
                            }

                            readerAcuIds.put(readerId, acuId);
                            acuEntryIds.put(readerId, readerEntries);

                            if (!readerIds_string.toString().isEmpty()) {
                                readerIds_string.append(",");
                            }
                            readerIds_string.append("").append(readerId);
                        }
                    }

                    String lockSerialNumber = getLockSerialNumber(config, entryKey);
                    if (!lockSerialNumber.isEmpty()) {
                        entrySKUs.put(entryId, lockSerialNumber);
                    }

                    entry_string.append("entry mapping entryName ").append(entryName).append(" entryId ").append(entryKey).append(" readerIds ").append(readerIds_string).append(" acuId ").append(acuId).append(" orgId ").append(orgId).append(" lckSn ").append(lockSerialNumber).append(" entryState ").append(defaultEntryState).append(" cameraIds ").append(TitaniumUtil.join(cameraIds, ",")).append("\n");
                }

                // Every reader port of the ACU is recorded, including readers whose entries were
                // filtered out above.
                Iterator<String> readerPorts = ports.keys();
                while (readerPorts.hasNext())
                {
                    String portKey = readerPorts.next();
                    JSONObject port = config.getJSONObject("reader").getJSONObject("portNumber").getJSONObject(portKey);

                    int readerId = port.getInt("readerId");
                    String name = port.getString("name");

                    boolean autoUnlockEnabled = port.has("autoUnlockEnabled") && port.getBoolean("autoUnlockEnabled");
                    // The RSSI is -1 when the port has no autoUnlockEnabled key. Touch RSSI is -1
                    // unless touch unlock is on.
                    int autoUnlockRssi = port.has("autoUnlockEnabled") ? port.getInt("autoUnlockRssi") : -1;

                    boolean touchUnlockEnabled = port.has("capTouchEnabled") && port.getBoolean("capTouchEnabled");
                    int touchUnlockRssi = touchUnlockEnabled ? port.getInt("capTouchRssi") : -1;

                    readerNames.put(readerId, name);
                    readerDescriptions.put(readerId, orgName);
                    readerAutoUnlockEnabled.put(readerId, autoUnlockEnabled);
                    readerAutoUnlockRssi.put(readerId, autoUnlockRssi);
                    readerTouchUnlockEnabled.put(readerId, touchUnlockEnabled);
                    readerTouchUnlockRssi.put(readerId, touchUnlockRssi);
                    reader_string.append("readerName ").append(name).append(" readerId ").append(readerId).append(" autoUnlockEnabled ").append(autoUnlockEnabled).append(" autoUnlockRssi ").append(autoUnlockRssi).append(" touchUnlockEnabled ").append(touchUnlockEnabled).append(" touchUnlockRssi ").append(touchUnlockRssi).append("\n");
                }

            } catch (JSONException e) {
                OpenpathLogging.e("error reloading entries and readers", e);
            }
        }

        // Camera sets are compared element by element in each map's value iteration order, using
        // the camera objects' equals.
        boolean allCamerasSame = Arrays.deepEquals(cameras.values().toArray(), this.cameras.values().toArray());

        // Auto and touch unlock settings are pushed to the BLE store on every reload from the new
        // locals, whether or not anything changed.
        for (int i = 0; i < readerNames.size(); i++) {
            int readerId = readerNames.keyAt(i);

            bleManager.setAutoUnlock(readerId, readerAutoUnlockEnabled.get(readerId), readerAutoUnlockRssi.get(readerId));

            bleManager.setTouchUnlockRssi(readerId, readerTouchUnlockRssi.get(readerId));
        }

        // Get all lockdown plan OPALs that a token allows actions on
        HashMap planMap = new HashMap<String, HashMap<String, Boolean>>();

        for (int i = 0; i < commandPermissions.size(); i++)
        {
            try {
                JSONArray commands = ((JSONObject) commandPermissions.get(commandPermissions.keyAt(i))).getJSONObject("token").getJSONArray("command");
                for (int j = 0; j < commands.length(); j++)
                {
                    JSONObject command_obj = commands.getJSONObject(j);

                    if (command_obj.has("lockdownPlanOpal"))
                    {
                        String lockdownPlanOpal = command_obj.getString("lockdownPlanOpal");
                        if (!planMap.containsKey(lockdownPlanOpal))
                        {
                            HashMap action = new HashMap<String, Boolean>();

                            action.put("trigger", false);
                            action.put("revert", false);

                            planMap.put(lockdownPlanOpal, action);
                        }

                        if (command_obj.get("access").equals("allow"))
                        {
                            if (command_obj.get("action").equals("lockdown"))
                            {
                                ((HashMap<String, Boolean>)(planMap.get(lockdownPlanOpal))).put("trigger", true);
                            }

                            else if (command_obj.get("action").equals("revertLockdown"))
                            {
                                ((HashMap<String, Boolean>)(planMap.get(lockdownPlanOpal))).put("revert", true);
                            }

                        }
                    }
                }
            } catch (JSONException je)
            {
                OpenpathLogging.e("error reloading lockdown plan permissions", je);
                // A malformed token ends the scan, so permissions in later tokens are not read for
                // this reload.
                break;
            }
        }

        for (int i = 0; i < acuConfig.size(); i++) {
            try {

                JSONObject config = (JSONObject) acuConfig.get(acuConfig.keyAt(i));
                int acuId = config.getInt("acuId");

                // ACUs without lockdown plans contribute no zones either. A config with plans but
                // no zones array throws and is skipped whole.
                if (!config.has("lockdownPlans")) {
                    continue;
                }

                // Map every zone to the ACUs that have it
                JSONArray zones = config.getJSONArray("zones");

                for (int k = 0; k < zones.length(); k++)
                {
                    if (lockdownPlanZoneIds.get(zones.getJSONObject(k).getInt("id")) == null)
                    {
                        lockdownPlanZoneIds.put(zones.getJSONObject(k).getInt("id"), new ArrayList<Integer>());
                    }

                    if (!((ArrayList<Integer>)lockdownPlanZoneIds.get(zones.getJSONObject(k).getInt("id"))).contains(acuId)) {
                        ((ArrayList<Integer>)lockdownPlanZoneIds.get(zones.getJSONObject(k).getInt("id"))).add(acuId);
                    }
                }

                JSONArray zoneStates = null;
                JSONObject zoneObj = null;
                OpenpathLockdownPlan lockdownPlanObj = null;

                JSONArray lockdownPlans = config.getJSONArray("lockdownPlans");

                for (int j = 0; j < lockdownPlans.length(); j++) {

                    JSONObject planJson = lockdownPlans.getJSONObject(j);

                    String opal = planJson.getString("opal");

                    boolean foundOpal = false;
                    // The same plan listed by several ACUs becomes one plan object built from the
                    // first ACU. Its zone ids are still appended from every ACU that lists it.
                    for (OpenpathLockdownPlan lp : orgLockdownPlans) {
                        if (lp.opal.equals(opal))
                        {
                            foundOpal = true;
                        }
                    }

                    if (!planMap.containsKey(opal))
                    {
                        continue;
                    }

                    boolean trigger = (boolean) ((HashMap<String, Boolean>)planMap.get(opal)).get("trigger");
                    boolean revert = (boolean) ((HashMap<String, Boolean>)planMap.get(opal)).get("revert");

                    // Plans the tokens neither let the user trigger nor revert are left out.
                    if (trigger || revert)
                    {
                        int planId = planJson.getInt("id");
                        String name = planJson.getString("name");

                        int ordinal = planJson.getInt("ordinal");

                        boolean active = planJson.getBoolean("isActive");

                        Date activeUntil = null;
                        Date stateChangedAt = null;

                        String activeUntilStr = planJson.has("activeUntil") ? planJson.getString("activeUntil") : null;
                        if (activeUntilStr != null) {
                            activeUntil = parseUtcDate(activeUntilStr);
                        }

                        String stateChangedAtStr = planJson.has("stateChangedAt") ? planJson.getString("stateChangedAt") : null;
                        if (stateChangedAtStr != null) {
                            stateChangedAt = parseUtcDate(stateChangedAtStr);
                        }

                        int index = zoneIds.indexOfKey(planId);

                        if (index < 0) {
                            zoneIds.put(planId, new ArrayList<Integer>());
                        }

                        zoneStates = planJson.getJSONArray("zoneStates");

                        for (int k = 0; k < zoneStates.length(); k++) {
                            zoneObj = zoneStates.getJSONObject(k);
                            ((ArrayList<Integer>) zoneIds.get(planId)).add(zoneObj.getInt("zoneId"));
                        }

                        if (!foundOpal) {

                            lockdownPlanObj = new OpenpathLockdownPlan(planId, name, opal, ordinal, active, activeUntil, stateChangedAt, trigger, revert);

                            orgLockdownPlans.add(lockdownPlanObj);

                            String orgLockdownPlans_message = "lockdownPlanName " + name + " lockdownPlanId " + planId + " lockdownPlanOpal " + opal + " ordinal " + ordinal + " isActive " + active + " canTrigger " + trigger + " canRevert " + revert;
                            orgLockdownPlans_string.append(orgLockdownPlans_message).append("\n");
                        }
                    }
                }
            } catch (JSONException | ParseException e) {
                OpenpathLogging.e("error reloading lockdown plans", e);
            }

        }

        // only reset these variables if any pairs have changed
        if (!acuMapping.equals(acu_string.toString()))
        {
            OpenpathLogging.v("acus have changed");
            OpenpathLogging.v(acu_string.toString());

            // ACU order comes from the hash set, so it is not the config order.
            this.acus = new ArrayList(acus);
            this.acuOrgIds = orgIds;
            this.acuHostnames = hostnames;

            // Skipped on the first load, so the ACUs are only refreshed when they change later.
            if (initialLoadDone) {
                refreshAcus();
            }
        }

        // Stored even when unchanged, so the next reload compares against the latest text.
        acuMapping = acu_string.toString();

        // The entry text includes name, readers, ACU, org, lock serial, state and cameras, but not
        // the org name, so a rename of the org alone does not replace these maps.
        if (!entryMapping.equals(entry_string.toString()) || !readerMapping.equals(reader_string.toString()) || !allCamerasSame) {
            sendDebugMessage("updated items");

            OpenpathLogging.v("entries/readers/cameras have changed");
            OpenpathLogging.v(entry_string.toString());
            OpenpathLogging.v(reader_string.toString());

            this.readerNames = readerNames;
            this.readerDescriptions = readerDescriptions;
            this.readerAutoUnlockEnabled = readerAutoUnlockEnabled;
            this.readerAutoUnlockRssi = readerAutoUnlockRssi;
            this.readerTouchUnlockEnabled = readerTouchUnlockEnabled;
            this.readerTouchUnlockRssi = readerTouchUnlockRssi;
            this.readerAcuIds = readerAcuIds;
            this.acuEntryIds = acuEntryIds;

            this.entryIds = entryIds;
            this.entryNames = entryNames;
            this.entryDescriptions = entryDescriptions;
            this.entryDefaultStates = entryDefaultStates;
            this.entryColors = entryColors;
            this.entryAcuIds = entryAcuIds;
            this.entrySKUs = entrySKUs;
            this.entryCameras = entryCameras;
            this.cameras = cameras;

            // Cleared before reloadItems so it does not run on org items from the previous
            // mapping.
            this.orgItems = null;

            reloadItems();
            saveReaderIds();
            loadReaderIds();
        }

        entryMapping = entry_string.toString();
        readerMapping = reader_string.toString();

        // Change detection here compares only the plan log lines (name, id, opal, ordinal, active
        // flag and permissions). A change that only moves zones or ACUs leaves the zone maps at
        // their previous values until some logged plan field also changes.
        if (!lockdownPlanMapping.equals(orgLockdownPlans_string.toString()))
        {
            OpenpathLogging.v("lockdown plans have changed");
            OpenpathLogging.v(orgLockdownPlans_string.toString());

            this.orgLockdownPlans = lockdownPlanZoneIds;
            this.lockdownPlanZones = zoneIds;
            this.lockdownPlans = orgLockdownPlans;

            sendLockdownPlans();
        }

        lockdownPlanMapping = orgLockdownPlans_string.toString();

        // Runs on every reload, whether or not any mapping changed.
        reloadUser();

        // Set only after the first full pass, which is what keeps refreshAcus from running during
        // it.
        if (!initialLoadDone) {
            initialLoadDone = true;
        }
    };

        private Runnable internetCheckTask = () ->
        {
            if(isNetworkConnected())
            {
                OpenpathLogging.v("internet connected");

                refreshMqttCredentialsIfNeeded();
                connectIfNeeded();
            }
            else
            {
                OpenpathLogging.v("internet disconnected");

            }

            // The status is updated whether or not the network is up.
            updateInternetStatus();

        };

        private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                    broadcastBluetoothStatus();
                }
            }
        };


        private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastLocationStatus();
            }
        };



        private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Only connectivity changes schedule the wifi check. Other actions delivered here
                // are ignored.
                if("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()))
                {
                    scheduleWifiCheck();
                }

            }
        };

        private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyMicrophoneStatus();
            }
        };

        private final BroadcastReceiver batteryReceiver2 =  new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if ("android.intent.action.BATTERY_LOW".equals(action)) {

                    OpenpathLogging.d("got battery low event");

                } else if ("android.intent.action.BATTERY_OKAY".equals(action)) {

                    OpenpathLogging.d("got battery okay event");

                }

            }
        };

        private GeofenceManager.GeofenceCallback cardListener = new GeofenceManager.GeofenceCallback() {

            @Override
            void enterRegion() {

                OpenpathLogging.d("geofence enter");
                sendDebugMessage("entered geofence");

                isGeofenced = true;

                // Motion detection runs only inside the geofence.
                cardReader.startDetecting();

                checkScanning();

                refreshMqttCredentialsIfNeeded();
                connectIfNeeded();

                if (!foreground) {
                    dispatchFeatureState(LocationService.LocationUpdateMode.BACKGROUND_IN_GEOFENCE);
                }

            }

            @Override
            void exitRegion() {

                OpenpathLogging.d("geofence exit");
                sendDebugMessage("exited geofence");

                isGeofenced = false;

                cardReader.stopDetecting();

                // Leaving the geofence drops the cloud connection. Entering reconnects if needed.
                mqttClient.disconnect();

                checkScanning();

                if (!foreground) {

                    dispatchFeatureState(LocationService.LocationUpdateMode.BACKGROUND);

                }

            }
        };

        private MqttConnection.ConnectionListener connectionListener = new MqttConnection.ConnectionListener() {

            @Override
            void onConnectionStateChanged(MqttConnection.ConnectionState state) {
                if (state.equals(MqttConnection.ConnectionState.Connected))
                {
                    OpenpathLogging.d("connected to mqtt");

                    subscribeMqttTopics();

                    // Cloud calls still marked active are resent after every connect, including
                    // ones made while disconnected.
                    for (Object requestId : cloudRequests.keySet())
                    {
                        CloudRequest api = (CloudRequest) cloudRequests.get(requestId);
                        if (api.active) {
                            sendCloudApi(api);
                        }
                    }
                }
                else if (state.equals(MqttConnection.ConnectionState.ConnectionLost))
                {
                    OpenpathLogging.d("disconnected from mqtt");
                }
            }

            @Override
            void onMessageArrived(String topic, String message) {

                OpenpathLogging.v("mqtt received message on topic: " + topic);

                // The topics come from userOpal with ':' replaced by '/', so "x:y" gives
                // "x/y/notify" and "x/y/mobileCommand". userOpal has to be set before messages
                // arrive.
                String notificationsTopic = userOpal.replace(":", "/") + "/notify";
                String commandsTopic = userOpal.replace(':', '/') + "/mobileCommand";

                try {
                    JSONObject json = new JSONObject( message );

                    if (topic.equals(notificationsTopic))
                    {
                        if (json.get("command").equals("notification") || json.get("command").equals("unlock_notification"))
                        {
                            OpenpathLogging.v("mqtt received unlock notification " + json.toString());

                            kpiTracker.recordUnlockNotificationReceived(message.length());

                            // The request id arrives as a string and is cut to its low 32 bits so
                            // it matches the int keys of cloudRequests; "4294967297" becomes 1.
                            int requestId = (int) Long.parseLong(json.getJSONObject("data").getString("requestId"));

                            int responseStatus = json.getJSONObject("data").getInt("responseStatus");

                            // Unknown ids, including requests already removed by their timeout,
                            // are ignored. Removing the timeout first means each request is
                            // answered once.
                            if (cloudRequests.containsKey(requestId))
                            {

                                ApiRequest req = (ApiRequest) cloudRequests.get(requestId);
                                mainHandler.removeCallbacks(req.timeoutTask);
                                cloudRequests.remove(requestId);

                                JSONObject data = json.getJSONObject("data");

                                String responseMessage = data.getString("responseMessage");

                                handleApiResponse(req, "cloud", responseStatus, responseMessage);
                            }
                        }
                    }

                    else if (topic.equals(commandsTopic))
                    {
                        OpenpathLogging.v("received command: " + json.get("command"));

                        if(json.get("command").equals("sync_mobile"))
                        {
                            // A remote sync request schedules a regular settings refresh rather
                            // than running it inline.
                            postDelayedTask(UserSettingsRefreshType.REGULAR);
                        }
                    }
                }
                catch (JSONException e)
                {
                    OpenpathLogging.e("json exception", e);
                }
            }

            @Override
            void onConnectionError(Throwable cause) {
                cause.getMessage().toLowerCase().contains("incorrect upgrade");
            }
        };

        private BinderHolder bleListener = new BinderHolder()
        {
            @Override
            public Handler getHandler()
            {
                return mainHandler;
            }

            @Override
            public void onTlsConnected(BleCallback conn)
            {
                sendDebugMessage("TLS connected for reader " + conn.getAcuId());
                OpenpathLogging.d("tls session formed with reader " + conn.getAcuId());

                int acuId = conn.getAcuId();

                // Reset error flags when connection is successful
                if (acuId == bleConnectErrorAcuId) {
                    bleConnectErrorReported = false;
                    bleConnectErrorAcuId = -1;
                }

                sendTokenToReader(conn);

                geofenceManager.addGeofence(conn.getAcuId());
            }

            @Override
            public void onReaderDiscovered(BleCallback conn)
            {

                sendDebugMessage("discovered reader " + conn.getAcuId());

                // Reset error flag when scan is successful
                bleScanErrorReported = false;

                int acuId = conn.getAcuId();

                // Notifications are only offered in the background, and only when more than 5000
                // ms have passed since the last movement. With no movement yet recorded this
                // always holds.
                if (!foreground)
                {
                    if (System.currentTimeMillis() - lastMovementTime > 5000)
                    {
                        ArrayList<Integer> entries = ((ArrayList<Integer>)acuEntryIds.get(acuId));
                        if (entries != null)
                        {
                            // More than one entry shows a reader notification. Exactly one shows
                            // that entry's notification. Each needs its auto unlock callback flag
                            // set to true.
                            if (entries.size() > 1) {
                                if (readerAutoUnlockCallbacks.indexOfKey(acuId) >= 0) {
                                    if ((Boolean) readerAutoUnlockCallbacks.get(acuId))
                                    {
                                        showItemNotification("reader", acuId);

                                    }
                                }
                            }
                            else
                            {
                                if (entries.size() > 0)
                                {
                                    int entryId = ((Integer) ((ArrayList<Integer>)acuEntryIds.get(acuId)).get(0)).intValue();

                                    if (entryAutoUnlockCallbacks.indexOfKey(entryId) >= 0) {
                                        if ((Boolean) entryAutoUnlockCallbacks.get(entryId))
                                        {
                                            showItemNotification("entry", entryId);

                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                updateItemsInRange(acuId);
            }

            @Override
            public void onReaderLost(BleCallback conn)
            {
                sendDebugMessage("lost reader " + conn.getAcuId());
                updateItemsInRange(conn.getAcuId());
            }

            @Override
            public void onApiResponse(BleCallback conn, int requestId, String resp)
            {

                BleRequest req = (BleRequest) bleRequests.get(requestId);

                if (req != null)
                {
                    OpenpathLogging.v("ble api call finished " + requestId);

                    bleRequests.remove(requestId);
                    mainHandler.removeCallbacks(req.timeoutTask);

                    // A token add is never passed to handleApiResponse. The issue time is stored
                    // on 201, or on 400 whose body code is 458.
                    if (req.path.equals("/tokens/addOne")) {

                        String respMessage = "";

                        // The body is the part after the blank line, only when there is exactly
                        // one blank line; otherwise it stays "". A null response gives a null body
                        // and status -1.
                        if (resp == null)
                        {
                            respMessage = null;
                        }
                        else if (resp.split("\r\n\r\n").length == 2)
                        {
                            respMessage = resp.split("\r\n\r\n")[1];
                        }

                        int statusCode = -1;

                        if (resp != null)
                        {
                            // The status is the second space-separated word of the status line, so
                            // "HTTP/1.1 201 Created" gives 201.
                            statusCode = Integer.parseInt(resp.split(" ")[1]);
                        }

                        if ((statusCode == 201) || ((statusCode == 400) && (getIntCode(respMessage) == 458)))
                        {
                            storeTokenIssueTime(conn, req.orgId);

                        }

                    } else {

                        String respMessage = "";

                        if (resp == null)
                        {
                            respMessage = null;
                        }
                        else if (resp.split("\r\n\r\n").length == 2)
                        {
                            respMessage = resp.split("\r\n\r\n")[1];
                        }

                        int statusCode = -1;

                        if (resp != null)
                        {
                            statusCode = Integer.parseInt(resp.split(" ")[1]);
                        }


                        handleApiResponse(req, "ble", statusCode, respMessage);
                    }

                }

                // Runs after every response, including ids that already timed out, so token
                // sending continues on this connection.
                sendTokenToReader(conn);

            }

            @Override
            public void onTouch(BleCallback conn, int touchEvent)
            {
                // Unlocks only when a command is pending for this reader and it has entries.
                if (hasPendingCommand(conn.getAcuId())) {

                    sendDebugMessage("reader " + conn.getAcuId() + " touched " + touchEvent);

                    ArrayList<Integer> entryIds = ((ArrayList<Integer>)acuEntryIds.get(conn.getAcuId()));


                    if (entryIds.size() > 0)
                    {
                        batchUnlockReader(conn.getAcuId(), touchEvent, EventTriggerType.TOUCH.type(), 8000);
                    }
                }
            }

            @Override
            void onScanError()
            {
                OpenpathLogging.d("handle ble scan error " + bleScanErrorReported + " " + (eventCallback != null));

                // Only report once
                if (!bleScanErrorReported && eventCallback != null) {
                    bleScanErrorReported = true;

                    eventCallback.onBluetoothError(new OpenpathResponse(ErrorCode.BLE_SCAN_ERROR.toError(getApplicationContext(), null)));

                    showFixBleNotification();
                }
            }

            @Override
            void onReaderInRange(BleCallback conn)
            {
                // The org switch is considered only in the background, with no active BLE
                // connection, more than 120000 ms (2 minutes) after the last sync, and only for an
                // ACU listed in alarmTimeouts.
                if (autoOrgSwitch && !foreground && !bleManager.hasActiveConnection()) {

                    if (System.currentTimeMillis() - lastSyncTime > 120000 && alarmTimeouts.containsKey(conn.getAcuId()))
                    {

                            if (eventCallback != null) {

                                String orgId = (String)alarmTimeouts.get(conn.getAcuId());

                                // The callback is told before the switch starts.
                                eventCallback.onSwitchUserResponse(new OpenpathSwitchUserResponse(orgId));

                                switchUser(orgId);

                            }

                    }
                }
            }

            @Override
            void onConnectError(BleCallback conn)
            {
                OpenpathLogging.d("handle ble connect error " + bleConnectErrorReported);

                // Only the first connect error is shown, until the failing ACU later connects over
                // TLS.
                if (!bleConnectErrorReported) {
                    bleConnectErrorAcuId = conn.getAcuId();
                    bleConnectErrorReported = true;

                    showFixBleNotification();
                }
            }

            @Override
            public void onAutoUnlock(BleCallback conn, int touchEvent)
            {
                // Same rule as touch: a pending command and at least one entry are needed before
                // unlocking.
                if (hasPendingCommand(conn.getAcuId())) {

                    sendDebugMessage("reader " + conn.getAcuId() + " auto unlock " + touchEvent);

                    ArrayList<Integer> entryIds = ((ArrayList<Integer>)acuEntryIds.get(conn.getAcuId()));

                    if (entryIds.size() > 0)
                    {
                        batchUnlockReader(conn.getAcuId(), touchEvent, EventTriggerType.AUTO.type(), 8000);
                    }
                }
            }
        };




    private BleDeviceStore.HttpConfig bleCallback = new BleDeviceStore.HttpConfig()
    {


        @Override
        public String getUserAgent()
        {
            try {
                String defaultExistingUserAgentString = System.getProperty("http.agent");
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName + " (" + pInfo.versionCode + ")";
                // For version name 1.2.3 and code 45 this gives "Titanium/1.2.3 (45) " followed by
                // the system http.agent.
                return "Titanium/" + version + " " + defaultExistingUserAgentString;
            } catch (PackageManager.NameNotFoundException|NullPointerException ne)
            {
                OpenpathLogging.e("error getting user agent", ne);

                return "";
            }
        }

        @Override
        public SSLContext createSslContext()
        {
            OpenpathLogging.v("creating new ssl context");

            SSLContext sc = null;

            // Returns null when there are no user credentials or any step fails, so callers have
            // to handle a null context.
            if (hasCredentials(CredentialStore.CredentialType.USER)) {
                try {
                    // The store from getTrustKeyStore feeds the trust managers and the one from
                    // getClientKeyStore feeds the key managers; the local names are the other way
                    // round.
                    KeyStore credentialKeyStore = credentialStore.getTrustKeyStore(accountId, userOpal);
                    KeyStore trustKeyStore = credentialStore.getClientKeyStore(userOpal);


                    OpenpathLogging.d(TrustManagerFactory
                    .getDefaultAlgorithm());

                    // Create a TrustManager that trusts the CAs in our KeyStore
                    String tmfAlgorithm = TrustManagerFactory
                            .getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory
                            .getInstance(tmfAlgorithm);
                    tmf.init(credentialKeyStore);

                    // Create a KeyManager that uses our client cert when connecting
                    String kmfAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
                    KeyManagerFactory kmf = KeyManagerFactory
                            .getInstance(kmfAlgorithm);
                    kmf.init(trustKeyStore, null);
                    // The protocol is pinned to TLS 1.2 instead of the platform default.
                    sc = SSLContext.getInstance("TLSv1.2");
                    sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(),
                            new SecureRandom());
                } catch (NoSuchAlgorithmException|NoSuchProviderException|IOException|CertificateException|KeyStoreException|KeyManagementException|NoSuchPaddingException|InvalidAlgorithmParameterException|InvalidKeyException|UnrecoverableEntryException e)
                {
                    OpenpathLogging.e("error creating ssl context", e);

                }
            }

            return sc;
        }

        @Override
        public int getApiVersion()
        {
            return apiVersion;
        }

        @Override
        public boolean hasPendingRequest(int readerId)
        {
            // Readers without an entry mapping always report no pending request, even if one is
            // queued for them.
            if (acuEntryIds.indexOfKey(readerId) >= 0)
            {
                for (Object requestId : bleRequests.keySet())
                {
                    BleRequest req = (BleRequest)bleRequests.get(requestId);
                    if (req.readerId == readerId)
                    {
                        return true;
                    }
                }

                return false;

            }

            return false;
        }

        @Override
        public boolean hasPendingCommand(int readerId)
        {
            return OpenpathForegroundService.this.hasPendingCommand(readerId);
        }

        @Override
        public String getHostname(int readerId)
        {
            String hostname = "";

            try {
                // An unmapped reader resolves to ACU 0 in the SparseIntArray. A missing hostname
                // is logged with all known ones and null is returned; "" is returned only after an
                // exception.
                hostname = (String) acuHostnames.get(readerAcuIds.get(readerId));

                if (hostname == null)
                {
                    OpenpathLogging.e("error hostname is null for reader " + readerId);

                    String hostnames = (String) acuHostnames.get(acuHostnames.keyAt(0));

                    for (int i = 1; i < acuHostnames.size(); i++)
                    {
                        hostnames = hostnames + "," + (String) acuHostnames.get(acuHostnames.keyAt(i));
                    }

                    OpenpathLogging.e("hostnames " + hostnames);
                }
            } catch (Exception e)
            {
                OpenpathLogging.e("got exception at getting hostname for reader", e);
            }

            return hostname;
        }

    };

    private MotionDetector.MotionListener motionListener = new MotionDetector.MotionListener() {
        @Override
        public void onMovementDetected() {
            sendDebugMessage("movement detected");
            // Recorded before checkScanning so the scan decision and the 5000 ms notification rule
            // see this movement.
            lastMovementTime = System.currentTimeMillis();
            checkScanning();

            if (!foreground) {
                dispatchFeatureState(LocationService.LocationUpdateMode.BACKGROUND);
            }
        }

        @Override
        public void onMovementStopped() {
            sendDebugMessage("movement stopped");
            checkScanning();

            if (!foreground) {
                dispatchFeatureState(LocationService.LocationUpdateMode.BACKGROUND_NO_MOTION);
            }
        }
    };

    private Runnable mqttCredentialsTimeoutTask = () -> {
        OpenpathLogging.v("mqtt credentials refresh timed out, retrying");
        // Clears the flag first so the retry is not blocked by the refresh that timed out.
        awsRefreshing = false;

        if (isLongPolling) {
            renewMqttCredentials();
        } else {
            refreshMqttCredentialsIfNeeded();
        }
    };


    enum ReaderState {
        BLE_SET_PROPERLY,
        READER_IS_NOT_CONNECTED,
        READER_SOURCE_PORT_IS_NOT_SET,
        READER_IS_NOT_TLS_CONNECTED,
        READER_IS_CALLING_API,
        UNKNOWN;

        /**
         * Checks run in order and the first unmet step is returned. A null connection counts as
         * not connected. UNKNOWN is never returned here.
         */
        public static ReaderState state(BleCallback conn) {
            if (conn != null && conn.isConnected()) {
                if (!conn.hasSourcePort()) {
                    return ReaderState.READER_SOURCE_PORT_IS_NOT_SET;
                } else if (!conn.isTlsConnected()) {
                    return ReaderState.READER_IS_NOT_TLS_CONNECTED;
                } else if (conn.isCallingApi()) {
                    return ReaderState.READER_IS_CALLING_API;
                }

                return ReaderState.BLE_SET_PROPERLY;
            }

            return ReaderState.READER_IS_NOT_CONNECTED;
        }

        @Override
        public String toString() {
            // Names print in lower case, e.g. "ble_set_properly".
            return this.name().toLowerCase();
        }
    }

    private Runnable cleanupTask = () -> {
        // Cleared before the check so the check can schedule another one.
        scanCheckScheduled = false;

        checkScanning();
    };

private class BleTimeoutTask implements Runnable {
    int requestId;

    BleTimeoutTask(int requestId)
    {
        this.requestId = requestId;
    }
        @Override
        public void run() {
            BleRequest req = (BleRequest)bleRequests.get(requestId);
            if (req!= null) {
                OpenpathLogging.v("ble api " + req.requestId + " " + req.path + " timed out");
                // Removed before answering, so a late reader reply finds no request and is
                // ignored. The caller gets status -1 with a null body.
                bleRequests.remove(requestId);

                BleCallback conn = bleManager.getDevice(req.readerId);
                if (conn != null)
                {
                    conn.cancelRequest(requestId);
                }

                handleApiResponse(req, "ble", -1, null);
            }

        }
    }

    private class CloudTimeoutTask implements Runnable {
        int requestId;

    CloudTimeoutTask(int requestId)
    {
        this.requestId = requestId;
    }
        @Override
        public void run() {

            CloudRequest req = (CloudRequest) cloudRequests.get(requestId);


            if (req!= null) {
                OpenpathLogging.v("cloud api " + req.requestId + " " + req.apiName + " timed out for entry");

                // Removing the entry makes a later cloud notification for this id be ignored. The
                // caller gets status -1 with a null body.
                cloudRequests.remove(requestId);
                handleApiResponse(req, "cloud", -1, null);

            }
        }
    }

}
