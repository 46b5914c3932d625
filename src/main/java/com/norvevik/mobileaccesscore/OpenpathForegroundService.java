package com.norvevik.mobileaccesscore;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.auth0.android.jwt.DecodeException;
import com.auth0.android.jwt.JWT;
import com.norvevik.mobileaccesscore.helium.CredentialAction;
import com.norvevik.mobileaccesscore.helium.MobileNfcCredential;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.security.cert.X509Certificate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.OperatorCreationException;

/**
 * Foreground service that keeps the SDK's shared state: worker threads, reader and entry tables,
 * and maps of pending API calls keyed by request id.
 */
public class OpenpathForegroundService extends Service {
    private static OpenpathForegroundService instance;
    static String preferencesName;
    private static String foregroundChannelId;
    private static int foregroundNotificationId;
    private static String notificationChannelId;
    private static double storedValue;
    private ITitaniumNetworkService networkService;
    ITitaniumTelmetiaService telmetiaService;
    String userId;
    String orgId;
    int disconnectRssi = -95;
    byte[] keyBytes;
    private Runnable pendingTask;
    Vibrator vibrator;
    private OpenpathMobileAccessCore.OpenpathEventHandler eventHandler;
    private OpenpathMobileAccessCore.OpenpathSdkEventHandler sdkEventHandler;
    private OpenpathLogging logging;
    private TitaniumSecurity credentialStore;
    private int mqttCredentialsRetryCount = 0;
    private boolean started = false;
    private final LocalBinder binder = new LocalBinder();
    String deviceId;
    boolean enabled;
    private SparseArray readers = new SparseArray();
    SparseIntArray readerRssi = new SparseIntArray();
    // Reader data structure
    private SparseArray readerNames = new SparseArray<String>();
    SparseBooleanArray readerBusy;
    private SparseArray entries = new SparseArray();
    SparseIntArray entryStates = new SparseIntArray();
    private SparseArray sites = new SparseArray();
    private SparseArray zones = new SparseArray();
    SparseArray unlockRequests = new SparseArray();
    SparseArray unlockResults = new SparseArray();
    private String accessToken;
    private String environment;
    // User data
    private OpenpathUserSettings userSettings = null;
    private ArrayList credentials;
    private boolean telmetiaEnabled;
    private long lastSyncTime = 0;
    boolean foreground = false;
    private boolean autoUnlockEnabled;
    private final Object lock = new Object();
    String env;
    private int mobileId;
    Handler mainHandler;
    Handler backgroundHandler;
    private MqttConnection mqttClient;
    private BleDeviceStore bleManager;
    private GeofenceManager geofenceManager;
    private KpiTracker kpiTracker;
    int connectRssi = -80;
    String userOpal = null;
    boolean provisioning = false;
    private SparseArray readerDescriptions = new SparseArray<String>();
    SparseIntArray readerAcuIds = new SparseIntArray(); //readerId -> acuId
    SparseArray readerEntryIds = new SparseArray<ArrayList<Integer>>(); //readerId -> entryIds
    SparseBooleanArray readerAutoUnlockEnabled = new SparseBooleanArray(); // readerId -> autoUnlockEnabled
    SparseIntArray readerAutoUnlockRssi = new SparseIntArray(); // readerId -> Rssi
    SparseBooleanArray readerTouchUnlockEnabled = new SparseBooleanArray();
    SparseIntArray readerTouchUnlockRssi = new SparseIntArray();
    SparseArray readerNotificationsEnabled = new SparseArray<Boolean>();
    // Entry data structure
    private ArrayList entryIds = new ArrayList<Integer>();
    private SparseArray entryNames = new SparseArray<String>(); // Mapping of entry IDs to names
    private SparseArray entryDescriptions = new SparseArray<String>(); // Mapping of entry IDs to descriptions
    SparseIntArray entryAcuIds = new SparseIntArray(); // Mapping of entry IDs to ACU IDs
    private SparseArray entryDefaultStates = new SparseArray<String>(); // Mapping of entry IDs to default states
    private SparseArray entryColors = new SparseArray<String>(); // Mapping of entry IDs to colors
    SparseArray entryNotificationsEnabled = new SparseArray<Boolean>();
    SparseArray entrySKUs = new SparseArray<String>(); // Mapping of entry IDs to lock serial numbers
    private SparseArray entryCameras = new SparseArray<ArrayList<Integer>>(); // mapping of entry IDs to camera IDs
    // ACU data structure
    private ArrayList acus = new ArrayList<Integer>(); // list of acuIds
    private SparseIntArray acuOrgIds = new SparseIntArray(); //acuId -> orgId
    SparseArray acuHostnames = new SparseArray<String>(); //acuId -> hostname
    private SparseArray zoneAcuIds = new SparseArray<ArrayList<Integer>>(); // map of zoneId to acuIds
    private SparseArray lockdownPlanZones = new SparseArray<ArrayList<Integer>>(); // map of planId to zoneIds
    private JSONObject orgItems = null;
    // Mappings as logged on the last reload, used to detect changes
    private String acuMapping = "";
    private String entryMapping = "";
    private String readerMapping = "";
    private String lockdownPlanMapping = "";
    private ArrayList<OpenpathItem> items = new ArrayList();
    private HashMap cameras = new HashMap();
    private ArrayList<OpenpathOrderingItem> itemOrdering = new ArrayList();
    private ArrayList<OpenpathLockdownPlan> lockdownPlans = new ArrayList();
    private boolean initialLoadDone = false;
    long lastMovementTime = 0;
    boolean isGeofenced = true;
    private boolean scanCheckScheduled = false;
    private boolean bleScanErrorReported = false;
    private boolean bleConnectErrorReported = false;
    private int bleConnectErrorAcuId = -1;
    HashMap bleRequests = new HashMap();
    private HashMap cloudRequests = new HashMap();
    private HashMap readerUserOpals = new HashMap(); // readerId -> user opal to switch to
    private boolean autoOrgSwitch = false;
    static String prefsName;
    private int credentialId;
    private HandlerThread handlerThread;

    private JSONObject entryStatePermissions;
    private SparseArray acuConfigs;
    private long lastRefreshTime;
    boolean refreshing;
    private boolean foregroundStarted;
    // the readers that the user may open (saved per user for the switch on reader discovery)
    private BleDeviceStore.ReaderFilter readerFilter = this::hasAccessToReader;
    private boolean inProgress;
    private boolean bluetoothStateReceiverRegistered;
    private boolean locationModeReceiverRegistered;
    private MovementDetector motionDetector;
    private LocationUpdateService locationService;
    private GeolocationService geolocationService;
    private UdpTransport udpClient;

    private ForegroundBundleFactory responseParser;
    // audio focus
    private AudioFocusService audioFocusService;
    private SparseArray accessTokens;
    private boolean connectivityReceiverRegistered;
    // Wifi state as last checked by updateWifiStatus: connected, and the SSID.
    private boolean wifiConnected;
    private String wifiSsid;
    private boolean microphoneReceiverRegistered;
    private boolean batteryReceiverRegistered;
    String userAgent;
    private String deviceToken;
    private HashMap batchRequests = new HashMap();
    private long awsValidityMillis;
    private boolean awsCredentialsRefreshing;
    private SystemStatusProvider permissionChecker;
    private NotificationController notificationService;
    private boolean isPolling;
    private LinkedList pendingQueue;
    private HandlerThread networkThread;
    Handler handler;
    private HandlerThread ioThread;
    private static double scaleFactor;
    private String apiBaseUrl;

    Debouncer cloudRetryTimer;
    private Intent lastIntent;
    Debouncer bleApi;
    Debouncer ioCallback;
    private String lastReaderMapping;
    private SparseArray pendingNotificationTasks = new SparseArray();
    private boolean bleActive;

    private boolean alwaysScan;

    // authentication token, used to access cloud resources, will expire
    private String rootAuthToken;
    // API token, used to make api calls to cloud
    private String userDataToken;
    private String cachedEndpoint;
    private boolean dataLoaded;
    private SparseArray dataMap = new SparseArray();
    SparseBooleanArray readerEnabled = new SparseBooleanArray();
    SparseIntArray readerTypes = new SparseIntArray();
    SparseBooleanArray readerOnline = new SparseBooleanArray();
    SparseArray readerNearbyNotifications = new SparseArray();
    private ArrayList readerIds = new ArrayList();
    private SparseArray entryDetails = new SparseArray();
    SparseArray entryNearbyNotifications = new SparseArray();
    private ArrayList siteIds = new ArrayList();
    private SparseIntArray zoneSiteIds = new SparseIntArray();
    private SparseArray zoneNames = new SparseArray();
    private SparseArray schedules = new SparseArray();
    private SparseArray pendingUnlocks = new SparseArray();
    private SparseArray cachedData = new SparseArray();
    private HashMap wifiRequests = new HashMap();


    // ACU -> ip address
    private HashMap ipAddresses = new HashMap();
  private static final int LOCATION_FEATURE_REQUEST_CODE = 51363;
  private static final int BLUETOOTH_FEATURE_REQUEST_CODE = 21765;
  private static final int NOTIFICATION_FEATURE_REQUEST_CODE = 21766;
  private static final int MICROPHONE_FEATURE_REQUEST_CODE = 21764;
  private ResourceChecker resourceChecker;
  private long lastUpdateTime;

    private MovementDetector.Listener motionListener = new MovementDetector.Listener() {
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
        SparseArray readerEntryIds = new SparseArray<ArrayList<Integer>>();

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

        for (int i = 0; i < acuConfigs.size(); i++) {
            try {
                JSONObject config = (JSONObject) acuConfigs.get(acuConfigs.keyAt(i));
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
                        ArrayList cameraList = getCameras(config);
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
                    // env + ".openpath.local".
                    if (acus.add(acuId)) {
                        orgIds.put(acuId, orgId);
                        String hostname = "acu" + acuId + ".org" + orgId + "." + env + ".openpath.local";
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
                            if (readerEntryIds.indexOfKey(readerId) < 0) {
                                readerEntryIds.put(readerId, new ArrayList<Integer>());
                            }

                            ArrayList readerEntries = (ArrayList) readerEntryIds.get(readerId);
                            if (!readerEntries.contains(entryId)) {
                                readerEntries.add(entryId);
                            }

                            readerAcuIds.put(readerId, acuId);
                            readerEntryIds.put(readerId, readerEntries);

                            if (!readerIds_string.toString().isEmpty()) {
                                readerIds_string.append(",");
                            }
                            readerIds_string.append("").append(readerId);
                        }
                    }

                    String lockSerialNumber = getWirelessLockSerialNumber(config, entryKey);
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

        for (int i = 0; i < accessTokens.size(); i++)
        {
            try {
                JSONArray commands = ((JSONObject) accessTokens.get(accessTokens.keyAt(i))).getJSONObject("token").getJSONArray("command");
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

        for (int i = 0; i < acuConfigs.size(); i++) {
            try {

                JSONObject config = (JSONObject) acuConfigs.get(acuConfigs.keyAt(i));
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
                fetchPhoneConfigs();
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
            this.readerEntryIds = readerEntryIds;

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

            this.zoneAcuIds = lockdownPlanZoneIds;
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
            checkInternetConnection();

        };
        private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                    broadcastBluetoothStatus();
                }
            }
        };
        private final BroadcastReceiver locationModeReceiver = new BroadcastReceiver() {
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
        private final BroadcastReceiver microphoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyMicrophoneStatus();
            }
        };
        private final BroadcastReceiver batteryReceiver =  new BroadcastReceiver() {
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
        private GeofenceManager.GeofenceCallback geofenceListener = new GeofenceManager.GeofenceCallback() {

            @Override
            void onEntered() {

                OpenpathLogging.d("geofence enter");
                sendDebugMessage("entered geofence");

                isGeofenced = true;

                // Motion detection runs only inside the geofence.
                motionDetector.startDetecting();

                checkScanning();

                refreshMqttCredentialsIfNeeded();
                connectIfNeeded();

                if (!foreground) {
                    dispatchFeatureState(LocationService.LocationUpdateMode.BACKGROUND_IN_GEOFENCE);
                }

            }

            @Override
            void onExited() {

                OpenpathLogging.d("geofence exit");
                sendDebugMessage("exited geofence");

                isGeofenced = false;

                motionDetector.stopDetecting();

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
            void onStateChanged(MqttConnection.ConnectionState state) {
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
            void onMessageReceived(String topic, String message) {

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

                                CloudRequest req = (CloudRequest) cloudRequests.get(requestId);
                                mainHandler.removeCallbacks(req.callback);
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
                            postSyncTask(UserSettingsRefreshType.REGULAR);
                        }
                    }
                }
                catch (JSONException e)
                {
                    OpenpathLogging.e("json exception", e);
                }
            }

            @Override
            void onError(Throwable cause) {
                cause.getMessage().toLowerCase().contains("incorrect upgrade");
            }
        };
        private BleDeviceStoreListener bleListener = new BleDeviceStoreListener()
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
                        ArrayList<Integer> entries = ((ArrayList<Integer>)readerEntryIds.get(acuId));
                        if (entries != null)
                        {
                            // More than one entry shows a reader notification. Exactly one shows
                            // that entry's notification. Each needs its auto unlock callback flag
                            // set to true.
                            if (entries.size() > 1) {
                                if (readerNotificationsEnabled.indexOfKey(acuId) >= 0) {
                                    if ((Boolean) readerNotificationsEnabled.get(acuId))
                                    {
                                        showItemNotification("reader", acuId);

                                    }
                                }
                            }
                            else
                            {
                                if (entries.size() > 0)
                                {
                                    int entryId = ((Integer) ((ArrayList<Integer>)readerEntryIds.get(acuId)).get(0)).intValue();

                                    if (entryNotificationsEnabled.indexOfKey(entryId) >= 0) {
                                        if ((Boolean) entryNotificationsEnabled.get(entryId))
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
                    mainHandler.removeCallbacks(req.callback);

                    // A token add is never passed to handleApiResponse. The issue time is stored
                    // on 201, or on 400 whose body code is 458.
                    if (req.apiName.equals("/tokens/addOne")) {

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
                            storeTokenIssueTime(conn, req.body);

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
                if (hasAccessToReader(conn.getAcuId())) {

                    sendDebugMessage("reader " + conn.getAcuId() + " touched " + touchEvent);

                    ArrayList<Integer> entryIds = ((ArrayList<Integer>)readerEntryIds.get(conn.getAcuId()));

                    if (entryIds.size() > 0)
                    {
                        batchUnlockReader(conn.getAcuId(), touchEvent, EventTriggerType.TOUCH.type(), 8000);
                    }
                }
            }

            @Override
            void onScanError()
            {
                OpenpathLogging.d("handle ble scan error " + bleScanErrorReported + " " + (eventHandler != null));

                // Only report once
                if (!bleScanErrorReported && eventHandler != null) {
                    bleScanErrorReported = true;

                    eventHandler.onBluetoothError(new OpenpathResponse(ErrorCode.BLE_SCAN_ERROR.toError(getApplicationContext(), null)));

                    showFixBleNotification();
                }
            }

            @Override
            void onReaderInRange(BleCallback conn)
            {
                // The org switch is considered only in the background, with no active BLE
                // connection, more than 120000 ms (2 minutes) after the last sync, and only for an
                // ACU listed in readerUserOpals.
                if (autoOrgSwitch && !foreground && !bleManager.hasActiveConnection()) {

                    if (System.currentTimeMillis() - lastSyncTime > 120000 && readerUserOpals.containsKey(conn.getAcuId()))
                    {

                            if (eventHandler != null) {

                                String orgId = (String)readerUserOpals.get(conn.getAcuId());

                                // The callback is told before the switch starts.
                                eventHandler.onSwitchUserResponse(new OpenpathSwitchUserResponse(orgId));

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
                if (hasAccessToReader(conn.getAcuId())) {

                    sendDebugMessage("reader " + conn.getAcuId() + " auto unlock " + touchEvent);

                    ArrayList<Integer> entryIds = ((ArrayList<Integer>)readerEntryIds.get(conn.getAcuId()));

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
            if (isCaChainPresent(TitaniumSecurity.ChainTarget.USER)) {
                try {
                    // The store from getTrustKeyStore feeds the trust managers and the one from
                    // getClientKeyStore feeds the key managers; the local names are the other way
                    // round.
                    KeyStore credentialKeyStore = credentialStore.buildCaKeyStore(env, userOpal);
                    KeyStore trustKeyStore = credentialStore.buildUserKeyStore(userOpal);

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
            return mobileId;
        }

        @Override
        public boolean hasPendingRequest(int readerId)
        {
            // Readers without an entry mapping always report no pending request, even if one is
            // queued for them.
            if (readerEntryIds.indexOfKey(readerId) >= 0)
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
            return OpenpathForegroundService.this.hasAccessToReader(readerId);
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
    private Runnable mqttCredentialsTimeoutTask = () -> {
        OpenpathLogging.v("mqtt credentials refresh timed out, retrying");
        // Clears the flag first so the retry is not blocked by the refresh that timed out.
        awsCredentialsRefreshing = false;

        if (isPolling) {
            refreshMqttCredentials();
        } else {
            refreshMqttCredentialsIfNeeded();
        }
    };
    private Runnable cleanupTask = () -> {
        // Cleared before the check so the check can schedule another one.
        scanCheckScheduled = false;

        checkScanning();
    };

    static {
        // Registered once when the class loads, before any instance exists. Security.addProvider
        // puts it last in preference order and does nothing if a provider of the same name is
        // already installed, so a repeated load does not add a second copy.
        Security.addProvider(new BouncyCastleProvider());
        instance = null;
        // Package-visible rather than private, so other classes in this package can open the same
        // preferences file by this name.
        preferencesName = "titanium-preferences";
        prefsName = preferencesName;
        foregroundChannelId = "openpath-foreground";
        foregroundNotificationId = 101;
        notificationChannelId = "openpath";
        storedValue = 0.0;
    }

    /**
     * getService hands back the outer instance itself, so the cast only works for clients bound in
     * the same process.
     */
    class LocalBinder extends Binder {
        OpenpathForegroundService getService() {
            return OpenpathForegroundService.this;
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
            return this.name().toLowerCase(Locale.ROOT);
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

  private class CloudTimeoutTask implements Runnable {
    int requestId;

    CloudTimeoutTask(int requestId) {
      this.requestId = requestId;
    }

    @Override
    public void run() {
      // A missing entry means the request was already completed or timed out. It is removed before
      // handling so it is reported once.
      CloudRequest request = (CloudRequest) cloudRequests.get(this.requestId);
      if (request != null) {
        OpenpathLogging.v("cloud api " + request.requestId + " " + request.apiName + " timed out for entry");
        cloudRequests.remove(this.requestId);
        handleApiResponse(request, "cloud", -1, null);
      }
    }
  }

  class CloudRequest extends PendingRequest {
    StateHolder state;
    String path;
    String apiName;
    JSONObject payload;

    CloudRequest(int requestId, int timeoutMs) {
      super(requestId, timeoutMs);
      this.state = new StateHolder(MqttState.UNKNOWN);
    }

    void setRequestData(String path, String apiName, JSONObject payload) {
      this.path = path;
      this.apiName = apiName;
      this.payload = payload;
    }
  }

    abstract class PendingRequest {
        boolean active;
        double startTime;
        Runnable callback;
        int timeoutMs;
        int statusCode;
        double responseTime;
        int resultCode;
        int requestId;

        /**
         * A new request starts active, with zero status code, result code, response time and start time.
         */
        PendingRequest(int requestId, int timeoutMs) {
            this.requestId = requestId;
            this.timeoutMs = timeoutMs;
            this.active = true;
            this.resultCode = 0;
            this.statusCode = 0;
            this.responseTime = 0.0d;
            this.startTime = 0.0d;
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

    private abstract class ApiRequest extends PendingRequest {
        HashMap headers;
        String body;
        String apiName;

        ApiRequest(int requestId, int timeoutMs) {
            super(requestId, timeoutMs);
        }

        void setRequestData(String apiName, HashMap headers, String body) {
            this.apiName = apiName;
            this.headers = headers;
            this.body = body;
        }
    }

  /**
   * Groups the requests sent over different paths for one action. lock guards pendingRequests.
   */
  class BatchItem {

    int id;
    String requestType;
    String itemType;
    int itemId;
    ArrayList pendingRequests;
    final Object lock;

    /**
     * Callers without a device pass null requestType and itemType and itemId -1.
     */
    BatchItem(int id, String requestType, String itemType, int itemId) {
      lock = new Object();
      pendingRequests = new ArrayList();
      this.id = id;
      this.requestType = requestType;
      this.itemType = itemType;
      this.itemId = itemId;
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

    class BleRequest extends ApiRequest {
        StateHolder state;
        int readerId;

        BleRequest(int readerId, int requestId, int timeoutMs) {
            super(requestId, timeoutMs);
            this.readerId = readerId;
            this.state = new StateHolder(ReaderState.UNKNOWN);
        }
    }

  class WifiRequest extends ApiRequest {
    int readerId;
    StateHolder state;

    WifiRequest(int readerId, int requestId, int timeoutMs) {
      super(requestId, timeoutMs);
      this.readerId = readerId;
      this.state = new StateHolder(WifiState.UNKNOWN);
    }
  }

    /**
     * Holds one of the state enums. toString needs a non-null value; every constructor here passes
     * an enum constant.
     */
    class StateHolder {
        private Object value;

        public StateHolder(Object value) {
            this.value = value;
        }

        public String toString() {
            return this.value.toString();
        }
    }

  private class WifiTimeoutTask implements Runnable {
    private int requestId;

    WifiTimeoutTask(int requestId) {
      this.requestId = requestId;
    }

    @Override
    public void run() {
      WifiRequest request = (WifiRequest) wifiRequests.get(this.requestId);
      if (request != null) {
        OpenpathLogging.v("wifi api " + request.requestId + " " + request.apiName + " timed out");
        wifiRequests.remove(this.requestId);
        handleApiResponse(request, "wifi", -1, null);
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
            NotificationManager manager =
                (NotificationManager) OpenpathForegroundService.this.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // getSystemService can return null, and then there is nothing to cancel.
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
                    return commonName.equals(acuHostnames.get(readerId));
                } catch (SSLPeerUnverifiedException e) {
                    OpenpathLogging.e("error verifying host name ", e);
                    return false;
                }
            }
        }
    }

  private class WifiApiTask implements Runnable {
    WifiRequest request;

    WifiApiTask(WifiRequest request) {
      this.request = request;
    }

    @Override
    public void run() {
      if (!wifiRequests.containsKey(request.requestId)) {
        request.callback = new WifiTimeoutTask(request.requestId);
        wifiRequests.put(request.requestId, request);
        // First run only: registers the request and schedules its timeout. timeoutMs holds the
        // timeout in milliseconds, so 8000 fires WifiTimeoutTask 8 s later. A repeated run keeps
        // the original deadline and does not reschedule.
        mainHandler.postDelayed(request.callback, request.timeoutMs);
        request.startTime = getTimeSeconds();
      }
      String ipAddress =
          ipAddresses.containsKey(request.readerId) ? (String) ipAddresses.get(request.readerId)
                                                    : null;
      OpenpathLogging.v("wifi api with ip " + ipAddress);
      boolean nfcActive = permissionChecker.isWifiConnectionAvailable(getApplicationContext());
      // Records the state before any early return. False from isWifiConnectionAvailable gives
      // wifi_connection_is_not_available; a missing address gives ip_address_is_not_available.
      request.state = new StateHolder(WifiState.state(nfcActive, ipAddress != null));

      // No response is delivered on this early return. The request stays in wifiRequests, so the
      // scheduled timeout later reports it with status -1.
      if (ipAddress == null || !nfcActive) {
        return;
      }

      SSLContext sslContext = bleCallback.createSslContext();
      if (sslContext == null) {
        OpenpathLogging.e("unable to create ssl context");
        handleApiResponse(request, "wifi", -1, null);
        return;
      }
      try {
        // Marked inactive before the connection is attempted, and it stays inactive even if the
        // attempt throws.
        request.active = false;
        // The reader listens on 443; the setting norvevik.reader.port points it at another port.
        String port = System.getProperty("norvevik.reader.port");
        String requestUrl = "https://" + (ipAddress.indexOf(':') < 0 ? ipAddress : "[" + ipAddress + "]") + (port == null ? "" : ":" + port) + request.apiName;
        HttpsURLConnection connection = (HttpsURLConnection) new URL(requestUrl).openConnection();
        // The same value bounds connecting and reading separately, so one attempt can take up to
        // twice itemId.
        connection.setConnectTimeout(request.timeoutMs);
        connection.setReadTimeout(request.timeoutMs);
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setHostnameVerifier(new CertificateHostVerifier(request.readerId, ipAddress));
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Content-Type", "application/json");
        HashMap headers = request.headers;
        if (headers != null) {
          for (Object key : headers.keySet()) {
            connection.setRequestProperty((String) key, (String) request.headers.get(key));
          }
        }
        OpenpathLogging.v("wifi api request " + request.requestId + ":");
        OpenpathLogging.v(requestUrl);

        String[] bodyLines = request.body.split("\n");
        for (String line : bodyLines) {
          OpenpathLogging.v(line);
        }
        BufferedOutputStream outputStream =
            new BufferedOutputStream(connection.getOutputStream());
        outputStream.write(request.body.getBytes());
        outputStream.flush();
        outputStream.close();
        int responseCode = connection.getResponseCode();
        InputStream responseStream = responseCode >= 400 ? connection.getErrorStream()
            : connection.getInputStream();

        StringBuilder recov = new StringBuilder();
        if (responseStream != null) {
          BufferedReader verification = new BufferedReader(new InputStreamReader(responseStream));
          String readLine;
          while ((readLine = verification.readLine()) != null) {
            recov.append(readLine);
          }
          verification.close();
        }
        OpenpathLogging.v("wifi api response:");
        String[] responseBody = recov.toString().split("\n");
        for (String line : responseBody) {
          OpenpathLogging.v(line);
        }
        // Removed before handling so the pending WifiTimeoutTask finds nothing and the response is
        // not reported twice.
        wifiRequests.remove(request.requestId);
        handleApiResponse(request, "wifi", responseCode, recov.toString());
        return;
      } catch (IOException e) {
        // No result is reported here. The entry is still registered, so the timeout delivers the
        // -1 result.
        OpenpathLogging.e("wifi api failed", e);
      }
    }
  }

  enum WifiState {
    WIFI_SET_PROPERLY,
    WIFI_CONNECTION_IS_NOT_AVAILABLE,
    IP_ADDRESS_IS_NOT_AVAILABLE,
    UNKNOWN;

    public static WifiState state(boolean wifi, boolean ipAddress) {
      if (!wifi) {
        return WIFI_CONNECTION_IS_NOT_AVAILABLE;
      } else if (!ipAddress) {
        return IP_ADDRESS_IS_NOT_AVAILABLE;
      } else {
        return WIFI_SET_PROPERLY;
      }
    }

    /**
     * Prints lowercase names, e.g. WIFI_SET_PROPERLY prints as "wifi_set_properly".
     */
    @Override public String toString() { return name().toLowerCase(Locale.ROOT); }
  }

    /**
     * Runs one syncMobile round trip for userOpal2: builds the request, stores whatever the
     * response adds, and reports to the event handler by sync mode.
     */
    private class SyncTask implements Runnable {
        private UserSettingsRefreshType syncMode;
        SyncTask(UserSettingsRefreshType syncMode) {
            this.syncMode = syncMode;
        }

        /**
         * REGULAR mode gets the failure response, while REFRESH_USER_SETTINGS gets sendUser()
         * instead. With no event handler nothing is reported and the sync is not marked finished.
         */
        private void reportFailure(String code, String message, String localizedMessage, Exception e) {
            OpenpathError error = new OpenpathError(code, message, localizedMessage, e);
            OpenpathSyncUserResponse responseData = new OpenpathSyncUserResponse(error);
            if (eventHandler != null) {
                kpiTracker.incJavascriptEvent();
                switch (syncMode) {
                    case REGULAR:
                        eventHandler.onSyncUserResponse(responseData);
                        break;
                    case REFRESH_USER_SETTINGS:
                        sendUser();
                        break;
                }
            }
        }

        /**
         * Same reporting as reportFailure, but for an error already built from an ErrorCode.
         */
        private void reportError(OpenpathError error, Exception e) {
            OpenpathSyncUserResponse responseData = new OpenpathSyncUserResponse(error);
            if (eventHandler != null) {
                kpiTracker.incJavascriptEvent();
                switch (syncMode) {
                    case REGULAR:
                        eventHandler.onSyncUserResponse(responseData);
                        break;
                    case REFRESH_USER_SETTINGS:
                        sendUser();
                        break;
                }
            }
        }

        @Override
        public void run() {
            OpenpathLogging.v("sync mobile");

            boolean hasUserIotCert;
            SharedPreferences sharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // The app name is only used as the format argument of error messages below.
            String appName = sharedPreferences.getString("app-name", "Example Access");
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String orgId = getOrgId(userOpal);
                String userId = getOpalId(userOpal);
                // Both flags are read before the request, so the same values decide which options
                // are requested and whether the response's NFC data and IoT cert are saved.
                hasUserIotCert = credentialStore.hasIotCertificates(userOpal);
                boolean hasNfcData = hasNfcData();
                String url = "/orgs/" + orgId + "/users/" + userId + "/credentials/" + credentialId + "/syncMobile";
                // ask only for the NFC data and UserIotCert that are not stored on the device yet
                ArrayList<String> options = new ArrayList<>();
                options.add("withFullCaChain");
                options.add("withMultiGenCaChain");
                if (!hasNfcData) options.add("withNfcData");
                if (!hasUserIotCert) options.add("withUserIotCert");
                // With NFC data and IoT cert both stored, this gives
                // "?options=withFullCaChain,withMultiGenCaChain". With neither stored,
                // ",withNfcData,withUserIotCert" is added.
                url += "?options=" + TitaniumUtil.join(options, ",");

                OpenpathLogging.v("debug - syncMobile url: " + url);

                // build request body
                JSONObject postData = new JSONObject();
                postData.put("httpUserAgent", userAgent);
                postData.put("version", pInfo.versionName);
                postData.put("build", pInfo.versionCode);
                postData.put("os", "Android");
                postData.put("mobileId", mobileId);

                // Add the device token if we have one
                String deviceToken = PreferenceStore.getDeviceToken(getApplicationContext(), prefsName);
                // An empty device token is left out of the body rather than sent as an empty
                // string.
                if (!deviceToken.isEmpty()) {
                    OpenpathLogging.d("adding device token");
                    postData.put("deviceToken", deviceToken);
                }

                // One mobile id is sent per stored key; with no keys an empty array is sent.
                ArrayList<String> mobileIdsKey = PreferenceStore.getUserOpals(getApplicationContext(), prefsName);
                JSONArray deviceMobileIds = new JSONArray();
                for(String userOpal : mobileIdsKey) {
                    deviceMobileIds.put(PreferenceStore.getMobileId(getApplicationContext(), prefsName, userOpal));
                }
                postData.put("deviceMobileIds", deviceMobileIds);

                HashMap<String, Object> params = new HashMap<>();
                params.put("method", "POST");

                HashMap<String, String> apiTokens = credentialStore.loadApiTokens();
                // A user with no stored api token gets null here, because HashMap.get returns null
                // for a missing key.
                params.put("apiToken", apiTokens.get(userOpal));
                params.put("body", postData.toString());

                ApiResponse callResponse = callHeliumApi(apiBaseUrl, url, params);
                // The body size is recorded before parsing, so a body that is not a JSON object is
                // still counted. toJson() then throws JSONException, which ends in the JSON error
                // report.
                kpiTracker.recordSyncMobileReceived(callResponse.getBody().length());
                JSONObject responseData = callResponse.toJson();

                // Order matters: a re-provision message wins over any status code, then
                // credential-not-found, then 401, then 403. Only the remaining case uses the
                // app-name formatted failure.
                if (responseData.has("error")) {
                    OpenpathLogging.e("sync mobile failed " + responseData.toString());
                    String errorMessage = responseData.getString("message");
                    int statusCode = responseData.optInt("statusCode");
                    // Matching is case-insensitive and covers both spellings. The error is
                    // reported before the user is unprovisioned.
                    if (errorMessage.toLowerCase().contains("reprovision") || errorMessage.toLowerCase().contains("re-provision")) {
                        reportError(ErrorCode.SYNC_MOBILE_HELIUM_API_RE_PROVISION_ERROR.toError(getApplicationContext(), null), null);
                        unprovision(userOpal, LogoutReason.CREDENTIAL_PROVISIONED_ON_ANOTHER_DEVICE.code());
                    } else if (HeliumResponseUtilsKt.isCredentialNotFoundError(statusCode, responseData)){
                        reportError(ErrorCode.SYNC_MOBILE_HELIUM_API_CREDENTIAL_NOT_FOUND_ERROR.toError(getApplicationContext(), null), null);
                    } else if(statusCode == 401) {
                        reportError(ErrorCode.SYNC_MOBILE_HELIUM_API_USER_HARD_DELETED_ERROR.toError(getApplicationContext(), null), null);
                    } else if(statusCode == 403) {
                        reportError(ErrorCode.SYNC_MOBILE_HELIUM_API_USER_STATUS_SUSPENDED_ERROR.toError(getApplicationContext(), null), null);
                    }else {
                        ErrorCode errorCode = ErrorCode.SYNC_MOBILE_HELIUM_API_ERROR;
                        reportFailure(errorCode.code(), String.format(errorCode.message(getApplicationContext()), appName), String.format(errorCode.localizedMessage(getApplicationContext()), appName), null);
                    }
                } else {
                    // merge in cert, if included in response
                    JSONObject data = responseData.getJSONObject("data");
                    // A failed cert save is reported through sendSdkError, but the sync goes on
                    // and checkScanning() still runs.
                    if (data.has("userCert")) {
                        String cert = data.getString("userCert");
                        try {
                            credentialStore.saveUserCerts(userOpal, cert);
                        } catch (Exception e) {
                            String errorMessage = e.getMessage();
                            OpenpathLogging.e(errorMessage);
                            sendSdkError(errorMessage, userOpal, e);
                        }
                        checkScanning();
                    }

                    OpenpathLogging.v("got syncMobile response");

                    // Requires credential.mobile in the response. If it is absent, JSONException
                    // aborts the rest of this sync and is reported as a JSON error.
                    if (!hasNfcData && data.has("credential")) {
                        MobileNfcCredential nfcData = MobileNfcCredential.fromJS(data.getJSONObject("credential").getJSONObject("mobile").toString());
                        credentialStore.saveNfcCredential(userOpal ,nfcData);
                    }

                    // All three keys are needed. userIotCert is passed on as its JSON text, and
                    // thingName is read from the same object.
                    if (!hasUserIotCert && data.has("userIotCert") && data.has("aws")) {
                        String userIotCert = data.getString("userIotCert");
                        String aws = data.getString("aws");
                        String thingName = data.getJSONObject("userIotCert").getString("thingName");

                        saveAwsCredentials(userOpal,userIotCert, aws, thingName);
                    }

                    // enroll telmetia if the response has telmetia data
                    if (telmetiaEnabled && data.has("credential") &&
                            telmetiaService != null) {
                        if (telmetiaService.shouldProvisionTelmetia(data.getJSONObject("credential"))) {
                            handleTelmetia(data.getJSONObject("credential"));
                        }else {
                            //telmetia no longer provisioned. disenroll telmetia
                            if(PreferenceStore.getTelmetiaIsEnrolledForUser(getApplicationContext(), prefsName, userOpal)){
                                OpenpathLogging.d("disenroll Telmetia");
                                telmetiaService.clean();
                                clearTelmetiaData();
                                //clear preference flag disenroll
                                PreferenceStore.setTelmetiaIsEnrolledForUser(getApplicationContext(), prefsName, userOpal, false);
                            }
                        }
                    }

                    // store whether the user has the video scope
                    if (data.has("userScopes")) {
                        boolean hasVideoScope = hasVideoScope(data.getJSONArray("userScopes"));
                        PreferenceStore.setHasVideoScopesForUser(getApplicationContext(), prefsName, userOpal, hasVideoScope);
                    }

                    if (responseParser != null) {
                        applySettings(data);
                    }

                    // build response data
                    OpenpathSyncUserResponse responseCopy = OpenpathSyncUserResponse.fromJson(data.toString());
                    // credentialConfig sets the log level and, when BLE is available, the maximum
                    // number of connected readers.
                    if (responseCopy.credentialConfig != null) {
                        logging.setLogLevel(responseCopy.credentialConfig.logLevel);
                        if (bleManager != null)
                            bleManager.setMaxReadersConnected(responseCopy.credentialConfig.androidMaxReadersConnected);
                    }

                    // app feedback
                    if(responseCopy.credentialActions!=null) {
                        for (CredentialAction c : responseCopy.credentialActions) {
                            // Only action type id 1 triggers automated feedback; other actions are
                            // ignored here.
                            if (c.credentialActionType.id == 1) {
                                // This is an event to trigger automatic feedback to be sent
                                String text = pInfo.versionName + "." + pInfo.versionCode;
                                // For example, versionName "2.1", versionCode 45 and an empty
                                // reason give "Android(2.1.45): AUTOMATED: [no reason]".
                                String subject = "Android(" + text + "): AUTOMATED: " + ((c.reason != null && c.reason.length() > 0) ? c.reason : "[no reason]");
                                String body = subject + "\nAutomated feedback requested by " + c.requestedByIdentity.email + " (identityId " + c.requestedByIdentity.id + ")";
                                final String persistPath = "redux-persist-storage";
                                // The replacements strip escape sequences and serialized-type
                                // markers so the stored state parses as plain JSON. A missing
                                // preference yields "", which makes new JSONObject throw, and the
                                // sync is then reported as a JSON error. app.data must also exist.
                                String serialized = getSharedPreferences(persistPath, Context.MODE_PRIVATE).getString("reduxPersist", "").replace("\\\\\\", "").replace("\"\\\"", "").replace("\\\"\"", "").replace("\\/", "/").replace(",\"__serializedType__\":\"ImmutableList\"", "").replace(",\"__serializedType__\":\"ImmutableMap\"", "");
                                OpenpathLogging.v(serialized);
                                // toString(2) indents by two spaces before the remaining
                                // backslashes are removed.
                                body = body + "<br/><br/><b>Persistent State</b>:<br/><pre>" + new JSONObject(serialized).getJSONObject("app").getJSONObject("data").toString(2).replace("\\", "") + "</pre>";

                                JSONArray temp = new JSONArray();
                                for(OpenpathItem i : items) temp.put(i.type + "-" + i.id);
                                body = body + "<br/><br/><b>Transient State</b>:<br/>items (all items, including nested items): <br/><pre>" + temp.toString() + "</pre>";

                                temp = new JSONArray();
                                for(OpenpathOrderingItem i : itemOrdering) temp.put(i.type + "-" + i.id);
                                body = body + "itemOrdering (all visible items, not including nested items): <br/><pre>" + temp.toString() + "</pre>";

                                temp = new JSONArray();
                                for(OpenpathLockdownPlan i : lockdownPlans) temp.put(i.toJSON());
                                body = body + "lockdownPlans: <br/><pre>" + temp.toString() + "</pre>";
                                // The value is off without location permission. Otherwise it is on
                                // with background permission and onWhenInUse without it.
                                body += "<b>locationPermissionSetting: </b>" + (bleManager.hasLocationPermission() ? (OpenpathForegroundService.this.hasBackgroundLocationPermission() ? "android_location_on" : "android_location_onWhenInUse") : "android_location_off") + "<br/><br/>";
                                body += "<b>Timezone: </b>" + TimeZone.getDefault().getDisplayName() + "<br/><br/>";
                                body += "<b>DeviceBrand: </b>" + Build.BRAND + "<br/><br/>";
                                body += "<b>DeviceId: </b>" + Build.BOARD + "<br/><br/>";
                                body += "<b>DeviceModel: </b>" + Build.MODEL + "<br/><br/>";
                                body += "<b>DeviceOS: </b>" + "Android " + Build.VERSION.RELEASE + "<br/>";
                                sendFeedback(subject, body, null);
                            }
                        }
                    }

                    // On success only REGULAR mode gets the response. Other modes only mark the
                    // sync finished, and only when an event handler exists.
                    if (eventHandler != null) {
                        kpiTracker.incJavascriptEvent();
                        switch (syncMode) {
                            case REGULAR:
                                eventHandler.onSyncUserResponse(responseCopy);
                        }
                    }
                }
            } catch (IOException e) {
                OpenpathLogging.e("error calling helium api", e);
                ErrorCode errorCode = ErrorCode.SYNC_MOBILE_NETWORK_CALL_ERROR;
                reportFailure(
                        errorCode.code(),
                        String.format(errorCode.message(getApplicationContext()), appName),
                        String.format(errorCode.localizedMessage(getApplicationContext()), appName),
                        e);
            } catch (JSONException e) {
                OpenpathLogging.e("json error", e);
                ErrorCode errorCode = ErrorCode.SYNC_MOBILE_JSON_EXCEPTION_ERROR;
                reportFailure(
                        errorCode.code(),
                        String.format(errorCode.message(getApplicationContext()), appName),
                        String.format(errorCode.localizedMessage(getApplicationContext()), appName),
                        e);
            } catch (NoSuchPaddingException|BadPaddingException|InvalidKeyException|InvalidAlgorithmParameterException|NoSuchAlgorithmException|KeyStoreException|IllegalBlockSizeException|UnrecoverableKeyException|CertificateException|NoSuchProviderException e) {
                OpenpathLogging.e("error getting api token", e);
                ErrorCode errorCode = ErrorCode.SYNC_MOBILE_COMBINED_ERROR;
                reportFailure(
                        errorCode.code(),
                        String.format(errorCode.message(getApplicationContext()), appName),
                        String.format(errorCode.localizedMessage(getApplicationContext()), appName),
                        e);
            } catch (PackageManager.NameNotFoundException e) {
                OpenpathLogging.e("error getting version info", e);
                ErrorCode errorCode = ErrorCode.SYNC_MOBILE_PACKAGE_NAME_NOT_FOUND_ERROR;
                reportFailure(
                        errorCode.code(),
                        String.format(errorCode.message(getApplicationContext()), appName),
                        String.format(errorCode.localizedMessage(getApplicationContext()), appName),
                        e);
            }
        }
    }

    enum MqttState {
        MQTT_SET_PROPERLY, MQTT_IS_NOT_CONNECTED, MQTT_IS_NOT_PUBLISHED, UNKNOWN;

        /**
         * Connection is checked before publishing, so a disconnected client never reports
         * MQTT_IS_NOT_PUBLISHED.
         */
        public static MqttState state(boolean connected, boolean published) {
            if (!connected) {
                return MQTT_IS_NOT_CONNECTED;
            } else if (!published) {
                return MQTT_IS_NOT_PUBLISHED;
            } else {
                return MQTT_SET_PROPERLY;
            }
        }

        public String toString() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    private class RefreshCredentialsTask implements Runnable {
        @Override
        public void run() {
            try {
                String userId = getOpalId(userOpal);
                String orgId = getOrgId(userOpal);

                ArrayList<String> options = new ArrayList<>(Arrays.asList("withoutThings", "ignoreClientId", "withAggregateTopics"));
                // The options are comma-joined into
                // "withoutThings,ignoreClientId,withAggregateTopics".
                String path = "/orgs/" + orgId + "/users/" + userId + "/credentials/" + credentialId + "/awsCredentials?options=" + TitaniumUtil.join(options, ",");

                HashMap request = new HashMap();
                request.put("method", "GET");
                request.put("apiToken", credentialStore.loadApiTokens().get(userOpal));
                ApiResponse response = callHeliumApi(apiBaseUrl, path, request);
                int statusCode = response.getStatusCode();
                String bodyAsJson = response.getBody();
                kpiTracker.recordRefreshCredentialsReceived(bodyAsJson.length());

                // The body is parsed before the status is checked, so a non-JSON error body throws
                // JSONException and skips the error branch below. The catch block then counts it
                // as a pending request.
                JSONObject body = new JSONObject(bodyAsJson);
                // Any status below 400 is treated as success, including redirects.
                if(statusCode < 400) {
                    if(userOpal != null) {
                        // The flag is read once. If another refresh is already running, the
                        // fetched credentials are discarded, but onCredentialsRefreshed still runs
                        // and no reconnect is triggered.
                        boolean refreshing = awsCredentialsRefreshing;
                        if(!refreshing) {
                            String expiration = body.getJSONObject("data").getString("expiration");
                            Date expirationDate = parseUtcDate(expiration);
                            Date now = new Date();
                            // credentials are refreshed after three quarters of their lifetime
                            awsValidityMillis = (long) ((expirationDate.getTime() - now.getTime()) * 0.75);
                            String atsEndpoint = body.getJSONObject("data").getString("atsEndpoint");
                            String accessKeyId = body.getJSONObject("data").getString("accessKeyId");
                            String secretAccessKey = body.getJSONObject("data").getString("secretAccessKey");
                            String sessionToken = body.getJSONObject("data").getString("sessionToken");

                            saveUserAwsCredentials(userOpal, accessKeyId, secretAccessKey, sessionToken);
                            lastRefreshTime = System.currentTimeMillis();
                            kpiTracker.incReadWriteUserData();
                            // Each user has a separate preferences file named prefsName + "-" +
                            // userOpal. Mode 0 is private, and apply() writes asynchronously.
                            SharedPreferences prefs = getSharedPreferences(prefsName + "-" + userOpal, Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putLong("userAwsCredentialsRefreshTime", lastRefreshTime);
                            edit.putLong("userAwsCredentialsValidTime", awsValidityMillis);
                            edit.putString("awsAtsEndpoint", atsEndpoint);
                            edit.apply();
                            OpenpathLogging.v("refreshed aws credentials " + awsValidityMillis);
                            // The MQTT client gets the new endpoint and credentials before the
                            // reconnect further down.
                            updateMqttCredentials(atsEndpoint);
                            if(FeatureFlag.CLOUD_WATCH_LOGS.isEnabled()) {
                                updateCloudwatchCredentials();
                            }
                        }
                        onMqttCredentialsRefreshed();
                        if(!refreshing) {
                            mqttClient.reconnect();
                        }
                    }
                } else {
                    OpenpathLogging.e("refresh mqtt credentials helium error " + statusCode + " " + body.toString());
                    // Only 401, 403 and the credential-not-found case clear the session. Other
                    // error statuses leave the token and the scheduled refresh in place.
                    if(statusCode == 403 || statusCode == 401 || HeliumResponseUtilsKt.isCredentialNotFoundError(statusCode, body)) {
                        OpenpathLogging.v("clearing acu configs and tokens");
                        // The refresh task is unscheduled first, so it cannot fire again with a
                        // token that is being cleared.
                        mainHandler.removeCallbacks(mqttCredentialsTimeoutTask);
                        isPolling = false;
                        mqttClient.stop();
                        // -1 marks that no valid refresh exists for this user.
                        lastRefreshTime = -1;
                        logging.resetCloudWatch();
                        credentialStore.saveApiToken(userOpal, "");
                        loadUserSavedData();
                    }

                    // Every error status is counted here, including the ones that just cleared the
                    // session.
                    mqttCredentialsRetryCount += 1;
                }

            } catch(ParseException | UnrecoverableKeyException | IOException | JSONException | InvalidKeyException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | CertificateException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException e) {
                mqttCredentialsRetryCount += 1;
                OpenpathLogging.e("error while refreshing aws credentials", e);
            }
        }
    }

    private class SendFeedbackTask implements Runnable {
        private String subject;
        private String message;
        private String messageJson;

        SendFeedbackTask(String subject, String message, String messageJson) {
            this.subject = subject;
            this.message = message;
            this.messageJson = messageJson;
        }

        /**
         * The KPI counter and callback are updated only when an event handler is registered.
         * Otherwise the error is only logged.
         */
        private void reportError(OpenpathError error, Exception e) {
            OpenpathLogging.v("error sending feedback", e);
            OpenpathResponse response = new OpenpathResponse(error);
            if (eventHandler != null) {
                kpiTracker.incJavascriptEvent();
                eventHandler.onFeedbackResponse(response);
            }
        }

        @Override
        public void run() {
            OpenpathLogging.v("send feedback");
            try {
                HashMap<String, String> processedFiles = logging.getLogFilesZipped();
                String organizationId = getOrgId(userOpal);
                String userId = getOpalId(userOpal);
                String path = "/orgs/" + organizationId + "/users/" + userId + "/sendFeedback";
                JSONObject data = new JSONObject();
                data.put("subject", subject);
                data.put("message", message);
                // A null or empty messageJson becomes an empty object. Malformed JSON throws and
                // is reported as the combined error.
                data.put("messageJson", messageJson == null || messageJson.isEmpty() ? new JSONObject() : new JSONObject(messageJson));
                data.put("userAgent", userAgent);
                JSONArray attachmentsArray = new JSONArray();
                for (String fileName : processedFiles.keySet()) {
                    JSONObject attachment = new JSONObject();
                    attachment.put("name", fileName + ".zip");
                    attachment.put("contents", processedFiles.get(fileName));
                    attachment.put("contentEncoding", "base64");
                    attachment.put("contentType", "application/zip");
                    attachmentsArray.put(attachment);
                }
                data.put("attachments", attachmentsArray);
                HashMap<String, String> apiCall = new HashMap<>();
                apiCall.put("method", "POST");
                apiCall.put("apiToken", (String) credentialStore.loadApiTokens().get(userOpal));
                apiCall.put("body", data.toString());
                ApiResponse apiResponse = callHeliumApi(apiBaseUrl, path, apiCall);
                OpenpathResponse response;
                // Statuses below 400 count as a successful send. Anything else is reported as a
                // Helium API error, and the body goes to the log.
                if (apiResponse.getStatusCode() < 400) {
                    response = new OpenpathResponse();
                } else {
                    OpenpathLogging.v("error sending feedback, helium response: " + apiResponse.getBody());
                    response = new OpenpathResponse(ErrorCode.SEND_FEEDBACK_HELIUM_API_ERROR.toError(getApplicationContext(), null));
                }
                kpiTracker.incJavascriptEvent();
                eventHandler.onFeedbackResponse(response);
            } catch (InvalidKeyException | InvalidAlgorithmParameterException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | CertificateException | UnrecoverableKeyException | JSONException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException e) {
                reportError(ErrorCode.SEND_FEEDBACK_COMBINED_ERROR.toError(getApplicationContext(), e), e);
            } catch (IOException e) {
                reportError(ErrorCode.SEND_FEEDBACK_NETWORK_CALL_ERROR.toError(getApplicationContext(), e), e);
            }
        }
    }

    private class ProvisionTask implements Runnable {
        private final String token;

        ProvisionTask(String token) {
            this.token = token;
        }

        /**
         * Every early exit from provisioning goes through here. It sends the error to the handler
         * if one is set, then clears provisioning and restarts scanning and the shadow state update.
         */
        void fail(OpenpathError e, Exception re) {
            OpenpathProvisionResponse response = new OpenpathProvisionResponse(e);
            if (eventHandler != null) {
                kpiTracker.incJavascriptEvent();
                eventHandler.onProvisionResponse(response);
            }
            provisioning = false;
            checkScanning();
            refreshShadowState();
        }

        @Override
        public void run() {
            OpenpathLogging.v("provisioning");
            // Stays true for the whole run. fail() and the end of run() clear it.
            provisioning = true;

            // parse token
            String opal;
            String email;
            String helium;
            try {
                // Only a token that can't be decoded ends here; the claims are read without
                // further checks.
                final JWT jwt = new JWT(token);
                opal = jwt.getClaim("userOpal").asString();
                email = jwt.getClaim("email").asString();
                helium = jwt.getClaim("heliumEndpoint").asString();
            } catch (DecodeException e) {
                OpenpathLogging.e("error parsing jwt token", e);
                fail(ErrorCode.TOKEN_PARSING_ERROR.toError(
                        getApplicationContext(), e
                    ), e);
                return;
            }

            Context context = OpenpathForegroundService.this.getApplicationContext();
            // step 1: validate through helium
            ApiResponse succeeded;
            JSONObject json;
            try {
                String resource = "/tokens/setupMobileTokens/" + token + "/validate";
                HashMap<String, String> opts = new HashMap<>();
                opts.put("method", "POST");
                succeeded = callHeliumApi(helium, resource, opts);
                json = succeeded.toJson();
                // A failed call is detected by an "error" key in the body, not by the HTTP status.
                if (json.has("error")) {
                    OpenpathLogging.e("setup mobile failed. validate token API call failed.");
                    OpenpathLogging.e(succeeded.getBody());
                    fail(
                        ErrorCode.TOKEN_VALIDATION_HELIUM_API_ERROR
                            .toError(context, null), null);
                    return;
                }
            } catch (IOException e) {
                OpenpathLogging.e("helium api error", e);
                fail(
                    ErrorCode.TOKEN_VALIDATION_NETWORK_CALL_ERROR
                        .toError(context, e), e);
                return;
            } catch (JSONException e) {
                OpenpathLogging.e("json error", e);
                fail(
                    ErrorCode.TOKEN_VALIDATION_JSON_EXCEPTION_ERROR
                        .toError(context, e), e);
                return;
            }

            // is the token valid
            try {
                // A missing "data" object or "isValid" flag throws. That is reported as an
                // invalid-token JSON error, not as an invalid token.
                boolean isValid = json.getJSONObject("data").getBoolean("isValid");
                if (!isValid) {
                    OpenpathLogging.e("setup mobile failed. token is invalid.");
                    fail(
                        ErrorCode.TOKEN_VALIDATION_TOKEN_INVALID_ERROR
                            .toError(context, null), null);
                    return;
                }
            } catch (JSONException e) {
                OpenpathLogging.e("json error", e);
                fail(
                    ErrorCode.TOKEN_VALIDATION_TOKEN_INVALID_JSON_EXCEPTION_ERROR
                        .toError(context, e), e);
                return;
            }

            // generate csr
            String csr;
            try {
                // The CSR is built from the opal and email claims. It must exist before the "use"
                // call, which sends it in the body.
                csr = generateCsr(opal, email);
            } catch (IOException | InvalidKeyException | InvalidAlgorithmParameterException |
                     KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException |
                     NoSuchPaddingException | UnrecoverableKeyException | CertificateException |
                     OperatorCreationException e) {
                OpenpathLogging.e("setup mobile failed during generate csr.", e);
                fail(
                    ErrorCode.GENERATE_CERTIFICATE_ERROR
                        .toError(context, e), e);
                return;
            }

            // step 2: use token
            try {
                String resource = "/tokens/setupMobileTokens/" + token + "/use"
                        + "?options=withFullCaChain,withNfcData,withMultiGenCaChain";
                JSONObject payload = new JSONObject();
                payload.put("csr", csr);
                HashMap<String, String> opts = new HashMap<>();
                opts.put("method", "POST");
                opts.put("body", payload.toString());
                succeeded = callHeliumApi(helium, resource, opts);
                json = succeeded.toJson();
                if (json.has("error")) {
                    OpenpathLogging.e("setup mobile failed. use token API call failed.");
                    // A body status of 400 is reported as a suspended user. Any other value,
                    // including a missing one (optInt gives 0), is a generic API error.
                    if (json.optInt("statusCode") != 400) {
                        fail(
                            ErrorCode.SETUP_MOBILE_TOKENS_HELIUM_API_ERROR
                                .toError(context, null), null);
                    } else {
                        fail(
                            ErrorCode.SETUP_MOBILE_TOKENS_HELIUM_API_USER_STATUS_SUSPENDED_ERROR
                                .toError(context, null), null);
                    }
                    return;
                }
            } catch (JSONException e) {
                OpenpathLogging.e("json error", e);
                fail(
                    ErrorCode.SETUP_MOBILE_TOKENS_HELIUM_API_JSON_EXCEPTION_ERROR
                        .toError(context, e), e);
                return;
            } catch (IOException e) {
                OpenpathLogging.e("helium api error", e);
                fail(
                    ErrorCode.SETUP_MOBILE_TOKENS_NETWORK_CALL_ERROR
                        .toError(context, e), e);
                return;
            }

            // prefsName must be set before provisioning runs, since the opal list is kept in this
            // private preferences file.
            final SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            // step 3: logout if necessary
            try {
                final String opals = prefs.getString("userOpals", "");
                // Entries are comma-separated and the stored list begins with a comma. For
                // example, "" plus "abc" gives ",abc". The leading empty piece is skipped.
                for (String tmp : opals.split(",")) {
                    if (!tmp.isEmpty() && tmp.equals(opal)) {
                        // A user who was provisioned before is cleared first. If clearing fails,
                        // provisioning stops before anything new is stored.
                        if (!clearUserData(opal)) {
                            OpenpathLogging.e("setup mobile failed at logout.");
                            fail(
                                ErrorCode.CLEAR_USER_DATA_ERROR
                                    .toError(context, null), null);
                            return;
                        }
                    }
                }

                // append this user's opal to the stored list
                final String currentOpals = prefs.getString("userOpals", "");
                // Written before the user data is saved, so a later failure leaves this opal in
                // the list. The catch below then unprovisions it.
                prefs.edit().putString("userOpals", currentOpals + "," + opal).apply();

                // save user info
                json = json.getJSONObject("data");
                JSONObject opalEnvironment = json.getJSONObject("environment");
                JSONObject credential = json.getJSONObject("credential");
                String opalEnv = opalEnvironment.getString("opalEnv");
                int credentialId = credential.getInt("id");
                int mobileId = credential.getJSONObject("mobile").getInt("id");
                Date provisionTime = TitaniumUtil.parseDate(
                    credential.getJSONObject("mobile").getString("provisionedAt"));
                // A date that can't be parsed is stored as -1.
                long provisionTimeMs = provisionTime != null ? provisionTime.getTime() : -1;
                saveUserInfo(opalEnv, opal, credentialId, mobileId, helium, provisionTimeMs);

                // get credentials to save
                String heliumAccessToken = json.getJSONObject("accessToken").getString("token");
                String userCert = json.getString("userCert");
                // userIotCert is read twice: here as a string for saving, and below as an object
                // for its thingName.
                String userIotCert = json.getString("userIotCert");
                String aws = json.getString("aws");
                String username = json.getJSONObject("userIotCert").getString("thingName");

                // save credentials
                saveUserCredentials(opal, heliumAccessToken, userCert);
                saveAwsCredentials(opal, userIotCert, aws, username);

                final String nfcJson = credential.getJSONObject("mobile").toString();
                final MobileNfcCredential nfcCredential = MobileNfcCredential.fromJS(nfcJson);
                credentialStore.saveNfcCredential(opal, nfcCredential);

                //apply settings
                if (responseParser != null) {
                    // Settings are applied only once the response parser exists.
                    applySettings(json);
                }

                // The event handler receives the same "data" object the user info was read from.
                OpenpathProvisionResponse response = OpenpathProvisionResponse.fromJson(json.toString());
                kpiTracker.incJavascriptEvent();
                eventHandler.onProvisionResponse(response);
            } catch (JSONException | IOException | NoSuchPaddingException | BadPaddingException |
                     InvalidKeyException | InvalidAlgorithmParameterException |
                     NoSuchAlgorithmException | KeyStoreException | IllegalBlockSizeException |
                     UnrecoverableKeyException | CertificateException | NoSuchProviderException e) {
                if (e instanceof JSONException) {
                    OpenpathLogging.e("error parsing json", e);
                    fail(
                        ErrorCode.SAVING_USER_DATA_JSON_EXCEPTION_ERROR
                            .toError(context, e), e);
                } else {
                    OpenpathLogging.e("error saving data", e);
                    fail(
                        ErrorCode.SAVING_USER_DATA_COMBINED_ERROR
                            .toError(context, e), e);
                }
                // Any failure in this block, after the opal was recorded, ends with
                // unprovisionUser for this opal with reason FATAL_ERROR.
                unprovision(opal, LogoutReason.FATAL_ERROR.code());
            }

            // Reached after success and after the catch above. Unlike fail(), it does not restart
            // scanning.
            provisioning = false;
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
            credentialStore.saveBatchUserAcuConfigs(userOpal, map);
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
        for (int i = 0; i < readerNames.size(); i++) {
            if (readerFilter.accepts(readerNames.keyAt(i))) {
                builder.append(readerNames.keyAt(i)).append(",");
            }
        }
        getSharedPreferences(prefsName + "-" + userOpal, Context.MODE_PRIVATE).edit().putString("readerIds", builder.toString()).commit();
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
        Collections.sort(lockdownPlans, new LockdownPlanComparator());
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
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("notificationType", "fixBle");
        intent.putExtra("op-notification", bundle);
        PendingIntent activity = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int identifier = getResources().getIdentifier("ic_notification", "mipmap", getPackageName());
        Notification.Builder builder = new Notification.Builder(this).setContentTitle(getString(R.string.op_fix_ble_notification_content_title)).setContentText(getString(R.string.op_fix_ble_notification_content_text)).setSmallIcon(identifier).setContentIntent(activity).setAutoCancel(true).setPriority(Notification.PRIORITY_DEFAULT);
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
        byte[] array = ByteBuffer.allocate(4).putInt(mobileId).array();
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
            PendingIntent broadcast = PendingIntent.getBroadcast(this, 1, new Intent(this, OpenpathAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long currentTimeMillis = System.currentTimeMillis();
            alarmManager.cancel(broadcast);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, currentTimeMillis + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, broadcast);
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
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // With the action buttons flag on, tapping the body fires the disable service intent, and
        // opening the app moves to an action button. With it off, tapping opens the launch
        // activity.
        Notification.Builder builder = new Notification.Builder(getApplicationContext()).setContentTitle(getString(config.getForegroundNotificationTitleRes())).setContentText(FeatureFlag.FOREGROUND_SERVICE_ACTION_BUTTONS.isEnabled() ? getString(R.string.op_foreground_service_content_text) : "Tap to open").setSmallIcon(config.getForegroundNotificationIconRes()).setContentIntent(FeatureFlag.FOREGROUND_SERVICE_ACTION_BUTTONS.isEnabled() ? buildPendingIntent(NotificationAction.DISABLE_SERVICE) : activity).setPriority(Notification.PRIORITY_MIN).setOngoing(true);
        if (FeatureFlag.FOREGROUND_SERVICE_ACTION_BUTTONS.isEnabled() && notificationService != null) {
            builder.addAction(notificationService.createLearnMoreAction(getApplicationContext(), R.drawable.ic_notification_icon_trans, getString(R.string.op_foreground_service_learn_more_button)));
            builder.addAction(new Notification.Action.Builder(R.drawable.ic_notification_icon_trans, getString(R.string.op_foreground_service_open_app_button), activity).build());
        }
        builder.setChannelId(foregroundChannelId);
        Notification build = builder.build();
        try {
            startForeground(foregroundNotificationId, build, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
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
            alarmManager.cancel(PendingIntent.getBroadcast(this, 1, new Intent(this, OpenpathAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /**
     * Pages through phone configs on mainHandler. Only the first request sends the stored headers;
     * later pages send an empty map. The loop stops when no next link is returned or the request
     * count reaches totalShardsCount, capped at 100. A missing or zero count still makes exactly
     * one request. Example: a count of 3 with next links on every page makes at most 3 requests.
     */
    private synchronized void fetchPhoneConfigs() {
        try {
            inProgress = true;
            credentialStore.loadPhoneConfigHashesAsync(userOpal).thenApplyAsync(headers -> {
                String authToken = getPulsarApiToken(userOpal);
                int orgId = Integer.parseInt(getOrgId(userOpal));
                int userId = Integer.parseInt(getOpalId(userOpal));
                String linkQuery = "";
                int attempts = 0;
                int totalShardsCount;
                do {
                    NetworkResponse response = networkService.pulsarGetPhoneConfigs(env, orgId, userId, credentialId, attempts > 0 ? new HashMap<>() : headers, authToken, linkQuery);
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
            }, runnable -> mainHandler.post(runnable)).thenAcceptAsync(result -> {
                OpenpathLogging.d("finished getting remote phone configs " + String.valueOf(result));
                dequeueSoftRefresh();
                // Tokens are fetched only after all config pages have succeeded.
                fetchEntryPermissionTokens();
            }, runnable -> mainHandler.post(runnable)).exceptionally(ex -> {
                OpenpathLogging.e("error at getting phone configs " + ex.getMessage());
                inProgress = false;
                dequeueSoftRefresh();
                return null;
            });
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
        for (int i = 0; i < readerEntryIds.size(); i++) {
            SparseArray sparseArray = readerEntryIds;
            if (((ArrayList) sparseArray.get(sparseArray.keyAt(i))).size() > 1) {
                sharedReaderIds.add(readerEntryIds.keyAt(i));
            }
        }
        return sharedReaderIds;
    }

    /**
     * Same paging rules as fetchPhoneConfigs. The reload runs through mainHandler only
     * after every token page has been stored.
     */
    private synchronized void fetchEntryPermissionTokens() {
        try {
            credentialStore.loadTokenRevisionsAsync(userOpal).thenApplyAsync(headers -> {
                String authToken = getPulsarApiToken(userOpal);
                int orgId = Integer.parseInt(getOrgId(userOpal));
                int userId = Integer.parseInt(getOpalId(userOpal));
                String linkQuery = "";
                int attempts = 0;
                int totalShardsCount;
                do {
                    NetworkResponse response = networkService.pulsarGetEntryPermissionTokens(env, orgId, userId, credentialId, attempts > 0 ? new HashMap<>() : headers, authToken, linkQuery);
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
            }, runnable -> mainHandler.post(runnable)).thenAcceptAsync(result -> {
                OpenpathLogging.d("finished getting remote permission tokens " + String.valueOf(result));
                mainHandler.post(reloadTokensAndAcuConfigs);
            }, runnable -> mainHandler.post(runnable));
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
                    ArrayList entryIds = (ArrayList) readerEntryIds.get(id);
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
            ArrayList credentials = (ArrayList) credentialStore.loadAwsCredentials().get(userOpal);
            if (credentials != null) {
                BasicSessionCredentials sessionCredentials = new BasicSessionCredentials((String) credentials.get(0), (String) credentials.get(1), (String) credentials.get(2));
                StaticCredentialsProvider provider = new StaticCredentialsProvider(sessionCredentials);
                logging.configureCloudWatch(userOpal, mobileId, provider);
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
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("general-user-specific-storage-mirgated", false);
    }

    // True once more than ten minutes have passed since the stored update time.
    private boolean isRefreshDue() {
        long lastUpdateTime = PreferenceStore.create(getApplicationContext(), prefsName + "-" + userOpal).getProvisionedAt();
        return System.currentTimeMillis() > lastUpdateTime + 600000L;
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
            if (this.credentialStore == null) {
                // Secure storage is created and initialized before the MQTT client, which takes it
                // as a dependency.
                this.credentialStore = new TitaniumSecurity(this);
                this.credentialStore.start();
            }
            if (this.mqttClient == null) {
                this.mqttClient = new MqttConnection(this, this.connectionListener, this.credentialStore);
                // Its handler thread must run before any connect, disconnect or reconnect.
                this.mqttClient.start();
            }
            if (this.permissionChecker == null) {
                this.permissionChecker = new SystemStatusProvider();
            }
            // udpClient stays null unless UDP_DEBUG is enabled; bleScanner is constructed with
            // whatever value it has.
            if (FeatureFlag.UDP_DEBUG.isEnabled() && this.udpClient == null) {
                this.udpClient = new UdpServer();
            }
            if (this.bleManager == null) {
                this.bleManager = new BleDeviceStore(this, this.bleListener, this.bleCallback, this.permissionChecker, this.udpClient);
            }
            if (this.motionDetector == null) {
                this.motionDetector = new MovementDetector(this, this.motionListener);
            }
            if (this.geofenceManager == null) {
                this.geofenceManager = new GeofenceManager(this, this.mainHandler, this.geofenceListener);
            }
            if (this.geolocationService == null) {
                this.geolocationService = new GeolocationProvider();
            }
            if (this.locationService == null) {
                this.locationService = new LocationService();
            }
            if (this.resourceChecker == null) {
                this.resourceChecker = new ResourceIdChecker();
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
            if (this.responseParser == null) {
                this.responseParser = new OpenpathResponseParser();
            }
            if (this.notificationService == null) {
                this.notificationService = new ForegroundNotificationActions();
            }
            if (FeatureFlag.AUDIO_FOCUS_LISTENER.isEnabled() && this.audioFocusService == null) {
                this.audioFocusService = new AudioFocusManager();
            }

            // register bluetooth state and location mode receivers
            if (this.bluetoothStateReceiverRegistered) {
                unregisterReceiver(this.bluetoothStateReceiver);
            }
            this.permissionChecker.setContextRegisteredReceiver(this, this.bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), false);
            this.bluetoothStateReceiverRegistered = true;
            // locationModeReceiverRegistered records that locationModeReceiver is registered and guards its
            // unregistration.
            if (this.locationModeReceiverRegistered) {
                unregisterReceiver(this.locationModeReceiver);
            }
            this.permissionChecker.setContextRegisteredReceiver(this, this.locationModeReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION), false);
            this.locationModeReceiverRegistered = true;

            // register network connection receiver
            if (this.connectivityReceiverRegistered) {
                unregisterReceiver(this.connectivityReceiver);
            }
            this.permissionChecker.setContextRegisteredReceiver(this, this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), false);
            this.connectivityReceiverRegistered = true;

            // register microphone mute receiver
            if (this.microphoneReceiverRegistered) {
                unregisterReceiver(this.microphoneReceiver);
            }
            this.permissionChecker.setContextRegisteredReceiver(this, this.microphoneReceiver, new IntentFilter(AudioManager.ACTION_MICROPHONE_MUTE_CHANGED), false);
            this.microphoneReceiverRegistered = true;

            // register battery receiver
            if (this.batteryReceiverRegistered) {
                unregisterReceiver(batteryReceiver);
            }
            IntentFilter batteryFilter = new IntentFilter();
            batteryFilter.addAction(Intent.ACTION_BATTERY_LOW);
            batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
            permissionChecker.setContextRegisteredReceiver(this, batteryReceiver, batteryFilter, false);
            this.batteryReceiverRegistered = true;
            // move old global preferences to user specific ones
            if (!isUserStorageMigrated()) {
                migrateUserPreferences();
            }
            SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
            this.autoOrgSwitch = prefs.getBoolean("autoOrgSwitchEnabled", false);
            String userOpal = prefs.getString("activeUserOpal", "");
            // An empty activeUserOpal means no user is loaded at startup.
            if (!userOpal.equals("")) {
                loadUser(userOpal);
            }
            kpiTracker.incAppStart();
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
            credentialStore.saveBatchUserAcuConfigs(this.userOpal, map);
        } catch (Exception exc) {
            OpenpathLogging.e("error saving batch phoneConfigs", exc);
        }
    }

    private HashMap loadTelmetiaCredentials() {
        HashMap data = new HashMap();
        try {
            // If loading fails, an empty map is returned.
            data = credentialStore.getTelmetiaCredentials(this.userOpal);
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
            this.credentialStore.loadAcuConfigsAsync(this.userOpal).thenAcceptAsync((acuConfigs) -> {
                this.credentialStore.loadAccessTokensAsync(this.userOpal).thenAcceptAsync((accessTokens) -> {
                    for (String acuConfig : acuConfigs.values()) {
                        updateAcuConfig(acuConfig);
                    }
                    for (String token : accessTokens.values()) {
                        storeToken(token);
                    }
                    // Removing any queued run before posting means repeated loads within 500 ms
                    // run the reload only once.
                    mainHandler.removeCallbacks(reloadTokensAndAcuConfigs);
                    mainHandler.postDelayed(reloadTokensAndAcuConfigs, 500);
                }, runnable -> mainHandler.post(runnable));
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
            JSONObject acuConfigs = (JSONObject) this.acuConfigs.get(acuId);
            JSONObject entryIds = acuConfigs.getJSONObject("entryId");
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
        String userOpal = oldSettings.getString("userOpal", "");
        if (userOpal.isEmpty()) {
            oldSettings.edit().putBoolean("general-user-specific-storage-mirgated", true).apply();
            return;
        }
        SharedPreferences settings = getSharedPreferences(prefsName + "-" + userOpal, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userOpal", userOpal);
        editor.putString("env", oldSettings.getString("env", ""));
        editor.putString("heliumEndpoint", oldSettings.getString("heliumEndpoint", ""));
        editor.putInt("credentialId", oldSettings.getInt("credentialId", 0));
        editor.putInt("mobileId", oldSettings.getInt("mobileId", 0));
        editor.putLong("userAwsCredentialsRefreshTime", oldSettings.getLong("userAwsCredentialsRefreshTime", 0));
        editor.putLong("userAwsCredentialsValidTime", oldSettings.getLong("userAwsCredentialsValidTime", 0));
        editor.putString("awsAtsEndpoint", oldSettings.getString("awsAtsEndpoint", ""));
        editor.putString("readerIds", oldSettings.getString("readerIds", ""));
        editor.putBoolean("alwaysScan", oldSettings.getBoolean("alwasScan", false));
        // When the old store lacks these keys, connectRssi and disconnectRssi supply the defaults.
        editor.putInt("connect-rssi", oldSettings.getInt("connect-rssi", this.connectRssi));
        editor.putInt("disconnect-rssi", oldSettings.getInt("disconnect-rssi", this.disconnectRssi));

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
            .putString("activeUserOpal", userOpal)
            .putString("userOpals", userOpal).apply();
        // The migrated flag is written on every path through this method.
        oldSettings.edit().putBoolean("general-user-specific-storage-mirgated", true).apply();
    }

    private ArrayList getAcuIdsForLockdownPlan(int lockdownPlanId) {
        verifyIds(this.lockdownPlanZones);
        verifyIds(this.zoneAcuIds);
        ArrayList<Integer> zoneIds = (ArrayList)this.lockdownPlanZones.get(lockdownPlanId);
        ArrayList<Integer> acuIds = new ArrayList<>();
        for (int zoneObjectId : zoneIds) {
            ArrayList<Integer> deviceZoneObjectIds = (ArrayList<Integer>)this.zoneAcuIds.get(zoneObjectId);
            for (int acuId : deviceZoneObjectIds) {
                // The contains check removes ACUs shared by several zones and keeps their
                // first-seen order.
                if (!acuIds.contains(acuId)) {
                    acuIds.add(acuId);
                }
            }
        }
        return acuIds;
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

    // AWS credentials are stored for the user in secure storage; an unreadable store counts as none.
    private boolean hasStoredCredentials(String opal) {
        try {
            return this.credentialStore.loadAwsCredentials().get(opal) != null;
        } catch (Exception exc) {
            OpenpathLogging.v("error getting user credentials");
            return false;
        }
    }

    private boolean mqttCredentialsExpired() {
        boolean credentialsExpired = true;
        try {
            // Having no stored entry for the user means the credentials are expired, whatever the
            // saved times say. Storage errors are only logged and fall through to the time check.
            if (this.credentialStore.loadAwsCredentials().get(this.userOpal) == null) {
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
            if ((!this.isPolling || this.awsCredentialsRefreshing) && !this.mqttClient.isConnected() && !this.mqttClient.connecting && (this.mqttClient.hasCredentials || hasStoredCredentials(this.userOpal))) {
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
        loadUserInfo();
        // Nothing below runs unless loadUserInfo produced a loaded user.
        if (hasActiveUser()) {
            loadUserSavedData();
            // The scanner keeps the readers that advertise the user's environment ("env").
            this.bleManager.setUser(this.env);
            this.mqttClient.clearCredentials();
            this.motionDetector.start();
            this.geofenceManager.start(this.userOpal);
            this.geolocationService.start();
            // The location mode follows the foreground state at load time.
            this.locationService.start(this, this.foreground ? LocationService.LocationUpdateMode.FOREGROUND : LocationService.LocationUpdateMode.BACKGROUND);
            startIfActive();
            if (this.telmetiaEnabled) {
                this.telmetiaService.init();
                configureTelmetia(loadTelmetiaCredentials());
            }
            this.networkService.start();
            if (FeatureFlag.AUDIO_FOCUS_LISTENER.isEnabled()) {
                this.audioFocusService.start();
                this.audioFocusService.addObserver(OpenpathForegroundService.class.getName(), new AudioFocusManager.FocusObserver() {
                    @Override
                    public void onFocusChanged(String focus) {
                        OpenpathLogging.v("audio focus changed " + focus);
                    }
                });
            }
            if (FeatureFlag.UDP_DEBUG.isEnabled()) {
                this.udpClient.start();
            }
            reloadUser();
            addSoftRefresh();
            // User settings are fetched only when no user data is cached.
            if (PreferenceStore.getUserSettings(getApplicationContext(), prefsName, userOpal) == null) {
                postSyncTask(UserSettingsRefreshType.REGULAR);
            }
            this.kpiTracker.incReadWriteUserData();
            SharedPreferences settings = getSharedPreferences(prefsName + "-" + this.userOpal, MODE_PRIVATE);
            this.lastRefreshTime = settings.getLong("userAwsCredentialsRefreshTime", 0);
            this.awsValidityMillis = settings.getLong("userAwsCredentialsValidTime", 0);
            OpenpathLogging.v("loaded mqtt times " + this.lastRefreshTime + " " + this.awsValidityMillis);
            String atsEndpoint = settings.getString("awsAtsEndpoint", "");
            // Stored credentials are reused only when they are unexpired and an endpoint was
            // saved; otherwise new credentials are requested.
            // Started in both branches: the refresh below reconnects the client when it answers.
            this.mqttClient.start();
            if (!mqttCredentialsExpired() && !atsEndpoint.equals("")) {
                updateMqttCredentials(atsEndpoint);
                if (FeatureFlag.CLOUD_WATCH_LOGS.isEnabled()) {
                    updateCloudwatchCredentials();
                }
                onMqttCredentialsRefreshed();
            } else {
                refreshMqttCredentials();
            }
        }
    }

    private void onMqttCredentialsRefreshed() {
        OpenpathLogging.v("refreshed mqtt credentials " + this.awsCredentialsRefreshing);
        // Credentials arrived, so the pending timeout must not fire, and the retry count restarts
        // the backoff at its base delay.
        this.mainHandler.removeCallbacks(this.mqttCredentialsTimeoutTask);
        this.mqttCredentialsRetryCount = 0;
        this.isPolling = false;
        // schedule the next refresh when the credentials run out
        if (!this.awsCredentialsRefreshing) {
            // The next credential request is scheduled after the validity period. If a refresh was
            // already in progress, it is requested right away instead.
            this.mainHandler.postDelayed(this::refreshMqttCredentials, this.awsValidityMillis);
        } else {
            refreshMqttCredentials();
        }
        // The flag is cleared only after the branch above, so the branch sees the value it had on
        // entry.
        this.awsCredentialsRefreshing = false;
    }

    private boolean isLockOffline(int entryId) {
        // Only entries present in entryGroups are checked; any other entry reports online.
        if (this.entrySKUs.get(entryId) != null && this.telmetiaService != null) {
            JSONObject entry = getEntryObject(entryId);
            return this.telmetiaService.isLockOffline(entry);
        }
        return false;
    }

    private synchronized void refreshMqttCredentials() {
        boolean online = isNetworkConnected();
        boolean hasCredentials = hasStoredCredentials(this.userOpal);
        OpenpathLogging.v("refresh mqtt credentials " + this.awsCredentialsRefreshing + " " + online + " " + !hasCredentials);
        // A refresh is started only when the device is online and no valid credentials are stored
        // for the user; otherwise nothing is scheduled or posted.
        if (online && (!hasCredentials || mqttCredentialsExpired())) {
            // Removing the pending timeout before posting a new one keeps at most one credentials
            // timeout queued.
            this.mainHandler.removeCallbacks(this.mqttCredentialsTimeoutTask);
            this.isPolling = true;
            // exponential backoff for the timeout
            int delay = (int) Math.pow(2.0, this.mqttCredentialsRetryCount) * 30000;
            this.mainHandler.postDelayed(this.mqttCredentialsTimeoutTask, delay);
            this.handler.post(new RefreshCredentialsTask());
        }
    }

    boolean isAutoOrgSwitchEnabled() {
        return getSharedPreferences(OpenpathForegroundService.prefsName, Context.MODE_PRIVATE).getBoolean("autoOrgSwitchEnabled", false);
    }

    ArrayList getAuthorizationStatuses() {
        ArrayList settings = new ArrayList();
        // Without a permission checker the list is empty. Each status is 1 when the permission is
        // held and -1 otherwise.
        if (permissionChecker != null) {
            settings.add(new OpenpathAuthorizationStatus("location",
                    permissionChecker.isPermissionGranted(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") ? 1 : -1));
            settings.add(new OpenpathAuthorizationStatus("microphone", permissionChecker.isPermissionGranted(getApplicationContext(), "android.permission.RECORD_AUDIO") ? 1 : -1));
            settings.add(new OpenpathAuthorizationStatus("bluetooth",
                    permissionChecker.isPermissionGranted(getApplicationContext(), "android.permission.BLUETOOTH_SCAN") ? 1 : -1));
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
            refreshMqttCredentials();
        }
    }

    private void reloadItems() {
        try {
            // items is replaced before it is rebuilt. A failure partway leaves it holding only the
            // items added so far.
            items = new ArrayList();

            ArrayList sharedReaderIds = findSharedReaderIds();
            boolean hasCameraFeature = PreferenceStore.getHasVideoScopesForUser(getApplicationContext(), prefsName, userOpal);

            for (Integer key : (ArrayList<Integer>) sharedReaderIds) {
                int acuId = readerAcuIds.get(key);
                String name = (String) readerNames.get(key);
                String description = (String) readerDescriptions.get(key);
                boolean inRange = bleManager.getCallback(key) != null && bleManager.getCallback(key).isActive();
                ArrayList<ArrayList<String>> cameraIds = new ArrayList();
                ArrayList ids = (ArrayList) readerEntryIds.get(key);
                for (Integer id : (ArrayList<Integer>) ids) {
                    if (entrySKUs.get(id) != null) {
                        String groupName = (String) entrySKUs.get(id);
                        boolean empty = groupName.isEmpty();
                    }
                    cameraIds.add((ArrayList) entryCameras.get(id));
                }
                // Takes the color of the reader's first entry, so ids must be non-empty. An empty
                // or missing list throws, which aborts the whole reload before sendItems.
                String color = (String) entryColors.get((Integer) ids.get(0));
                ArrayList<Integer> authIds = new ArrayList(Collections.singletonList(key));
                boolean entriesContainCameras = this.haveSameCameraIds(cameraIds);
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
                boolean hasGroup = entrySKUs.get(key) != null && !((String) entrySKUs.get(key)).isEmpty();
                String color = (String) entryColors.get(key);

                ArrayList cameraList = getEntryCameraIds(key, hasCameraFeature);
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
            String acuOpal = getOpalId(s);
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
        SharedPreferences sharedPrefs = getSharedPreferences(OpenpathForegroundService.prefsName, Context.MODE_PRIVATE);
        // Splitting an absent value yields one empty element, which the isEmpty checks below skip.
        String[] userOpals = sharedPrefs.getString("userOpals", "").split(",");
        HashMap allReaderIds = new HashMap();
        for (String key : userOpals) {
            if (!key.isEmpty()) {
                SharedPreferences otherPrefs = getSharedPreferences(OpenpathForegroundService.prefsName + "-" + key, Context.MODE_PRIVATE);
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
        readerUserOpals = allReaderIds;
    }

    private void dequeueSoftRefresh() {
        OpenpathLogging.d("removing softRefresh call");

        // The head of the queue is removed and the queue reprocessed under the service lock. A
        // null or empty queue is left alone.
        synchronized (lock) {
            if (pendingQueue != null && pendingQueue.size() > 0) {
                pendingQueue.removeFirst();
                OpenpathLogging.d("softRefresh queue size " + pendingQueue.size());
                processQueue();
            }
        }
    }

    private void reloadUser() {
        try {
            OpenpathUserSettings newSettings = OpenpathUserSettings.fromJson(PreferenceStore.getUserSettings(getApplicationContext(), prefsName, userOpal));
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
            credentialStore.saveBatchUserAccessTokens(userOpal, tokensMap);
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

    HashMap getLogFiles() throws IOException {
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
            return new OpenpathNfcStatus(ErrorCode.HARDWARE_SERVICE_NFC_ERROR.toError(getApplicationContext(), null));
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
        checkInternetConnection();
        broadcastLocationStatus();
        broadcastBatteryOptimization();
        notifyMicrophoneStatus();
        notifyNotificationStatus();
        // The saved intent is handled once and then cleared, so a later flush does not repeat it.
        if (lastIntent != null) {
            handleNotificationIntent(lastIntent);
            lastIntent = null;
        }

        if (notificationService != null) {
            for (NotificationAction action : (ArrayList<NotificationAction>) notificationService.getNotificationActions()) {
                notifyNotificationAction(action);
            }
            notificationService.clearNotificationActionsQueue();
            notifyListener(true);
            sendNearbyItemUnlockNotifications();
        }
        // Every flush ends by scheduling the next regular refresh.
        postSyncTask(UserSettingsRefreshType.REGULAR);
    }

    OpenpathSdkVersion getSdkVersion() {
        return new OpenpathSdkVersion("0.5.0");
    }

    boolean readStopWithTaskSetting() {
        kpiTracker.incReadWriteUserData();
        SharedPreferences sharedPrefs = getSharedPreferences(OpenpathForegroundService.prefsName, Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean("stop-with-task", false);
    }

    double getTimeSeconds() {
        double timeMs = (double) System.currentTimeMillis();
        // Fractional seconds are kept. For example, 1500 ms gives 1.5.
        return timeMs / 1000;
    }

    ArrayList getTitaniumErrors() {
        ArrayList list = new ArrayList();
        try {
            for (ErrorCode error : ErrorCode.values()) {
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
        return credentialStore.loadApiTokens();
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
            isPresent = credentialStore.getNfcCredential(userOpal) != null;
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

    void disableReaderErrorNotifications(final int readerId) {
        OpenpathLogging.v("disabling error notifications for reader " + readerId);
        kpiTracker.incReadWriteUserData();
        PreferenceStore.clearReaderErrorNotification(getApplicationContext(), prefsName + "-" + userOpal, readerId);
    }

    // a null user opal unprovisions every stored user
    void unprovision(String targetOpal, int reasonCode) {
        try {
            if (targetOpal != null) {
                // Remote unprovision is tried only for a user-initiated logout with the flag on.
                // On failure the local data is kept, and the error depends on whether the user
                // exists locally.
                if (FeatureFlag.REMOTE_UNPROVISION.isEnabled()
                        && reasonCode == LogoutReason.USER_INITIATED_LOGOUT.code() && !checkRemoteUnprovisioning(targetOpal)) {
                    OpenpathError error = (PreferenceStore.containsUserOpal(getApplicationContext(), prefsName, targetOpal)
                            ? ErrorCode.UNPROVISION_MOBILE_HELIUM_API_ERROR
                            : ErrorCode.UNPROVISION_MOBILE_USER_NOT_FOUND_ERROR)
                            .toError(getApplicationContext(), null);
                    eventHandler.onUnprovisionResponse(new OpenpathUnprovisionResponse(error));
                    return;
                }
                clearUserData(targetOpal);
                kpiTracker.incReadWriteUserData();
                eventHandler.onUnprovisionResponse(new OpenpathUnprovisionResponse(targetOpal, reasonCode, LogoutReason.getDescription(reasonCode)));
            } else {
                SharedPreferences sharedPrefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                ArrayList userOpals = PreferenceStore.getUserOpals(getApplicationContext(), prefsName);
                // A remote unprovision failure stops the loop. Users handled before it stay
                // unprovisioned, and the stored user list and app data are left as they are.
                for (String opal : (ArrayList<String>) userOpals) {
                    if (FeatureFlag.REMOTE_UNPROVISION.isEnabled()
                            && reasonCode == LogoutReason.USER_INITIATED_LOGOUT.code() && !checkRemoteUnprovisioning(opal)) {
                        OpenpathError error = ErrorCode.UNPROVISION_MOBILE_HELIUM_API_ERROR.toError(getApplicationContext(),
                                null);
                        eventHandler.onUnprovisionResponse(new OpenpathUnprovisionResponse(error));
                        return;
                    }
                    clearUserData(opal);
                    kpiTracker.incReadWriteUserData();
                    eventHandler.onUnprovisionResponse(new OpenpathUnprovisionResponse(opal, reasonCode, LogoutReason.getDescription(reasonCode)));
                }
                // With no stored users, an error is reported and neither the preferences nor the
                // app data are touched.
                if (userOpals.isEmpty()) {
                    OpenpathError error = ErrorCode.UNPROVISION_MOBILE_NO_USERS_FOUND_ERROR.toError(getApplicationContext(),
                            null);
                    eventHandler.onUnprovisionResponse(new OpenpathUnprovisionResponse(error));
                    return;
                }
                // The user list and active user are cleared only after every user in it has been
                // unprovisioned.
                sharedPrefs.edit().putString("userOpals", "").putString("activeUserOpal", "").apply();
                try {
                    credentialStore.deleteAllData();
                } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
                    OpenpathLogging.e("failed to clear app data", e);
                }
            }
        } catch (Exception e) {
            OpenpathLogging.e("failed to unprovision userOpal " + targetOpal + " reasonCode " + reasonCode, e);
            OpenpathError error = ErrorCode.UNPROVISION_MOBILE_GENERAL_ERROR.toError(getApplicationContext(),
                    e);
            eventHandler.onUnprovisionResponse(new OpenpathUnprovisionResponse(error));
        }
    }

    HashMap searchTelmetiaDevices() {
        try {
            return credentialStore.getTelmetiaPayload(userOpal);
        } catch (Exception e) {
            OpenpathLogging.e("got error searching for Telmetia device");
            // Errors are logged and turned into an empty map, so callers always get a map.
            return new HashMap();
        }
    }

    void loadUserInfo() {
        kpiTracker.incReadWriteUserData();
        SharedPreferences sharedPrefs = getSharedPreferences(OpenpathForegroundService.prefsName, Context.MODE_PRIVATE);
        // Nothing is loaded unless an active user is stored. Fields keep their previous values.
        if (sharedPrefs.contains("activeUserOpal")) {
            String userOpal = sharedPrefs.getString("activeUserOpal", "");
            // Per-user settings live in a separate preferences file named prefsName + "-" + user
            // opal.
            SharedPreferences settings = getSharedPreferences(OpenpathForegroundService.prefsName + "-" + userOpal, Context.MODE_PRIVATE);
            env  = settings.getString("env", null);
            this.userOpal = settings.getString("userOpal", null);
            apiBaseUrl = settings.getString("heliumEndpoint", null);
            // Falls back to updateHeliumEndpoint when no endpoint has been stored for this user.
            if (apiBaseUrl == null) {
                updateHeliumEndpoint();
            }
            credentialId = settings.getInt("credentialId", -1);
            mobileId = settings.getInt("mobileId", -1);
            keyBytes = buildIdBytes();
            OpenpathLogging.v("loaded user info " + env + " " + this.userOpal + " " + credentialId + " " + mobileId);

            Map<String,?> keys = settings.getAll();

            for(Map.Entry<String,?> entry : keys.entrySet()){
                // Keys of the form "entry-notification-<id>" and "reader-notification-<id>" carry
                // per-entry and per-reader flags. A non-numeric suffix makes parseInt throw out of
                // this method.
                if (entry.getKey().startsWith("entry-notification-")) {
                    int entryId = Integer.parseInt(entry.getKey().replace("entry-notification-", ""));
                    entryNotificationsEnabled.put(entryId, settings.getBoolean(entry.getKey(), false));
                } else if (entry.getKey().startsWith("reader-notification-")) {
                    int readerId = Integer.parseInt(entry.getKey().replace("reader-notification-", ""));
                    readerNotificationsEnabled.put(readerId, settings.getBoolean(entry.getKey(), false));
                }
            }
            connectRssi = settings.getInt("connect-rssi", connectRssi);
            disconnectRssi = settings.getInt("disconnect-rssi", disconnectRssi);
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

        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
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

        userAgent = bleCallback.getUserAgent();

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
        // Unless stop-with-task is set, the system restarts the service and redelivers the last intent.
        OpenpathLogging.v("service on start");

        kpiTracker.incAlarmEvent();

        initialize();
        if (!readStopWithTaskSetting()) {
            OpenpathLogging.v("service starting sticky");
            return START_REDELIVER_INTENT;
        } else {
            OpenpathLogging.v("service starting not sticky");
            return START_NOT_STICKY;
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
            foregroundStarted = false;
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
            postSyncTask(UserSettingsRefreshType.REFRESH_USER_SETTINGS);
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

    void switchUser(String opal) {
        OpenpathLogging.v("switch user to " + opal);

        boolean success = false;
        // A user who is already both the stored active user and the loaded one succeeds without
        // reloading.
        boolean activeUser = PreferenceStore.getActiveUserOpal(getApplicationContext(), prefsName).equals(opal);
        if (activeUser && opal.equals(this.userOpal)) {
            success = true;
        }

        OpenpathError error = null;
        // An unknown user sets the error and skips the reload, so the response carries the error.
        if (!PreferenceStore.containsUserOpal(getApplicationContext(), prefsName, opal)) {
            error = ErrorCode.USER_SWITCH_USER_NOT_FOUND_ERROR.toError(getApplicationContext(), null);
        }

        // Order matters: loaded data is cleared before the new user is loaded, then refreshed.
        if (error == null && !success) {
            clearUserLoadedData();
            loadUser(opal);
            softRefresh();
            success = true;
        }

        // Without an event handler the switch still happens, but no response or analytics property
        // is sent.
        if (eventHandler != null) {
            kpiTracker.incJavascriptEvent();
            if (success) {
                OpenpathSwitchUserResponse response = new OpenpathSwitchUserResponse(opal);
                setAnalyticsUserProperty("op_user_id", getOpalId(opal));
                setAnalyticsUserProperty("org_id", getOrgId(opal));
                eventHandler.onSwitchUserResponse(response);
            } else {
                OpenpathSwitchUserResponse response = new OpenpathSwitchUserResponse(error);
                response.setUserOpal(opal);
                eventHandler.onSwitchUserResponse(response);
            }
        }
    }

    void requestAudioFocus() {
        try {
            OpenpathLogging.v("requesting audio focus");
            if (FeatureFlag.AUDIO_FOCUS_LISTENER.isEnabled() && audioFocusService != null) {
                audioFocusService.requestAudioFocus(getApplicationContext());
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
            refreshMqttCredentials();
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
        // The endpoint is derived from env and stored under heliumEndpoint in the per-user
        // preferences file prefsName-userOpal.
        apiBaseUrl = "https://helium." + env + ".accessvendor.example";
        getSharedPreferences(prefsName + "-" + userOpal, Context.MODE_PRIVATE).edit().putString("heliumEndpoint", apiBaseUrl).commit();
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

            credentialStore.saveBatchUserAccessTokens(userOpal, tokensByAcu);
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
        if (bluetoothStateReceiverRegistered) {
            unregisterReceiver(bluetoothStateReceiver);
            bluetoothStateReceiverRegistered = false;
        }

        if (connectivityReceiverRegistered) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiverRegistered = false;
        }

        if (locationModeReceiverRegistered) {
            unregisterReceiver(locationModeReceiver);
            locationModeReceiverRegistered = false;
        }

        if (microphoneReceiverRegistered) {
            unregisterReceiver(microphoneReceiver);
            microphoneReceiverRegistered = false;
        }

        if (batteryReceiverRegistered) {
            unregisterReceiver(batteryReceiver);
            batteryReceiverRegistered = false;
        }

        if (motionDetector != null) {
            motionDetector.close();
        }

        if (geofenceManager != null) {
            geofenceManager.stop();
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

        if (geolocationService != null) {
            geolocationService.close();
        }

        if (locationService != null) {
            locationService.close();
        }

        if (resourceChecker != null) {
            resourceChecker = null;
        }

        if (telmetiaEnabled && telmetiaService != null) {
            telmetiaService.close();
        }

        if (networkService != null) {
            networkService.close();
        }

        if (notificationService != null) {
            notificationService.clearQueues();
            notificationService = null;
        }

        if (credentialStore != null) {
            credentialStore.shutdown();
        }

        if (FeatureFlag.AUDIO_FOCUS_LISTENER.isEnabled() && audioFocusService != null) {
            audioFocusService.close();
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
            cloudRetryTimer.terminate();
        }

        if (bleApi != null) {
            bleApi.terminate();
        }

        if (ioCallback != null) {
            ioCallback.terminate();
        }

        // The static instance is cleared last, after everything it exposes has been stopped.
        instance = null;
    }

    boolean hasBackgroundLocationPermission() {
        return checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    private void sendNearbyItemUnlockNotifications() {
        try {
            // Returns quietly until an event handler and a ready notificationService both exist. Then
            // one "batch" unlock request is sent per nearby relay device.
            if (eventHandler == null || notificationService == null) {
                return;
            }
            if (!notificationService.isReadyToSendNearbyItemUnlockNotifications()) {
                OpenpathLogging.d("not ready to send nearby item unlock notifications yet");
                return;
            }
            HashMap nearbyRelayDevices = notificationService.getAndClearNearbyItemUnlockNotifications();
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
        // foregroundStarted false.
        if (hasActiveUser() && !readStopWithTaskSetting() && !foregroundStarted) {
            startForegroundNotification();
        }
    }

    // Among the ACUs serving the entry, uses the one whose reader connected first.
    String findEarliestOtpCode(int entryId) {
        // Each ACU is listed once, even when the entry appears several times under it.
        ArrayList<Integer> matchingAcus = new ArrayList<Integer>();
        for (int x = 0; x < readerEntryIds.size(); x++) {
            int acuId = readerEntryIds.keyAt(x);
            for (Integer entry : (ArrayList<Integer>) readerEntryIds.get(acuId)) {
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
            // Readers without a callback or whose getConnectedSince is -1 are skipped. Ties keep
            // the ACU met first.
            if (bleCallback == null || bleCallback.getConnectedSince() == -1) {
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
                wifiConnected = true;
                wifiSsid = ssid;
            } else {
                wifiConnected = false;
                wifiSsid = null;
            }
        }
        OpenpathLogging.v("check wifi " + wifiConnected + " " + wifiSsid);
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
        getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean("stop-with-task", value).commit();
        // true stops the foreground notification and alarm but leaves the service running. false
        // posts the notification again only if a user is active.
        if (value) {
            foregroundStarted = false;
            stopForeground(true);
            cancelAlarm();
        } else {
            startIfActive();
        }

    }

    /**
     * Starts or stops BLE scanning depending on the current scanning conditions
     */
    void checkScanning() {
        OpenpathLogging.v("checkScanning ble enabled " + bleManager.isBleEnabled());
        if (bleManager.isBleEnabled()) {
            boolean hasPermissions = permissionChecker.hasBluetoothRequiredPermissions(getApplicationContext());
            boolean canScan = hasPermissions && isCaChainPresent(TitaniumSecurity.ChainTarget.USER) && userOpal != null && !provisioning;
            // && binds tighter than ||, so motion or active BLE only counts inside the geofence,
            // while foreground or alwaysScan alone is enough. Every case still needs canScan. For
            // example, foreground true, outside the geofence and not moving scans whenever canScan
            // holds.
            final boolean shouldScan = ((motionDetector.isInMotion() || bleActive) && isGeofenced
                    || foreground || alwaysScan) && canScan;

            OpenpathLogging.v("in motion " + motionDetector.isInMotion() + " foreground " +
                    foreground + " ble active " + bleActive + " in geofence " + isGeofenced +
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
        return started && userOpal != null && !provisioning && !isPolling && (foreground || isGeofenced) && lastRefreshTime != -1;
    }

    /**
     * Returns a list of the readers in range
     */
    ArrayList getReadersInRange(int rssiThreshold) {
        try {
            // Any lookup failure yields an empty list. Readers without a stored name get a null
            // name.
            ArrayList readers = bleManager.findReadersInRange(rssiThreshold);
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
            HashMap credentials = credentialStore.loadAwsCredentials();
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
        boolean twoFactor = permissionChecker.areNotificationsPaused(getApplicationContext());
        return factor + (twoFactor ? "two" : "one") + "-factor";
    }

    String getPulsarApiToken(String userOpal) {
        OpenpathLogging.v("getUserPulsarApiToken");
        // The token is looked up by the user opal passed in.
        try {
            return getUserApiToken(userOpal);
        } catch (Exception e) {
            OpenpathLogging.e("error getting user api token", e);
            return null;
        }
    }

    /**
     * Attempt to remotely unprovision the user
     */
    private boolean checkRemoteUnprovisioning(String userOpal) {
        try {
            // check if remote unprovisioning is needed
            if (PreferenceStore.containsUserOpal(getApplicationContext(), prefsName, userOpal)) {

                OpenpathLogging.d("check remote unprovisioning");
                String environment = PreferenceStore.getUserEnvironment(getApplicationContext(), prefsName, userOpal);
                int credentialId = PreferenceStore.getCredentialId(getApplicationContext(), prefsName, userOpal);

                int orgId = Integer.parseInt(getOrgId(userOpal));
                int userId = Integer.parseInt(getOpalId(userOpal));
                int mobileId = PreferenceStore.getMobileId(getApplicationContext(), prefsName, userOpal);
                String userApiToken = getUserApiToken(userOpal);

                NetworkResponse response = networkService.uprovisionUser(environment, orgId, userId, credentialId, mobileId, userApiToken);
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

    void provision(String appName, String setupToken) {
        kpiTracker.incReadWriteUserData();
        // commit writes synchronously, so the value is stored before ProvisionTask is posted.
        getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString("app-name", appName).commit();
        handler.post(new ProvisionTask(setupToken));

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
            refreshMqttCredentials();
        }
    }

    void updateItemsInRange(int readerId) {
        // update the reader and its entries in range
        BleCallback callback = bleManager.getReader(readerId);
        ArrayList changedItems = new ArrayList();
        // The reader item itself is updated only when the reader serves more than one entry. With
        // a single entry, only that entry's item changes.
        if (readerEntryIds.indexOfKey(readerId) >= 0) {

            if (((ArrayList) readerEntryIds.get(readerId)).size() > 1) {
                OpenpathItem reader = findItem(readerId, "reader");
                if (reader != null) {
                    if (reader.isInRange != callback.isInRange()) {
                        reader.isInRange = callback.isInRange();
                        changedItems.add(reader);
                    }
                }
            }

            for (Integer entryId : (ArrayList<Integer>) readerEntryIds.get(readerId)) {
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
            kpiTracker.incJavascriptEvent();
            eventHandler.onItemsUpdated(changedItems);
        }
    }

    private ArrayList getReaderIdsForLockdownPlan(int lockdownPlanId) {
        ArrayList acuIds = getAcuIdsForLockdownPlan(lockdownPlanId);
        ArrayList readerIds = new ArrayList();
        // Collects distinct readerAcuIds keys (reader ids) whose value equals one of the plan's ACU
        // ids, in ACU-list order.
        for (Integer acuId : (ArrayList<Integer>) acuIds) {
            for (int i = 0; i < readerAcuIds.size(); i++) {
                int readerId = readerAcuIds.keyAt(i);
                if (readerAcuIds.get(readerId) == acuId) {
                    if (!readerIds.contains(readerId)) {
                        readerIds.add(readerId);
                    }
                }
            }
        }
        return readerIds;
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
        kpiTracker.incJavascriptEvent();
        eventHandler.onSoundStatusChanged(status);
    }

    private String getOrgId(String opal) {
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
        if (locationService != null && geolocationService != null && geofenceManager != null) {
            locationService.setResultListener(geolocationService.getTag(), geolocationService.getObserver());
            locationService.setResultListener(geofenceManager.getTag(), geofenceManager.getLocationListener());
        }
    }

    void batchTriggerLockdownPlan(int lockdownPlanId, int batchId, int retryDuration) {
        ArrayList readerIds = getReaderIdsForLockdownPlan(lockdownPlanId);
        ArrayList acuIds = getAcuIdsForLockdownPlan(lockdownPlanId);
        int bleReaderId = findConnectedDevice(readerIds);
        int wifiAcuId = findActiveAcuId(acuIds, bleReaderId);
        OpenpathLogging.d("batchTriggerLockdownPlan " + lockdownPlanId + " " + batchId + " " + bleReaderId + " " + wifiAcuId);
        // The batch is registered under batchId before any request is sent. Its token and
        // address are null and its device id is -1.
        BatchItem batchRequest = new BatchItem(batchId, null, null, -1);
        batchRequests.put(batchId, batchRequest);

        try {
            String objectUrl = "/lockdownPlans/" + lockdownPlanId + "/trigger";
            TreeMap payload = new TreeMap();
            HashMap headers = new HashMap();
            // Unlock timestamp in whole seconds since the epoch, as a decimal string.
            String unlockTimestamp = System.currentTimeMillis() / 1000L + "";
            headers.put("X-OP-UNLOCK-TIMESTAMP", unlockTimestamp);

            // The reader request is sent only when a reader was found. A missing ACU id
            // stops after it, and then no entry or cloud request is made.
            if (bleReaderId != -1) {
                submitBleApiRequest(objectUrl, headers, buildRequestBody(batchId, payload), bleReaderId, batchId, retryDuration);
            }

            if (wifiAcuId == -1) {
                OpenpathLogging.d("could not find acu id");
                return;
            }
            enqueueWifiApi(objectUrl, headers, buildRequestBody(batchId, payload), wifiAcuId, batchId, retryDuration);
            // lockdownPlanId is added to the payload only after both request bodies were built
            // from it.
            payload.put("lockdownPlanId", lockdownPlanId);
            submitCloudApiRequest("triggerLockdownPlan", payload, wifiAcuId, batchId, retryDuration);
        } catch (JSONException e) {
            OpenpathLogging.e("json exception", e);
        }
    }

    ArrayList getReaderIdsForEntry(int entryId) {
        ArrayList readerIds = new ArrayList();
        // Each ACU is added at most once. The inner loop stops at the first matching entry,
        // whether or not the opal check passes.
        for (int i = 0; i < readerEntryIds.size(); i++) {
            int acuId = readerEntryIds.keyAt(i);
            ArrayList entries = (ArrayList) readerEntryIds.get(acuId);
            if (entries != null) {
                for (int j = 0; j < entries.size(); j++) {
                    Integer entry = (Integer) entries.get(j);
                    if (entry == entryId) {
                        if (entryMatchesOpal(readerAcuIds.get(acuId), entryId)) {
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

    void enableReaderErrorNotifications(int readerId) {
        OpenpathLogging.v("enabling error notifications for reader " + readerId);
        kpiTracker.incReadWriteUserData();
        PreferenceStore.enableReaderErrorNotification(getApplicationContext(), prefsName + "-" + userOpal, readerId);
    }

    private void postSyncTask(UserSettingsRefreshType action) {
        Runnable task = new SyncTask(action);
        // The action runs 500 ms later on the main handler.
        handler.postDelayed(task, 500);
    }

    int getReaderIdForEntry(int entryId) {
        // Returns the ACU whose entry list first contains the entry, or -1 when the opal check
        // fails for it or no list contains it.
        for (int i = 0; i < readerEntryIds.size(); i++) {
            int acuId = readerEntryIds.keyAt(i);
            ArrayList entries = (ArrayList) readerEntryIds.get(acuId);
            for (Integer entry : (ArrayList<Integer>) entries) {
                if (entry == entryId) {
                    if (entryMatchesOpal(readerAcuIds.get(acuId), entryId)) {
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

    private String getOpalId(String opal) {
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
            networkService.ozoneSendLocation(env, entryAcuIds.get(readerId), geolocationService.getProximity(), getOrgId(userOpal));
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
        boolean isNotificationOn = permissionChecker.areNotificationsEnabled(getApplicationContext());
        boolean isNotificationPaused = permissionChecker.areNotificationsPaused(getApplicationContext());
        String notificationPermissionSetting = permissionChecker.getNotificationPermissionSetting(getApplicationContext());
        OpenpathLogging.v("isNotificationOn " + isNotificationOn + " isNotificationPaused " + isNotificationPaused + " notificationPermissionSetting " + notificationPermissionSetting);
        OpenpathNotificationStatus status = new OpenpathNotificationStatus(isNotificationOn, isNotificationPaused, notificationPermissionSetting);
        kpiTracker.incJavascriptEvent();
        eventHandler.onNotificationStatusChanged(status);
    }

    /**
     * Returns the stored user api token for the given user
     */
    String getUserApiToken(String userOpal) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        OpenpathLogging.v("getUserApiToken");
        HashMap tokens = credentialStore.loadApiTokens();
        return (String) tokens.get(userOpal);
    }

    void sendFeedback(String subject, String message, String messageJson) {
        Runnable task = new SendFeedbackTask(subject, message, messageJson);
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
                new ConfigureListener(idToken, accessToken, integrationId)
        );
    }

    void setReaderNotificationsEnabled(boolean enabled, int readerId) {
        OpenpathLogging.v((enabled ? "enabling" : "disabling") + " notifications for reader " + readerId);
        readerNotificationsEnabled.put(readerId, enabled);
        kpiTracker.incReadWriteUserData();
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
                if (!inProgress) {
                    processQueue();
                }
            }
            OpenpathLogging.d("softRefresh queue size " + pendingQueue.size());
        }
    }

    private void notifyListener(boolean success) {
        // Without a listener the result is dropped.
        if (notificationService != null) {
            notificationService.setIsReadyToSendNearbyItemUnlockNotifications(success);
        }
    }

    boolean hasBackgroundIndicator() {
        return foregroundStarted;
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

    void cloudUnlock(final int entryId, final int requestId, final int itemId, final String itemType) {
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
                searchTelmetiaDevice(entryId, requestId, itemId, itemType);
            } else {
                telmetiaService.cloudUnlock(env, entryId, lockId, mobileId, getProximityProof(entryAcuIds.get(entryId), entryId), credentialStore.getTelmetiaPayload(userOpal).get("payload"), networkService, new CloudUnlockRequestListener() {
                    @Override
                    public void onSuccess() {
                        OpenpathLogging.d("Telmetia cloud unlock success");
                        // Success carries no message texts, only the 200 codes.
                        sendUnlockResponse(requestId, 200, 200, itemId, itemType,  "", "", "", "", "", "", "");
                    }

                    @Override
                    public void onTimeout() {
                        OpenpathLogging.e("got timeout for cloud unlock");
                        searchTelmetiaDevice(entryId, requestId, itemId, itemType);
                    }

                    @Override
                    public void onError() {
                        OpenpathLogging.e("got error for cloud unlock");
                        searchTelmetiaDevice(entryId, requestId, itemId, itemType);
                    }

                    @Override
                    public void onAuthorizationError(int code) {
                        OpenpathLogging.d("got authorization error for cloud unlock");
                        sendUnlockResponse(requestId, 400, code, itemId, itemType,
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
            searchTelmetiaDevice(entryId, requestId, itemId, itemType);
        }
    }

    // Configures the Telmetia SDK; once it is configured, the user is authenticated (the device
    // enrolled) and the rights are fetched.
    private class ConfigureListener implements ConfigureSDKResultListener {
        private final String idToken;
        private final String accessToken;
        private final String integrationId;

        ConfigureListener(String idToken, String accessToken, String integrationId) {
            this.idToken = idToken;
            this.accessToken = accessToken;
            this.integrationId = integrationId;
        }

        @Override
        public void onSuccess() {
            OpenpathLogging.d("Telmetia SDK configured, integrationId = " + integrationId);
            telmetiaService.authenticateWithMobileAccessSDK(userOpal, idToken, accessToken, integrationId,
                    new EnrollDeviceResultListener() {
                        @Override
                        public void onSuccess(String keyId) {
                            PreferenceStore.setTelmetiaIsEnrolledForUser(getApplicationContext(), prefsName, userOpal, true);
                            fetchTelmetiaRightsIfNeeded();
                        }

                        @Override
                        public void onError() {
                            OpenpathLogging.e("failed to enroll Telmetia device");
                        }
                    });
        }

        @Override
        public void onError() {
            OpenpathLogging.e("failed to configure Telmetia SDK");
        }
    }

    // Answers a Telmetia device search: access is asked of a found device; anything else fails with 2005.
    private class TelmetiaSearchListener implements DeviceSearchListener {
        private final int entryId;
        private final int requestId;
        private final int itemId;
        private final String itemType;

        TelmetiaSearchListener(int entryId, int requestId, int itemId, String itemType) {
            this.entryId = entryId;
            this.requestId = requestId;
            this.itemId = itemId;
            this.itemType = itemType;
        }

        @Override
        public void onDeviceFound() {
            OpenpathLogging.d("Telmetia device found for entry " + entryId);
            // The lock takes the user's stored Telmetia right and payload.
            HashMap telmetiaPayload = searchTelmetiaDevices();
            telmetiaService.gainAccess((String) telmetiaPayload.get("rightId"), (String) telmetiaPayload.get("payload"), (String) entrySKUs.get(entryId), new GainAccessRequestListener() {
                @Override
                public void onSuccess() {
                    sendUnlockResponse(requestId, 200, 200, itemId, itemType, "", "", "", "", "", "", "");
                }

                @Override
                public void onError() {
                    TelmetiaSearchListener.this.onError();
                }
            });
        }

        @Override
        public void onDeviceNotFound() {
            onError();
        }

        @Override
        public void onError() {
            sendUnlockResponse(requestId, 400, 2005, itemId, itemType,
                    OpCodeMessages.getOpCodeResultText(2005, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeResultText(2005, getApplicationContext(), true),
                    OpCodeMessages.getOpCodeDescriptionText(2005, null, null, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeDescriptionText(2005, null, null, getApplicationContext(), true),
                    OpCodeMessages.getOpCodeTipText(2005, null, null, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeTipText(2005, null, null, getApplicationContext(), true),
                    OpCodeMessages.getHelpUrl(2005, null, null));
        }
    }

    // Debounced retries, keyed by request id: a cloud request still active is published again,
    // a BLE or wifi request still pending is sent again.
    private void onCloudRetryTick(String requestId) {
        CloudRequest request = (CloudRequest) cloudRequests.get(Integer.parseInt(requestId));
        if (request != null && request.active) {
            sendCloudApi(request);
        }
    }

    private void onBleApiTick(String requestId) {
        BleRequest request = (BleRequest) bleRequests.get(Integer.parseInt(requestId));
        if (request != null) {
            submitBleRequest(request);
        }
    }

    private void onIoCallbackTick(String requestId) {
        WifiRequest request = (WifiRequest) wifiRequests.get(Integer.parseInt(requestId));
        if (request != null) {
            postWifiApi(request);
        }
    }

    // Wakes the service on the repeating alarm that scheduleAlarm sets; onStartCommand counts it.
    public static class OpenpathAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                context.startService(new Intent(context, OpenpathForegroundService.class));
            } catch (IllegalStateException e) {
                OpenpathLogging.e("could not start service on alarm", e);
            }
        }
    }

    private void searchTelmetiaDevice(int entryId, int requestId, int itemId, String itemType) {
        try {
            if (!telmetiaEnabled) {
                OpenpathLogging.d("Telmetia is not enabled");
                return;
            }
            telmetiaService.searchForDevice((String) entrySKUs.get(entryId),
                    new TelmetiaSearchListener(entryId, requestId, itemId, itemType));
        } catch (Exception e) {
            OpenpathLogging.e("got error searching and gaining access to Telmetia device", e);
            // Any failure while starting the search is reported to the caller as 400 with op code
            // 2005.
            sendUnlockResponse(requestId, 400, 2005, itemId, itemType,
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
                udpClient.connect(ip, port);
            }
        } catch (Exception e) {
            OpenpathLogging.e("could not start UDP client", e);
        }
    }

    void setLogLevel(String level) {
        logging.setLogLevel(level);
    }

    private void broadcastLocationStatus() {
        try {
            boolean location = isGpsEnabled();
            // Background permission alone also counts as having location permission.
            boolean hasGeolocationPermission = this.permissionChecker.isPermissionGranted(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") || this.permissionChecker.isPermissionGranted(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") || hasBackgroundLocationPermission();
            boolean hasBackgroundLocationPermission = hasBackgroundLocationPermission();
            boolean hasPreciseLocationPermission = this.permissionChecker.isPreciseLocationOn(getApplicationContext());
            String nfcStatusMessage = this.permissionChecker.getLocationPermissionSetting(hasGeolocationPermission, hasBackgroundLocationPermission);
            OpenpathLogging.v(
                    "isLocationOn " + location +
                            " hasLocationPermission " + hasGeolocationPermission +
                            " hasBackgroundLocationPermission " + hasBackgroundLocationPermission +
                            " isPreciseLocationOn " + hasPreciseLocationPermission +
                            " locationPermissionSetting " + nfcStatusMessage);
            // The metric is counted only when an event is actually delivered.
            if (this.eventHandler != null) {
                OpenpathLocationStatus locationStatus = new OpenpathLocationStatus(location, hasGeolocationPermission, hasBackgroundLocationPermission, hasPreciseLocationPermission, nfcStatusMessage);
                this.kpiTracker.incJavascriptEvent();
                this.eventHandler.onLocationStatusChanged(locationStatus);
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

    private boolean hasEnabledSetting(SparseArray settings) {
        for (int i = 0; i < settings.size(); i++) {
            if (Boolean.TRUE.equals(settings.valueAt(i))) {
                return true;
            }
        }
        return false;
    }

    // picks a random reader or entry with nearby notifications enabled and shows its notification
    void debugTriggerNearbyNotification() {
        try {
            SparseArray readerNotifications = readerNotificationsEnabled;
            int readerId;
            int entryId;
            // Readers take precedence. Entries are tried only when no reader has an enabled nearby
            // notification setting.
            if (readerNotifications != null && hasEnabledSetting(readerNotifications)) {
                boolean enabled;
                // Keeps drawing at random until it hits a reader whose setting is true.
                do {
                    int index = new Random().nextInt(readerNotificationsEnabled.size());
                    enabled = (Boolean) readerNotificationsEnabled.valueAt(index);
                    readerId = readerNotificationsEnabled.keyAt(index);
                } while (!enabled);
                entryId = -1;
            } else {
                SparseArray entryNotifications = this.entryNotificationsEnabled;
                if (entryNotifications != null && hasEnabledSetting(entryNotifications)) {
                    boolean enabled;
                    do {
                        int index = new Random().nextInt(this.entryNotificationsEnabled.size());
                        enabled = (Boolean) this.entryNotificationsEnabled.valueAt(index);
                        entryId = this.entryNotificationsEnabled.keyAt(index);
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
            ArrayList readerEntries = (ArrayList) readerEntryIds.get(readerId);
            if (readerEntries != null) {
                // A reader shared by several entries shows the reader notification. A reader with
                // one entry shows that entry's notification, each only if its own setting is true.
                if (readerEntries.size() > 1) {
                    if (readerNotificationsEnabled.indexOfKey(readerId) >= 0 && (Boolean) readerNotificationsEnabled.get(readerId)) {
                        OpenpathLogging.d("debug nearby notification for reader " + readerId);
                        showItemNotification("reader", readerId);
                    }
                } else if (readerEntries.size() > 0) {
                    int firstEntryId = (Integer) ((ArrayList) readerEntryIds.get(readerId)).get(0);
                    if (this.entryNotificationsEnabled.indexOfKey(firstEntryId) >= 0 && (Boolean) this.entryNotificationsEnabled.get(firstEntryId)) {
                        OpenpathLogging.d("debug nearby notification for entry " + firstEntryId);
                        showItemNotification("entry", firstEntryId);
                    }
                }
            }
        } catch (Exception e) {
            OpenpathLogging.e("got error debug triggering nearby notification", e);
        }
    }

    private void attachActivity2(Activity activity) {
        // Nothing happens when no checker is set.
        HardwareService checker = this.permissionChecker;
        if (checker != null) {
            checker.requestRecordAudioPermission(activity);
        }
    }

    void disableEntryErrorNotifications(int entryId) {
        OpenpathLogging.v("disabling error notifications for entry " + entryId);
        kpiTracker.incReadWriteUserData();
        // Per-user settings live in the preference file named prefsName + "-" + userOpal.
        PreferenceStore.clearEntryErrorNotification(getApplicationContext(), prefsName + "-" + userOpal, entryId);
    }

    void enableEntryErrorNotifications(int entryId) {
        OpenpathLogging.v("enabling error notifications for entry " + entryId);
        kpiTracker.incReadWriteUserData();
        PreferenceStore.enableEntryErrorNotification(getApplicationContext(), prefsName + "-" + userOpal, entryId);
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
            credentialStore.saveTelmetiaPayload(userOpal, credential, payload);
        } catch (Exception e) {
            OpenpathLogging.d("could not save Telmetia payloads");
        }
    }

    private void saveTelmetiaCredentials(String subscriptionKey, String integrationId, String accessToken, String idToken) {
        try {
            credentialStore.saveTelmetiaCredentials(userOpal, subscriptionKey, integrationId, accessToken, idToken);
        } catch (Exception e) {
            OpenpathLogging.e("got exception saving Telmetia credentials for user", e);
        }
    }

    boolean clearUserData(String opal) {
        OpenpathLogging.v("clearUserData " + opal);
        try {
            // A keystore or crypto failure in any step ends the method with false. Steps that
            // already ran stay done, and the ones after are skipped.
            credentialStore.clearUserData(opal);
            geofenceManager.clearUserGeofences(opal);
            kpiTracker.incReadWriteUserData();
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
        MqttConnection mqttConnection = mqttClient;
        if (mqttConnection != null) {
            mqttConnection.disconnect();
        }
        BleDeviceStore bleStore = bleManager;
        if (bleStore != null) {
            bleStore.clear();
        }
        GeofenceManager geofences = geofenceManager;
        if (geofences != null) {
            geofences.stop();
        }

        OpenpathLogging log = logging;
        if (log != null) {
            log.resetCloudWatch();
        }
        unlockResults.clear();
        pendingUnlocks.clear();
        dataMap.clear();
        readers.clear();
        readerAcuIds.clear();
        readerEntryIds.clear();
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
        entrySKUs.clear();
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
        wifiRequests.clear();
        cloudRequests.clear();
        batchRequests.clear();
        pendingUnlocks.clear();
        unlockResults.clear();
        unlockRequests.clear();
        dataLoaded = false;
        // The foreground notification is removed before the service notification is rebuilt for
        // the cleared state.
        stopForeground(true);
        startIfActive();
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
        OpenpathUserSettings parseSettings = this.responseParser.parseUserSettings(json);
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

    void requestPermission(Activity activity, String permissionName) {
        switch (PermissionType.stringToPermission(permissionName)) {
            case LOCATION:
                permissionChecker.requestLocationPermissions(activity);
                break;
            case BACKGROUND_LOCATION:
                permissionChecker.requestBackgroundLocationPermission(activity);
                break;
            case MICROPHONE:
                permissionChecker.requestRecordAudioPermission(activity);
                break;
            case BLUETOOTH:
                permissionChecker.requestBluetoothPermission(activity);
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
        kpiTracker.incReadWriteUserData();
        // commit() writes synchronously; the setting is kept in the per-user file named
        // prefsName-userOpal, where loadUserInfo reads it back.
        getSharedPreferences(prefsName + "-" + userOpal, Context.MODE_PRIVATE).edit().putBoolean("entry-notification-" + entryId, enabled).commit();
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
        SystemStatusProvider checker = permissionChecker;
        if (checker != null) {
            checker.requestPostNotificationPermission(activity);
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
            kpiTracker.incJavascriptEvent();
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
            kpiTracker.incJavascriptEvent();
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
        for (OpenpathItem item : items) {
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
            OpenpathLogging.d("isTelmetiaEnabled = " + telmetiaEnabled + " mWirelessLocks.get(entryId) = " + (String) entrySKUs.get(entryId)
                    + " mTelmetiaService = " + telmetiaService);
            // Entries with a wireless lock go only through the Telmetia service when it is enabled
            // and present; no local, cloud or ACU request is sent for them.
            if (telmetiaEnabled && entrySKUs.get(entryId) != null && telmetiaService != null) {
                cloudUnlock(entryId, requestId, entryId, "entry");
                return;
            }
            String path = "/entries/" + entryId + "/unlock";
            TreeMap params = new TreeMap<>();
            params.put("requestType", getAuthFactor(requestSource));
            HashMap headers = new HashMap<>();
            // The timestamp header is in whole seconds since the epoch.
            headers.put("X-OP-UNLOCK-TIMESTAMP", "" + System.currentTimeMillis() / 1000L);
            int readerId = getReaderIdForEntry(entryId);
            // An entry unknown to the map yields ACU index 0, the SparseIntArray default.
            int acuIndex = entryAcuIds.get(entryId);
            params.put("proximityProof", getProximityProof(acuIndex, entryId));
            String otp = findEarliestOtpCode(entryId);
            if (otp != null) {
                params.put("proximityOTP", otp);
            }
            // The local and cloud bodies are built before the entry id is added to params, so only
            // the ACU command carries "entryId"; moving the put above these calls would change
            // both bodies.
            submitBleApiRequest(path, headers, buildRequestBody(requestId, params), readerId, requestId, mode);
            enqueueWifiApi(path, headers, buildRequestBody(requestId, params), acuIndex, requestId, mode);
            params.put("entryId", entryId);
            submitCloudApiRequest("unlock", params, acuIndex, requestId, mode);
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
                    GeolocationService provider = this.geolocationService;
                    if (provider != null) {
                        proof = provider.getProximityProof(scaleFactor);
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
            params.put("requestType", getAuthFactor(requestSource));
            // The reader must have at least one entry id; its first entry alone decides which
            // location restriction, and so which proximity proof, the request carries.
            params.put("proximityProof", getProximityProof(readerAcuIds.get(readerId), ((Integer) ((ArrayList) readerEntryIds.get(readerId)).get(0)).intValue()));
            HashMap headers = new HashMap<>();
            headers.put("X-OP-UNLOCK-TIMESTAMP", "" + System.currentTimeMillis() / 1000L);
            String otp = getOtpCode(readerId);
            if (otp != null) {
                params.put("proximityOTP", otp);
            }
            // The local and cloud bodies are built before the reader id is added to params, so
            // only the ACU command carries "readerId".
            submitBleApiRequest(path, headers, buildRequestBody(requestId, params), readerId, requestId, mode);
            enqueueWifiApi(path, headers, buildRequestBody(requestId, params), readerAcuIds.get(readerId), requestId, mode);
            params.put("readerId", readerId);
            submitCloudApiRequest("unlock", params, readerAcuIds.get(readerId), requestId, mode);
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
            params.put("requestType", getAuthFactor(null));
            params.put("proximityProof", getProximityProof(readerAcuIds.get(readerId), ((Integer) ((ArrayList) readerEntryIds.get(readerId)).get(0)).intValue()));
            HashMap headers = new HashMap<>();
            headers.put("X-OP-UNLOCK-TIMESTAMP", "" + System.currentTimeMillis() / 1000L);
            String otp = getOtpCode(readerId);
            if (otp != null) {
                params.put("proximityOTP", otp);
            }
            submitBleApiRequest(path, headers, buildRequestBody(requestId, params), readerId, requestId, mode);
            enqueueWifiApi(path, headers, buildRequestBody(requestId, params), readerAcuIds.get(readerId), requestId, mode);
            params.put("readerId", readerId);
            submitCloudApiRequest("revert_state", params, readerAcuIds.get(readerId), requestId, mode);
        } catch (JSONException e) {
            OpenpathLogging.e("json exception", e);
        }
    }

    private void processQueue() {
        // Nothing is posted while a request is already being processed or the queue is empty; the
        // work runs later on the main handler, not inline.
        if (!inProgress && pendingQueue.size() > 0) {
            mainHandler.post(this::softRefresh);
        }
    }

    void requestUnlock(int itemId, int requestId, int mode, String requestSource) {
        SystemStatusProvider checker = permissionChecker;
        if (checker != null && !checker.isBluetoothEnabled()) {
            // With the permission checker disabled the unlock is refused with status 400 and error
            // 2004 and is never performed; a missing checker lets the unlock go ahead.
            sendUnlockResponse(requestId, 400, 2004, mode, requestSource, OpCodeMessages.getOpCodeResultText(2004, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeResultText(2004, getApplicationContext(), true), OpCodeMessages.getOpCodeDescriptionText(2004, null, null, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeDescriptionText(2004, null, null, getApplicationContext(), true),
                    OpCodeMessages.getOpCodeTipText(2004, null, null, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeTipText(2004, null, null, getApplicationContext(), true), OpCodeMessages.getHelpUrl(2004, null, null));
            return;
        }
        if (entryIds.contains(itemId)) {
            batchUnlockEntry(itemId, requestId, requestSource, mode);
        } else {
            batchUnlockReader(itemId, requestId, requestSource, mode);
        }
    }

    void batchRevertStateEntry(int entryId, int requestId, int mode) {
        OpenpathLogging.d("batchRevertStateEntry " + entryId + " " + requestId);
        BatchItem item = new BatchItem(requestId, null, "entry", entryId);
        batchRequests.put(requestId, item);
        try {
            String path = "/entries/" + entryId + "/revertState";
            TreeMap params = new TreeMap<>();
            params.put("requestType", getAuthFactor(null));
            HashMap headers = new HashMap<>();
            headers.put("X-OP-UNLOCK-TIMESTAMP", "" + System.currentTimeMillis() / 1000L);
            int readerId = getReaderIdForEntry(entryId);
            int acuIndex = entryAcuIds.get(entryId);
            params.put("proximityProof", getProximityProof(acuIndex, entryId));
            String otp = findEarliestOtpCode(entryId);
            if (otp != null) {
                params.put("proximityOTP", otp);
            }
            submitBleApiRequest(path, headers, buildRequestBody(requestId, params), readerId, requestId, mode);
            enqueueWifiApi(path, headers, buildRequestBody(requestId, params), acuIndex, requestId, mode);
            params.put("entryId", entryId);
            submitCloudApiRequest("revert_state", params, acuIndex, requestId, mode);
        } catch (JSONException e) {
            OpenpathLogging.e("json exception", e);
        }
    }

    final void sendUnlockResponse(int requestId, int statusCode, int errorCode, int itemId, String itemType, String message,
            String fullMessage, String detail, String fullDetail, String hint, String fullHint, String code) {
        OpenpathRequestResponse response = new OpenpathRequestResponse(requestId, statusCode, errorCode, itemId, itemType,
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
            credentialStore.saveAwsCredentials(account, accessKeyId, secretAccessKey, sessionToken);
        } catch (Exception e) {
            OpenpathLogging.e("cannot save user's AWS IoT credentials", e);
        }
    }

    private boolean isErrorNotificationEnabled(BatchItem item) {
        // The batch item's address holds the item type and its device id the item id.
        String itemType = item.itemType;
        boolean enabled = false;
        // Unknown item types and an item id of -1 count as not enabled.
        if (itemType != null && item.itemId != -1) {
            if (!itemType.equals("reader")) {
                if (itemType.equals("entry")) {
                    enabled = PreferenceStore.isEntryErrorNotificationEnabled(getApplicationContext(), prefsName + "-" + userOpal, item.itemId);
                }
            } else {
                enabled = PreferenceStore.isReaderErrorNotificationEnabled(getApplicationContext(), prefsName + "-" + userOpal, item.itemId);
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
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = (String) (itemType.equals("entry") ? entryNames : readerNames).get(itemId);
        int iconId = getResources().getIdentifier("ic_notification", "mipmap", getPackageName());
        Notification.Builder builder = new Notification.Builder(this).setContentTitle(title)
                .setContentText(getString(R.string.op_item_notification_content_text)).setSmallIcon(iconId)
                .setContentIntent(pendingIntent).setAutoCancel(true).setPriority(Notification.PRIORITY_DEFAULT);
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

    private void fetchAcuShadow(String itemType, int itemId, int orgId, String userId, int acuId) {
        try {
            ITitaniumNetworkService service = networkService;
            if (service != null) {
                NetworkResponse response = service.describeUserAcu(env, orgId, userId, acuId, getPulsarApiToken(userOpal));
                // The shadow is processed only for a status below 400 whose body holds
                // data.shadow; anything else is ignored.
                if (response.getResponseCode() < 400 && response.getBody().optJSONObject("data") != null
                        && response.getBody().getJSONObject("data").optJSONObject("shadow") != null) {
                    processShadowState(response.getBody().getJSONObject("data").getJSONObject("shadow"), itemType, itemId, acuId);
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

  private void verifyIds(SparseArray idPrefix) {
    for(int i = 0; i < idPrefix.size(); ++i) {
      int key = idPrefix.keyAt(i);
      ArrayList itemList = (ArrayList)idPrefix.get(key);

      for(int j = 0; j < itemList.size(); ++j) {
        int itemId = ((Integer)itemList.get(j)).intValue();
      }
    }
  }

  void refreshItemState(String itemType, int itemId) {
    try {
      OpenpathLogging.v("refreshing item state " + itemType + " " + itemId);
      if (this.networkService != null) {
        SparseIntArray itemIdToAcuId;
        if (itemType.equals("entry")) {
          itemIdToAcuId = this.entryAcuIds;
        } else {
          itemIdToAcuId = this.readerAcuIds;
        }
        // SparseIntArray.get returns 0 for an id it does not hold.
        int acuIndex = itemIdToAcuId.get(itemId);
        // If the org id is not numeric, parseInt throws and the refresh is only logged.
        fetchAcuShadow(itemType, itemId, Integer.parseInt(getOrgId(userOpal)), getOpalId(this.userOpal), acuIndex);
      }
    } catch (Exception exception) {
      OpenpathLogging.e("could not refresh item", exception);
    }
  }

  private void processShadowState(JSONObject msgJson, String itemType, int itemId, int acuId) {
    if (msgJson != null) {
      try {
        OpenpathLogging.v("received shadow state");
        // The size is recorded before parsing, so it is counted even if processing fails later.
        this.kpiTracker.recordShadowStateReceived(msgJson.toString().length());
        // Item states are built from the raw message before it is merged into the stored state.
        updateScheduleForItem(msgJson, itemType, itemId);
        // The message is merged over the state stored under acuId, and the result replaces it.
        JSONObject updatedState = JsonMerger.mergeJson(msgJson, (JSONObject)dataMap.get(acuId));
        updateIpAddress(acuId, updatedState);
        dataMap.put(acuId, updatedState);
      } catch (Exception e) {
        OpenpathLogging.e("error processing shadow state");
      }
    }
  }

  private void handleNotificationIntent(Intent data) {
    if (data.hasExtra("op-notification")) {
      Bundle notificationData = data.getBundleExtra("op-notification");
      String notificationType = notificationData.getString("notificationType");
      if (notificationType.equals("item")) {
        String itemType = notificationData.getString("itemType");
        int itemId = notificationData.getInt("itemId");
        int key;
        if (itemType.equals("entry")) {
          key = itemId;
        } else {
          // Entries use the positive id and other item types the negated id, so both share one
          // SparseArray without clashing: entry 5 maps to 5, reader 5 maps to -5.
          key = -itemId;
        }
        OpenpathLogging.v("received notification click for " + itemType + " " + itemId + " " + (eventHandler != null));
        // Any notification task still waiting on mainHandler for this item is cancelled, so it
        // cannot fire after the click has been handled.
        if (pendingNotificationTasks.get(key) != null) {
          mainHandler.removeCallbacks((Runnable) this.pendingNotificationTasks.get(key));
          this.pendingNotificationTasks.remove(key);
        }
        NotificationController notificationService = this.notificationService;
        if (notificationService != null) {
          notificationService.enqueueNearbyItemUnlockNotification(itemId, itemType);
        }
      } else if (notificationType.equals("fixBle")) {
        this.bleManager.fixBle();
      }
    }
  }

  private void updateScheduleForItem(JSONObject data, String itemType, int itemId) {
    try {
      SparseIntArray map;
      if (itemType.equals("entry")) {
        map = this.entryAcuIds;
      } else {
        map = this.readerAcuIds;
      }

      // An unmapped itemId yields acuId 0.
      int acuId = map.get(itemId);
      if (isLockOffline(itemId)) {
        OpenpathLogging.d("offline wireless lock state is unknown");
        OpenpathItemState defaultState = new OpenpathItemState(itemId, itemType, null, null, null, null, null, null);
        notifyItemStatesUpdated(defaultState);
      } else {
        HashMap defaultStates = getDefaultEntryStates(acuId);
        HashMap itemStates = new HashMap();
        JSONObject permissions = getEntryStatePermissions();
        OpenpathItemState defaultState;
        if (data.has("state") && data.getJSONObject("state").getJSONObject("reported").has("entries")) {
          itemStates = parseItemStates(data, permissions);
        }
        Iterator defaultStitr = defaultStates.entrySet().iterator();
        // The defaults are applied only when the shadow did not report the requested item. put
        // then overwrites any parsed state for the same id.
        if (!itemStates.containsKey(itemId)) {
          while (defaultStitr.hasNext()) {
            Map.Entry pair = (Map.Entry) defaultStitr.next();
            int pairId = (int) pair.getKey();
            String pairType = (String) pair.getValue();
            OpenpathItemState state = buildItemState(pairId, pairType, permissions);
            if (state != null) {
              itemStates.put(pairId, state);
            }
          }
        }
        // For an entry, this may pass null when the entry has no state; notifyItemStatesUpdated
        // then only logs.
        if (itemType.equals("entry") && itemStates.size() > 0) {
          defaultState = (OpenpathItemState)itemStates.get(itemId);
          notifyItemStatesUpdated(defaultState);
        } else if (itemType.equals("reader") && itemStates.size() > 0) {
          defaultState = buildReaderState(itemStates, itemId);
          notifyItemStatesUpdated(defaultState);
        }
      }
    } catch (Exception e) {
      OpenpathLogging.e("error updating schedule for item", e);
    }

  }

  private void attachActivity(Activity activity) {
    // Location permissions are requested only when permissionChecker exists.
    if (this.permissionChecker != null) {
      this.permissionChecker.requestLocationPermissions(activity);
    }
  }

  private void broadcastBluetoothStatus() {
    try {
      boolean isBluetoothOn = this.permissionChecker.isBluetoothEnabled();
      // "Restarting" is reported only while Bluetooth is off.
      boolean isBluetoothRestarting = (this.bleManager.isRestarting() && !isBluetoothOn);
      boolean hasBluetoothPermissions = this.permissionChecker.hasBluetoothPermissions(getApplicationContext());
      String bluetoothPermissionSetting = this.permissionChecker.getBluetoothPermissionSetting(getApplicationContext());
      OpenpathLogging.v(String.format("isBluetoothOn: %s, isBluetoothRestarting: %s, hasBluetoothPermissions: %s, bluetoothPermissionSetting: %s", isBluetoothOn, isBluetoothRestarting, hasBluetoothPermissions, bluetoothPermissionSetting));
      if (!isBluetoothOn) {
        this.bleManager.setBluetoothEnabled(false);
      }
      // incJavascriptEvent is counted only when an event handler is set to receive the status.
      if (this.eventHandler != null) {
        this.kpiTracker.incJavascriptEvent();
        OpenpathBluetoothStatus bluetoothStatus = new OpenpathBluetoothStatus(isBluetoothOn, isBluetoothRestarting, hasBluetoothPermissions, bluetoothPermissionSetting);
        this.eventHandler.onBluetoothStatusChanged(bluetoothStatus);
      }
    } catch (Exception e) {
      OpenpathLogging.e("got error broadcasting Bluetooth status", e);
    }
  }

  private void notifyNotificationAction(NotificationAction action) {
    OpenpathLogging.d(action.getActionType() + " notification action is triggered");
    if (this.eventHandler != null) {
      this.eventHandler.onNotificationActionClicked(action.getActionType());
    }
  }

  private void saveUserAwsCredentials(String userOpal, String accessKeyId, String secretAccessKey, String sessionToken) {
    OpenpathLogging.v("saveUserAwsCredentials " + userOpal);
    // Credentials are stored only for a non-empty userOpal; storage errors are logged and not
    // rethrown.
    if (userOpal != null && !userOpal.equals("")) {
      try {
        this.credentialStore.saveAwsCredentials(userOpal, accessKeyId, secretAccessKey, sessionToken);
      } catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchProviderException | KeyStoreException | BadPaddingException | IllegalBlockSizeException | UnrecoverableKeyException e) {
        OpenpathLogging.e("error saving user aws credentials", e);
      }
    }
  }

  private void postWifiApi(WifiRequest request) {
    OpenpathLogging.v("wifiApi " + request.apiName + ", requestId: " + request.requestId);
    this.backgroundHandler.post(new WifiApiTask(request));
  }

  private HashMap parseItemStates(JSONObject data, JSONObject schedules) {
    HashMap states = new HashMap();
    try {
      JSONObject messageEntries = data.getJSONObject("state").getJSONObject("reported").getJSONObject("entries");
      Iterator<String> itr = messageEntries.keys();
      while (itr.hasNext()) {
        String strEntryId = itr.next();
        // Entry keys must be numeric. Any parse or lookup failure discards every state gathered so
        // far.
        int entryId = Integer.parseInt(strEntryId);
        JSONObject entry = messageEntries.getJSONObject(strEntryId);
        // Only entries that carry a schedule, and whose state name appears in schedules, produce a
        // state.
        if (entry.has("schedule")) {
          String state = getEntryState(entryId, data);
          if (schedules.has(state)) {
            boolean isScheduledUnlocked = false;
            boolean isScheduledNoAccess = false;
            boolean isScheduledRemoteUnlockAllowed = false;
            boolean isScheduledTouchAllowed = false;
            boolean isScheduledOverrideAllowed = false;
            JSONObject isEntryUnlockable = schedules.getJSONObject(state);
            if (isEntryUnlockable != null) {
              isScheduledUnlocked = isEntryUnlockable.getBoolean("isUnlocked");
            }
            if (isEntryUnlockable != null) {
              isScheduledNoAccess = isEntryUnlockable.getBoolean("isNoAccess");
            }
            if (isEntryUnlockable != null) {
              isScheduledRemoteUnlockAllowed = isEntryUnlockable.getBoolean("allowsRemoteUnlock");
            }
            if (isEntryUnlockable != null) {
              isScheduledTouchAllowed = isEntryUnlockable.getBoolean("allowsTouch");
            }
            if (isEntryUnlockable != null) {
              isScheduledOverrideAllowed = isEntryUnlockable.getBoolean("allowsOverride");
            }
            Boolean isUnlockable = isEntryUnlockable(entryId, data);
            // a missing value throws here, so the result falls back to an empty map
            isUnlockable.booleanValue();
            OpenpathItemState itemState = new OpenpathItemState(entryId, "entry", isScheduledUnlocked, isScheduledNoAccess, isScheduledRemoteUnlockAllowed, isScheduledTouchAllowed, isScheduledOverrideAllowed, isUnlockable);
            states.put(entryId, itemState);
          }
        }
      }
    } catch (Exception e) {
      OpenpathLogging.e("error getting item states from shadow state", e);
      states = new HashMap();
    }
    return states;
  }

  private void sendCloudApi(CloudRequest request) {
    OpenpathLogging.v("cloudApi " + request.apiName + ", requestId: " + request.requestId);
    // The request is registered and its timeout armed only on the first send; sending the same
    // requestId again keeps the original timer and startTime.
    if (!this.cloudRequests.containsKey(request.requestId)) {
      this.cloudRequests.put(request.requestId, request);
      CloudTimeoutTask timeoutTask = new CloudTimeoutTask(request.requestId);
      request.callback = timeoutTask;
      this.mainHandler.postDelayed(timeoutTask, request.timeoutMs);
      request.startTime = getTimeSeconds();
    }
    // The state records the connection as seen before publishing, with delivery not yet confirmed.
    final boolean active = mqttClient.isConnected();
    request.state = new StateHolder(MqttState.state(active, false));
    if (this.mqttClient.isConnected()) {
      try {
        String userAwsCert = this.credentialStore.getCertificatePem(this.userOpal);
        ArrayList caCerts = this.credentialStore.getCertificateChainPems(this.userOpal);
        OpenpathLogging.v("cloud api " + (request.payload.toString()));
        JSONArray caChain = new JSONArray();
        for (String cert : (ArrayList<String>)caCerts) {
          JSONObject item = new JSONObject();
          item.put("pem", cert);
          caChain.put(item);
        }
        JSONObject json = new JSONObject();
        json.put("certificate", userAwsCert);
        json.put("caChain", caChain);
        json.put("data", request.payload);
        // The signature covers the payload text with every backslash removed, not the exact string
        // placed under "data"; a payload rendered as "a\/b" is signed as "a/b".
        String requestJson = request.payload.toString().replace("\\", "");
        json.put("auth", this.credentialStore.signWithUserKey(this.userOpal, requestJson));
        JSONObject cmd = new JSONObject();
        cmd.put("command", request.apiName);
        cmd.put("data", json);
        // Only a confirmed publish clears request.active; a failed one updates the state but
        // leaves the request active.
        mqttClient.publish(request.path, cmd.toString(), connected -> {
          request.state = new StateHolder(MqttState.state(true, (Boolean) connected));
          if ((Boolean) connected) {
            request.active = false;
          }
        });
      } catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException | IOException | InvalidAlgorithmParameterException | KeyStoreException | InvalidKeyException | UnrecoverableKeyException | NoSuchPaddingException | SignatureException | JSONException exception) {
        OpenpathLogging.e("error cloud unlocking", exception);
      }
    } else {
      OpenpathLogging.v("mqtt is disconnected");
      this.connectIfNeeded();
    }
  }

  private OpenpathItemState buildItemState(int entryId, String state, JSONObject permissions) {
    OpenpathItemState itemState = null;
    try {
      ArrayList readers = this.getReaderIdsForEntry(entryId);
      boolean isReaderTouchAllowed = false;
      for (Integer readerId : (ArrayList<Integer>) readers) {
        // SparseBooleanArray.get returns false for unknown readers, so touch is allowed only if at
        // least one reader of the entry is flagged.
        if (this.readerTouchUnlockEnabled.get(readerId)) {
          isReaderTouchAllowed = true;
        }
      }
      boolean entryGroupsBool = (this.entrySKUs.get(entryId) != null) && (!((String)this.entrySKUs.get(entryId)).isEmpty());
      // getJSONObject throws when the state name is missing, so the method returns null rather
      // than a default state.
      JSONObject entryStates = permissions.getJSONObject(state);
      boolean isScheduledUnlocked = false;
      boolean isScheduledNoAccess = false;
      boolean isScheduledRemoteUnlockAllowed = false;
      boolean isScheduledTouchAllowed = false;
      boolean isScheduledOverrideAllowed = false;
      boolean isEntryUnlockable;
      if (entryStates != null) {
        isScheduledUnlocked = entryStates.getBoolean("isUnlocked");
      }
      if (entryStates != null) {
        isScheduledNoAccess = entryStates.getBoolean("isNoAccess");
      }
      if (entryStates != null) {
        isScheduledRemoteUnlockAllowed = entryStates.getBoolean("allowsRemoteUnlock");
      }
      if (entryStates != null) {
        isScheduledTouchAllowed = entryStates.getBoolean("allowsTouch");
      }
      if (entryStates != null) {
        isScheduledOverrideAllowed = entryStates.getBoolean("allowsOverride");
      }
      // An entry is unlockable only when it has no non-empty group string.
      isEntryUnlockable = !entryGroupsBool;
      // Touch needs both the schedule and a flagged reader.
      itemState = new OpenpathItemState(entryId, "entry", isScheduledUnlocked, isScheduledNoAccess, isScheduledRemoteUnlockAllowed, isScheduledTouchAllowed && isReaderTouchAllowed, isScheduledOverrideAllowed, isEntryUnlockable);
    } catch (Exception e) {
      OpenpathLogging.e("error getting itemState");
    }
    return itemState;
  }

  private JSONObject buildRequestJson(int requestId, TreeMap data) throws JSONException {
    // The id is widened to long and masked to its low 32 bits, so it is sent unsigned: -1 goes out
    // as 4294967295, while 42 stays 42.
    data.put("requestId", requestId & 0xFFFFFFFFL);
    // The timestamp is in whole seconds, so the milliseconds are cut off: 1700000000999 ms becomes
    // 1700000000.
    data.put("timestamp", System.currentTimeMillis() / 1000L);
    // These four fields are put after the caller's entries, so any caller key with the same name
    // is overwritten.
    data.put("userAgent", this.userAgent);
    data.put("userOpal", this.userOpal);
    JSONObject json = new JSONObject();
    Set<String> keys = data.keySet();
    Iterator<String> itr = keys.iterator();
    while (itr.hasNext()) {
      String key = itr.next();
      json.put(key, data.get(key));
    }
    return json;
  }

  boolean isDuplicateBleRequest(BleRequest request) {
    Collection<PendingRequest> itrRequests = this.bleRequests.values();
    boolean hasPending = false;
    for (PendingRequest entry : itrRequests) {
      BleRequest pendingRequest = (BleRequest)entry;
      // Pending requests are matched by apiName and readerId only, so a new requestId for the same
      // call and reader still counts as pending.
      if (pendingRequest.apiName.equals(request.apiName) && pendingRequest.readerId == request.readerId) {
        hasPending = true;
      }
    }
    return hasPending;
  }

  void enqueueWifiApi(String apiName, HashMap headers, String body, int readerId, int requestId, int timeout) {
    sendDebugMessage("wifi api request " + apiName + " " + readerId + " " + requestId);
    WifiRequest request = new WifiRequest(readerId, requestId, timeout);
    request.setRequestData(apiName, headers, body);
    if (!isDuplicateWifiRequest(request)) {
      // A request belonging to a known batch is added to that batch's list under its lock, and it
      // is still posted on its own.
      if (this.batchRequests.containsKey(requestId)) {
        OpenpathForegroundService.BatchItem batchItem = (OpenpathForegroundService.BatchItem)this.batchRequests.get(requestId);
        synchronized (batchItem.lock) {
          batchItem.pendingRequests.add(request);
        }
      }
      this.postWifiApi(request);
    } else {
      OpenpathLogging.v("ignoring duplicate wifi api request " + requestId);
    }
  }

  private OpenpathItemState buildReaderState(HashMap itemState, int readerId) {
    OpenpathItemState itemStateToReturn = null;
    try {
      if (itemState == null || itemState.size() == 0) {
        throw new Exception("reader " + readerId + " does not have entries");
      }
      // Any entry id without a state makes existingState null; the exception then makes the method
      // return null.
      ArrayList entryIds = (ArrayList)this.readerEntryIds.get(readerId);
      for (int i = 0; i < entryIds.size(); i++) {
        OpenpathItemState existingState = (OpenpathItemState) itemState.get(entryIds.get(i));
        OpenpathLogging.d(existingState.toString());
        if (itemStateToReturn == null) {
          // A reader state is never unlockable itself, whatever its entries report.
          itemStateToReturn = new OpenpathItemState(readerId, "reader", existingState.isScheduledUnlocked, existingState.isScheduledNoAccess, existingState.isScheduledRemoteUnlockAllowed, existingState.isScheduledTouchAllowed, existingState.isScheduledOverrideAllowed, false);
        } else {
          // Unlocked and no-access hold only if every entry has them, while each "allows" flag
          // holds if any entry allows it. With two entries, unlocked true and false gives false,
          // and remote unlock false and true gives true.
          itemStateToReturn.isScheduledUnlocked &= existingState.isScheduledUnlocked;
          itemStateToReturn.isScheduledNoAccess &= existingState.isScheduledNoAccess;
          itemStateToReturn.isScheduledRemoteUnlockAllowed |= existingState.isScheduledRemoteUnlockAllowed;
          itemStateToReturn.isScheduledTouchAllowed |= existingState.isScheduledTouchAllowed;
          itemStateToReturn.isScheduledOverrideAllowed |= existingState.isScheduledOverrideAllowed;
        }
      }
      if (itemStateToReturn != null) {
        // Touch is finally masked by this reader's own flag, which is false if the reader is
        // unknown.
        itemStateToReturn.isScheduledTouchAllowed &= this.readerTouchUnlockEnabled.get(readerId);
      }
    } catch (Exception e) {
      OpenpathLogging.e("error getting item state from shadow state for reader item", e);
      itemStateToReturn = null;
    }
    return itemStateToReturn;
  }

  private void detachActivity(Activity activity) {
    // Detaching is likewise skipped when permissionChecker is absent.
    if (this.permissionChecker != null) {
      this.permissionChecker.requestRecordAudioPermission(activity);
    }
  }

  private boolean isTokenSent(int entryId) {
    try {
      if (this.accessTokens.indexOfKey(entryId) >= 0) {
        this.kpiTracker.incReadWriteUserData();
        // Both sides are compared as float; a default of 0 means no record was saved for this
        // entry.
        return getSharedPreferences(prefsName + "-" + this.userOpal, Context.MODE_PRIVATE).getFloat("token-sent-" + entryId, 0) == (float)((JSONObject)this.accessTokens.get(entryId)).getJSONObject("token").getJSONObject("time").getDouble("issue");
      }
    } catch (JSONException e) {
      OpenpathLogging.e("json error", e);
    }
    return false;
  }

  private void broadcastBatteryOptimization() {
    boolean isUnrestricted = isBatteryUnrestricted();
    OpenpathLogging.v("isBatteryOptimizationDisabled " + isUnrestricted);
    if (this.eventHandler != null) {
      this.kpiTracker.incJavascriptEvent();
      this.eventHandler.onBatteryOptimizationStatusChanged(isUnrestricted);
    }
  }

  void sendDebugMessage(String message) {
    try {
      JSONObject msgJson = new JSONObject();
      msgJson.put("message", message);
      postTypedMessage("onDebug", msgJson);
    } catch (JSONException exception) {
      OpenpathLogging.e("json exception", exception);
    }
  }

  void notifyItemStatesUpdated(OpenpathItemState itemState) {
    // A null state raises no event and is only logged.
    if (itemState == null) {
      OpenpathLogging.v("update item states is not available");
    } else {
      if (this.eventHandler != null) {
        OpenpathLogging.v("update item state");
        this.kpiTracker.incJavascriptEvent();
        this.eventHandler.onItemStatesUpdated(itemState);
      }
    }
  }

  String addProxData(String message) {
    try {
      JSONObject request = new JSONObject(message);
      // "prox" is added only when geolocationService is set, and only if the message has a "data" object.
      if (this.geolocationService != null) {
        JSONObject data = request.getJSONObject("data");
        data.put("prox", new JSONArray(this.geolocationService.getProximity()));
      }
      return request.toString();
    } catch (JSONException exception) {
      OpenpathLogging.e("json exception", exception);
      // On any JSON error, the message is returned unchanged.
      return message;
    }
  }

  /**
   * With readerId -1, returns the first ACU whose config status is "A", or -1 if there is none.
   * Otherwise returns the ACU mapped to the reader. SparseIntArray.get yields 0, not -1, for a
   * reader with no mapping.
   */
  private int findActiveAcuId(ArrayList acuIds, int readerId) {
    int activeAcuId = -1;
    if (readerId == -1) {
      Iterator it = acuIds.iterator();
      while (it.hasNext()) {
        int i = (int) it.next();
        JSONObject acuConfig = (JSONObject) acuConfigs.get(i);
        if (acuConfig != null) {
          String acuStatus = acuConfig.optString("status");
          if (acuStatus.equals("A")) {
            activeAcuId = i;
            break;
          }
        }
      }
    } else {
      activeAcuId = readerAcuIds.get(readerId);
    }
    return activeAcuId;
  }

  /**
   * Sends one revert over every path available for the plan, all under one batch id, so the first
   * decisive answer ends it for every path.
   */
  void batchRevertLockdownPlan(final int planId, final int batchId, final int retryDuration) {
    ArrayList entries = getReaderIdsForLockdownPlan(planId);
    ArrayList acuIds = getAcuIdsForLockdownPlan(planId);
    int bleReaderId = findConnectedDevice(entries);
    int wifiAcuId = findActiveAcuId(acuIds, bleReaderId);
    OpenpathLogging.d("batchRevertLockdownPlan " + planId + " " + batchId + " " + bleReaderId + " " + wifiAcuId);

    // Registered before any submit, because the submit methods only add requests to a batch
    // already in batchRequests.
    BatchItem batchRequest = new BatchItem(batchId, null, null, -1);
    batchRequests.put(batchId, batchRequest);

    try {
      String apiName = "/lockdownPlans/" + planId + "/revert";
      TreeMap body = new TreeMap();
      HashMap headers = new HashMap();
      // Unix time in seconds.
      headers.put("X-OP-UNLOCK-TIMESTAMP", "" + (System.currentTimeMillis() / 1000L));

      // The BLE request goes out even when no ACU is found. The return below skips only the Wi-Fi
      // and cloud paths.
      if (bleReaderId != -1) {
        submitBleApiRequest(apiName, headers, buildRequestBody(batchId, body), bleReaderId, batchId, retryDuration);
      }
      if (wifiAcuId == -1) {
        OpenpathLogging.d("could not find acu id");
        return;
      }

      enqueueWifiApi(apiName, headers, buildRequestBody(batchId, body), wifiAcuId, batchId, retryDuration);
      // The plan id is put into the map only after both request bodies have been built. The cloud
      // call names the plan through this argument.
      body.put("lockdownPlanId", planId);
      submitCloudApiRequest("revertLockdownPlan", body, wifiAcuId, batchId, retryDuration);
    } catch (JSONException e) {
      OpenpathLogging.e("json exception", e);
    }
  }

  void updateForegroundNotification(String appName, int iconId, Resources resources, String resourceName, String packageName) {
    try {
      OpenpathLogging.v("updating foreground notification");
      // A missing resourceChecker or drawable leaves the current notification as it is. The error is
      // logged, not thrown.
      if (resourceChecker == null || !resourceChecker.isResourcePresent(resources, resourceName, "drawable", packageName)) {
        throw new Exception("could not verify resource");
      }
      showForegroundNotification(appName, iconId);
    } catch (Exception ex) {
      OpenpathLogging.e("could not update foreground notification", ex);
    }
  }

  Notification buildForegroundNotification(String title, int iconId) {
    Intent notificationIntent = new Intent();
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
    PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this)
      .setContentTitle(title)
      .setContentText("Tap to open")
      .setSmallIcon(iconId)
      .setContentIntent(intent)
      .setPriority(Notification.PRIORITY_MIN)
      .setOngoing(true);
    // On Android 8 and later, a notification without a valid channel is not shown.
    builder.setChannelId(foregroundChannelId);
    return builder.build();
  }

  String generateCsr(String alias, String subject) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException, OperatorCreationException {
    OpenpathLogging.v("generateCsr " + subject);
    return credentialStore.generateCsr(alias, subject);
  }

  /**
   * commit writes synchronously, so the profile is stored before startIfActive runs. Settings are
   * kept per user in a file named prefsName-userOpal.
   */
  void saveUserInfo(String env, String userOpal, int credentialId, int mobileId, String heliumEndpoint, long provisionedAt) {
    OpenpathLogging.v("save user info " + env + " " + userOpal + " " + credentialId + " " + mobileId + " " + provisionedAt);
    kpiTracker.incReadWriteUserData();
    getSharedPreferences(prefsName + "-" + userOpal, Context.MODE_PRIVATE)
      .edit()
      .putString("env", env)
      .putString("userOpal", userOpal)
      .putInt("credentialId", credentialId)
      .putInt("mobileId", mobileId)
      .putString("heliumEndpoint", heliumEndpoint)
      .putLong("provisionedAt", provisionedAt)
      .commit();
    OpenpathLogging.v("saved user info");
    if (!readStopWithTaskSetting()) {
      startIfActive();
    }
    bleManager.refresh();
  }

  void saveUserCredentials(String alias, String credential, String certificateChain) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    OpenpathLogging.v("saveUserCredentials");
    // The certificate is imported before the chain and credential are saved under the same alias.
    credentialStore.saveUserCerts(alias, certificateChain);
    credentialStore.saveCaChain(alias, certificateChain, TitaniumSecurity.ChainTarget.USER);
    credentialStore.saveApiToken(alias, credential);
  }

  // userIotCert holds the AWS IoT certificate, aws the connection data (endpoint), thingName the IoT thing.
  private void saveAwsCredentials(String userOpal, String userIotCert, String aws, String thingName) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    credentialStore.saveAwsIotCert(userOpal, userIotCert);
    // The broker's CA chain comes with the IoT certificate; the MQTT socket factory trusts it.
    if (new JSONObject(userIotCert).has("caChain")) {
      credentialStore.saveCaChain(userOpal, userIotCert, TitaniumSecurity.ChainTarget.AWS);
    }
    credentialStore.saveAwsConnectionData(userOpal, aws);
    credentialStore.saveThingName(userOpal, thingName);
  }

  boolean isAlwaysScanEnabled() {
    return alwaysScan;
  }

  void setAlwaysScan(boolean enabled) {
    // The field is set before checkScanning, which runs at once, while apply writes in the
    // background.
    alwaysScan = enabled;
    kpiTracker.incReadWriteUserData();
    getSharedPreferences(prefsName + "-" + userOpal, Context.MODE_PRIVATE)
      .edit()
      .putBoolean("alwaysScan", enabled)
      .apply();
    checkScanning();
  }

  /**
   * Request codes not listed here are ignored.
   */
  void handleActivityRequest(int requestId, String[] permissions, int[] grantResults) {
    switch (requestId) {
      case LOCATION_FEATURE_REQUEST_CODE: {
        broadcastLocationStatus();
        // After a location permission result, the error is cleared for the current mode, updates
        // restart and scanning is re-evaluated.
        locationService.start(this, foreground ? LocationService.LocationUpdateMode.FOREGROUND : LocationService.LocationUpdateMode.BACKGROUND);
        geofenceManager.startLocationUpdates();
        refreshLocationStatus();
        checkScanning();
        break;
      }
      case BLUETOOTH_FEATURE_REQUEST_CODE: {
        broadcastBluetoothStatus();
        break;
      }
      case NOTIFICATION_FEATURE_REQUEST_CODE: {
        notifyNotificationStatus();
        break;
      }
      case MICROPHONE_FEATURE_REQUEST_CODE: {
        notifyMicrophoneStatus();
        break;
      }

    }
  }

  /**
   * A null intent is ignored. Notification intents take precedence over action intents.
   */
  void handleIntent(Intent intent) {
    if (intent == null) {
      return;
    } else if (intent.hasExtra("op-notification")) {
      handleNotificationIntent(intent);
    } else if (intent.hasExtra("action")) {
      String actionType = intent.getAction();
      String defaultValue = NotificationAction.DISABLE_SERVICE.getActionType();
      if (actionType.equals(NotificationAction.DISABLE_SERVICE.getIntentFilter())) {
        String action = intent.getStringExtra("action");
        if (action.equals(defaultValue)) {
          // The extra is removed so that the same intent, if handled again, does not repeat the
          // action.
          intent.removeExtra("action");
          // In the foreground the action is handled now. Otherwise it goes to notificationService, and
          // it is dropped when notificationService is null.
          if (foreground) {
            notifyNotificationAction(NotificationAction.DISABLE_SERVICE);
          } else if (notificationService != null) {
            notificationService.enqueueNotificationAction(NotificationAction.DISABLE_SERVICE);
          }
        }
      }
    }

  }

  /**
   * Prefers ipv4Address and falls back to ipv6Address. When both are empty, the address already
   * stored for this ACU stays in place.
   */
  private void saveAcuIpAddress(int cloudID, JSONObject configJS) {
    try {
      OpenpathLogging.v("on phone config [acuId] " + cloudID);
      String ipAddress;
      String ipv4Address = configJS.optString("ipv4Address");
      if (ipv4Address.isEmpty()) {
        ipAddress = configJS.optString("ipv6Address");
      } else {
        ipAddress = configJS.optString("ipv4Address");
      }

      if (!ipAddress.isEmpty()) {
        ipAddresses.put(cloudID, ipAddress);
      }
    } catch (Exception e) {
      OpenpathLogging.e("error getting ip address");
    }
  }

  private void dispatchFeatureState(LocationService.LocationUpdateMode mode) {
    // Does nothing until locationService is set.
    if (locationService == null) {
      return;
    }
    locationService.changeInterval(this, mode);
    refreshLocationStatus();
  }

  /**
   * Registers a request once per requestId, then tries to send it. A call with an id already
   * registered only retries the send.
   */
  private void submitBleRequest(final BleRequest request) {
    if (!bleRequests.keySet().contains(request.requestId)) {
      bleRequests.put(request.requestId, request);
      // timeoutMs is used as the timeout delay in milliseconds. With 0 or less, no timeout is
      // scheduled.
      if (request.timeoutMs > 0) {
        request.callback = new BleTimeoutTask(request.requestId);
        mainHandler.postDelayed(request.callback, (long) request.timeoutMs);
      }
      // Set only on first registration, so a resend keeps the first value.
      request.startTime = getTimeSeconds();
    }

    // If BLE is off, permissions are missing or the reader is not ready, the request stays
    // registered. When it has a timeout, it ends there with status -1.
    if (bleManager.isEnabled()) {
      if (permissionChecker.hasBluetoothRequiredPermissions(getApplicationContext())) {
        OpenpathLogging.v("bleApi " + request.apiName + ", requestId: " + request.requestId);
        loadReaderIds();
        checkScanning();
        BleCallback bleCallback = bleManager.getCallback(request.readerId);

        if (bleCallback != null) {
          OpenpathLogging.v("reader state " + bleCallback.isConnected() + " " + bleCallback.isReady());
          // Records the reader state at send time, whether or not the reader can take the request.
          request.state = new StateHolder(ReaderState.state(bleCallback));

          if (bleCallback.isReady()) {
            request.active = false;
            bleCallback.sendRequest(request.apiName, request.headers, request.body, request.requestId, request.timeoutMs);
          }
        }
      }
    }
  }

  void submitBleApiRequest(String api, HashMap headers, String body,
      final int newReaderId, final int requestId, final int requestTimeout) {

    sendDebugMessage("ble api request " + api + " " + newReaderId + " " + requestId);

    try {
      // A missing reader callback throws here and is caught. The request still goes out, just
      // without proximity data.
      if (bleManager.getCallback(newReaderId).supportsProximity() && foreground) {
        body = addProxData(body);
      }
    } catch (Exception e) {
      OpenpathLogging.d("failed to add proximity data, [error] " + e);
    }

    BleRequest request = new BleRequest(newReaderId, requestId, requestTimeout);
    String orgId = getOrgId(userOpal);

    // For org id "302", the last location is added as "longitude,latitude", for example
    // "-122.4,37.7".
    if (orgId.equals("302")) {
      Location lastLoc = geofenceManager.getLastLocation();
      if (lastLoc != null) {
        if (headers == null) {
          headers = new HashMap();
        }
        headers.put("X-OP-UNLOCK-GEOHASH-RAW", lastLoc.getLongitude() + "," + lastLoc.getLatitude());
      }
    }

    request.setRequestData(api, headers, body);

    // Duplicates are checked before joining the batch, so a repeated request is neither counted in
    // the batch nor sent.
    if (!isDuplicateBleRequest(request)) {
      if (batchRequests.containsKey(requestId)) {
        BatchItem batchRequest = (BatchItem) batchRequests.get(requestId);
        synchronized (batchRequest.lock) {
          batchRequest.pendingRequests.add(request);
        }
      }
      submitBleRequest(request);
    } else {
      OpenpathLogging.v("ignoring duplicate ble api request " + requestId);
    }
  }

  /**
   * A Wi-Fi request is a duplicate when a pending one has the same api name and reader, whatever
   * its request id.
   */
  boolean isDuplicateWifiRequest(WifiRequest requestData) {
    boolean isDuplicate = false;
    for (PendingRequest r : (Collection<PendingRequest>) wifiRequests.values()) {
      WifiRequest mRequest = (WifiRequest) r;
      if (mRequest.apiName.equals(requestData.apiName) && mRequest.readerId == requestData.readerId) {
        isDuplicate = true;
      }
    }
    return isDuplicate;
  }

  /**
   * A cloud request is a duplicate when a pending one has the same method and the same readerId,
   * entryId or lockdownPlanId. If none of these keys is present in both payloads, it is never a
   * duplicate.
   */
  boolean isDuplicateCloudRequest(CloudRequest requestData) throws JSONException {
    boolean isDuplicate = false;
    for (PendingRequest r : (Collection<PendingRequest>) cloudRequests.values()) {
      CloudRequest mRequest = (CloudRequest) r;
      if (mRequest.apiName.equals(requestData.apiName)) {
        if (mRequest.payload.has("readerId") && requestData.payload.has("readerId")) {
          if (mRequest.payload.getInt("readerId") == requestData.payload.getInt("readerId")) {
            isDuplicate = true;
          }
        }
        if (mRequest.payload.has("entryId") && requestData.payload.has("entryId")) {
          if (mRequest.payload.getInt("entryId") == requestData.payload.getInt("entryId")) {
            isDuplicate = true;
          }
        }
        if (mRequest.payload.has("lockdownPlanId") && requestData.payload.has("lockdownPlanId")) {
          if (mRequest.payload.getInt("lockdownPlanId") == requestData.payload.getInt("lockdownPlanId")) {
            isDuplicate = true;
          }
        }
      }
    }
    return isDuplicate;

  }

  void submitCloudApiRequest(String methodName, TreeMap args, int acuId, int requestID, int requestTimeOut) throws JSONException {
    sendDebugMessage("cloud api request " + methodName + " " + acuId + " " + requestID);
    CloudRequest newCloudRequest = new CloudRequest(requestID, requestTimeOut);
    // Topic example: account "a", org 5 and ACU 9 give "opal/a/helium/alpha/5/acu/9/notify".
    int heliumOrgId = acuOrgIds.get(acuId);
    String topic = "opal/" + env + "/helium/alpha/" + heliumOrgId + "/acu/" + acuId + "/notify";
    newCloudRequest.setRequestData(topic, methodName, buildRequestJson(requestID, args));

    if (!isDuplicateCloudRequest(newCloudRequest)) {
      if (batchRequests.containsKey(requestID)) {
        BatchItem batchRequest = (BatchItem) batchRequests.get(requestID);
        synchronized (batchRequest.lock) {
          batchRequest.pendingRequests.add(newCloudRequest);
        }
      }
      sendCloudApi(newCloudRequest);
    } else {
      OpenpathLogging.v("ignoring duplicate cloud api request " + requestID);
    }

  }

  private void cancelApiRequest(PendingRequest requestData) {
    if (requestData instanceof BleRequest) {
      BleRequest request = (BleRequest) requestData;
      OpenpathLogging.v("canceling ble api " + request.apiName + " " + request.requestId);
      bleRequests.remove(request.requestId);
      if (request.callback != null) {
        mainHandler.removeCallbacks(request.callback);
      }
    } else if (requestData instanceof WifiRequest) {
      WifiRequest request = (WifiRequest) requestData;
      OpenpathLogging.v("canceling wifi api " + request.apiName + " " + request.requestId);
      wifiRequests.remove(request.requestId);
      if (request.callback != null) {
        mainHandler.removeCallbacks(request.callback);
      }
    } else if (requestData instanceof CloudRequest) {
      CloudRequest request = (CloudRequest) requestData;
      OpenpathLogging.v("canceling cloud api " + request.apiName + " " + request.requestId);
      cloudRequests.remove(request.requestId);
      if (request.callback != null) {
        mainHandler.removeCallbacks(request.callback);
      }
    }
  }

  // First result code other than -1 and 473; else 473 if any request returned it, else -1
  private int batchResponseCode(BatchItem batch) {
    int batchResponse = -1;
    boolean and473 = false;
    for (PendingRequest response : (ArrayList<PendingRequest>) batch.pendingRequests) {
      if (response.resultCode == batchResponse || response.resultCode == 473) {
        boolean success = response.resultCode == 473;
        if (success) {
          and473 = true;
        }
        continue;
      } else {
        return response.resultCode;
      }
    }

    if (and473) {
      batchResponse = 473;
    }
    return batchResponse;
  }

  /**
   * Synchronized so that responses and the timeout tasks posted on mainHandler update batches one
   * at a time.
   */
  private synchronized void handleApiResponse(PendingRequest request, String mode, int statusCode,
      String response) {

    String apiMethod = request instanceof ApiRequest ? ((ApiRequest) request).apiName : ((CloudRequest) request).apiName;
    int extractedCode = getIntCode(response);
    sendDebugMessage("**" + mode + " api " + apiMethod + " finished with response " + statusCode + " " + extractedCode + " **");
    OpenpathLogging.v(mode + " api for request " + request.requestId + " response finished with " + statusCode + " " + extractedCode);

    BatchItem batchRequest = (BatchItem) batchRequests.get(request.requestId);
    if (batchRequest != null) {
      synchronized (batchRequest.lock) {
        // These codes end the batch at once, like a 200 does
        boolean success = statusCode == 200 || (
            extractedCode == 476 ||
                extractedCode == 492 ||
                extractedCode == 474 ||
                extractedCode == 486 ||
                extractedCode == 487);

        // The HTTP status is stored in statusCode and the extracted code in resultCode. The loop
        // below treats a request whose statusCode is still 0 as outstanding. Timeouts store -1 here,
        // so a timed-out request counts as answered.
        request.statusCode = statusCode;
        request.resultCode = extractedCode;
        request.responseTime = getTimeSeconds();

        // The batch ends when no request is left with statusCode 0, or at once on a success code.
        boolean isBatchFinished = true;
        Iterator it = batchRequest.pendingRequests.iterator();
        while (it.hasNext()) {
          PendingRequest o = (PendingRequest) it.next();
          if (o.statusCode == 0) {
            isBatchFinished = false;
          }
        }

        if (success || isBatchFinished) {
          OpenpathLogging.d("batch api finished for request " + request.requestId + ", sending event to js");

          // -1 and 473 do not decide a batch on their own, so the code is taken from the whole
          // batch. Responses 473 and 401 give 401; responses -1 and 473 give 473.
          if (extractedCode == -1 || extractedCode == 473) {
            extractedCode = batchResponseCode(batchRequest);
          }

          // Stays true only while every request in the batch still has resultCode -1.
          boolean batchIsNotRun = true;

          it = batchRequest.pendingRequests.iterator();
          while (it.hasNext()) {
            PendingRequest o = (PendingRequest) it.next();
            if (o.resultCode != -1) {
              batchIsNotRun = false;
            }
          }

          boolean batchIsRun = false;

          // batchIsRun ends true only when some request returned 473 and none returned anything
          // but -1 or 473. Such a batch is not handled as an unlock below.
          if (!batchIsNotRun) {
            batchIsRun = true;

            Iterator pendingIterator = batchRequest.pendingRequests.iterator();
            while (pendingIterator.hasNext()) {
              PendingRequest pending = (PendingRequest) pendingIterator.next();
              if (pending.resultCode != -1 && pending.resultCode != 473) {
                batchIsRun = false;
              }
            }
          }

          boolean isUnlockRequest = apiMethod.endsWith("/unlock") || apiMethod.equals("unlock");
          if (batchIsRun || !isUnlockRequest) {
            isUnlockRequest = false;
          }

          if (isUnlockRequest) {
            handleReaderUpdate(batchRequest);
          }

          // The batch is removed before its requests are cancelled. A late response or timeout for
          // this id then finds no batch and does nothing.
          batchRequests.remove(request.requestId);
          it = batchRequest.pendingRequests.iterator();

          while (it.hasNext()) {
            PendingRequest o = (PendingRequest) it.next();
            // Cancelling removes each request from its pending map and drops its timeout callback,
            // including the request that just answered.
            cancelApiRequest(o);
          }

          if (EventTriggerType.isLoggable(batchRequest.requestType) && sdkEventHandler != null && responseParser != null) {
            String eventName = statusCode == 200 ? "sdk_unlock_response" : "sdk_unlock_response_error";
            sendSdkEvent(eventName, responseParser.createBundle(batchRequest, mode, foreground, statusCode, extractedCode));
          }

          if (eventHandler != null) {
            OpenpathLogging.v("sending response to js " + batchIsNotRun + " " + batchIsRun);
            boolean tokenExpired = mqttCredentialsExpired();
            OpenpathRequestResponse fullData = new OpenpathRequestResponse(request.requestId, statusCode,
                    extractedCode, batchRequest.itemId,
                    batchRequest.itemType, OpCodeMessages.getOpCodeResultText(extractedCode, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeResultText(extractedCode, getApplicationContext(), true),
                    OpCodeMessages.getOpCodeDescriptionText(extractedCode, batchRequest.requestType, tokenExpired, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeDescriptionText(extractedCode, batchRequest.requestType, tokenExpired, getApplicationContext(), true),
                    OpCodeMessages.getOpCodeTipText(extractedCode, batchRequest.requestType, tokenExpired, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeTipText(extractedCode, batchRequest.requestType, tokenExpired, getApplicationContext(), true),
                    OpCodeMessages.getHelpUrl(extractedCode, null, tokenExpired));

            if (isUnlockRequest) {
              kpiTracker.incJavascriptEvent();
              if (batchRequest.requestType != null && batchRequest.requestType.equals("override")) {
                eventHandler.onOverrideResponse(fullData);
              } else {
                eventHandler.onUnlockResponse(fullData);
              }
            } else if (!apiMethod.equals("revert_state") && !apiMethod.endsWith("/revertState")) {
              // && binds tighter than ||. This matches the cloud method name, or a BLE or Wi-Fi
              // path such as "/lockdownPlans/7/trigger".
              if (apiMethod.equals("triggerLockdownPlan") || apiMethod.startsWith("/lockdownPlans") && apiMethod.endsWith("trigger")) {
                kpiTracker.incJavascriptEvent();
                eventHandler.onTriggerLockdownPlanResponse(fullData);
              } else if (apiMethod.equals("revertLockdownPlan") || apiMethod.startsWith("/lockdownPlans") && apiMethod.endsWith("revert")) {
                kpiTracker.incJavascriptEvent();
                eventHandler.onRevertLockdownPlanResponse(fullData);
              }
            } else {
              kpiTracker.incJavascriptEvent();
              eventHandler.onRevertResponse(fullData);
            }
          }

          // The failure notification is shown only for unlock batches that carry a token, and only
          // while the service is not in the foreground.
          if (statusCode != 200 && batchRequest.requestType != null && isUnlockRequest && !this.foreground
              && isErrorNotificationEnabled(batchRequest)) {
            this.showUnlockFailedNotification(batchRequest.requestType, statusCode, extractedCode);
          }

          if (statusCode == 200 && batchRequest.requestType != null) {
            // The success notification is limited to the "dev" account or org id "302", and to
            // the "touch" and "auto" tokens.
            if (this.env.equals("dev") || this.getOrgId(this.userOpal).equals("302")) {
              if (batchRequest.requestType.equals("touch") || batchRequest.requestType.equals("auto")) {
                this.showUnlockNotification(batchRequest.requestType);
              }
            }
          }
        }
      }
    }

  }

  private void showUnlockFailedNotification(String requestType, int statusCode, int extractedCode) {
    // getIdentifier returns 0 when the package has no mipmap named ic_notification.
    int appIconResId =
        getResources().getIdentifier("ic_notification", "mipmap", getPackageName());
    Notification.Builder builder = new Notification.Builder(OpenpathForegroundService.this)
                                       .setContentTitle(getString(R.string.op_unlock_failed_notification_title_text))
                                       .setContentText(OpCodeMessages.getOpCodeDescriptionText(extractedCode, requestType,
                                           null, getApplicationContext(), false))
                                       .setSmallIcon(appIconResId)
                                       .setStyle(new Notification.BigTextStyle().bigText(
                                           OpCodeMessages.getOpCodeDescriptionText(extractedCode, requestType, mqttCredentialsExpired(), getApplicationContext(), true)))
                                       .setAutoCancel(true)
                                       .setPriority(Notification.PRIORITY_DEFAULT);
    builder.setChannelId(notificationChannelId);
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      // The fixed id 0 makes each failure replace the previous unlock-failed notification instead
      // of stacking.
      notificationManager.cancel(0);
      notificationManager.notify(0, builder.build());
    }
  }

  /**
   * Any keystore or crypto error is logged and reported as absent. Targets other than USER and AWS
   * also report absent.
   */
  boolean isCaChainPresent(TitaniumSecurity.ChainTarget target) {
    boolean isPresent = false;
    try {
      switch (target) {
        case USER:
          isPresent =
              credentialStore.getCaCertificates(userOpal).length > 0;
          break;
        case AWS:
          isPresent =
              credentialStore.getAwsCaCertificates(userOpal).length > 0;
      }
    } catch (KeyStoreException | IOException | CertificateException
        | UnrecoverableKeyException | NoSuchAlgorithmException | NoSuchProviderException
        | NoSuchPaddingException | InvalidAlgorithmParameterException
        | InvalidKeyException e) {
      OpenpathLogging.e("error checking ca chain present", e);
    }

    return isPresent;
  }

  private void bindActivity(Activity activity) {
    if (permissionChecker != null) {
      permissionChecker.requestBackgroundLocationPermission(activity);
    }
  }

  private void storeTokenIssueTime(BleCallback ble, String token) {
    try {
      // An unmapped reader reads as ACU 0 here, since SparseIntArray.get defaults to 0.
      int acuNumber = readerAcuIds.get(ble.getReaderId());
      JSONObject tokenData = new JSONObject(token);
      // Expects the token JSON at token.time.issue. A missing level throws JSONException, and then
      // nothing is counted or stored.
      float issueTime = (float) tokenData.getJSONObject("token").getJSONObject("time").getDouble("issue");
      kpiTracker.incReadWriteUserData();
      // Preferences are kept per user. The issue time goes under "token-sent-<acu>", e.g.
      // "token-sent-3". commit() writes synchronously on the calling thread.
      getSharedPreferences(prefsName + "-" + userOpal, Context.MODE_PRIVATE)
          .edit()
          .putFloat("token-sent-" + acuNumber, issueTime)
          .commit();
      OpenpathLogging.v("token updated for acu " + acuNumber);
    } catch (JSONException e) {
      OpenpathLogging.e("json error", e);
    }
  }

  private void sendTokenToReader(BleCallback ble) {
    if (ble != null) {
      for (Integer batchId : (Set<Integer>) bleRequests.keySet()) {
        BleRequest request = (BleRequest) bleRequests.get(batchId);
        // A queued BLE request for this reader goes first, and the token send waits for a later
        // call. readerId -1 marks a request not bound to any reader.
        if (request.readerId != -1 && request.readerId == ble.getReaderId()) {
          submitBleRequest(request);
          return;
        }
      }

      // SparseIntArray.get returns 0 for a reader with no mapping, so such a reader is treated as
      // ACU 0.
      int acuId = readerAcuIds.get(ble.getReaderId());
      boolean hasToken = accessTokens.indexOfKey(acuId) >= 0;
      boolean tokenSent = isTokenSent(acuId);
      boolean readerBusy = ble.isBusy();
      boolean callingApi = ble.hasPendingRequest();

      // The token goes out only while this ACU has one that is not yet marked sent, and only to a
      // reader that is neither busy nor waiting on a request.
      if (hasToken && !tokenSent && !readerBusy && !callingApi) {
        OpenpathLogging.v("sending token for acu " + readerAcuIds.get(ble.getReaderId()) + " to reader " + ble.getReaderId());
        // Clearing the sign bit keeps ids non-negative: a nextInt() of -1 gives 2147483647.
        int requestId = 0x7fffffff & (new Random().nextInt());
        int timeoutMs = 8000;
        submitBleApiRequest("/tokens/addOne", null,
            accessTokens.get(readerAcuIds.get(ble.getReaderId())).toString(), ble.getReaderId(),
            requestId, timeoutMs);
      } else {
        OpenpathLogging.v("skipping sending token for acu " + readerAcuIds.get(ble.getReaderId()) +
            " to reader " + ble.getReaderId() + " " +
            hasToken + " " + tokenSent + " " + readerBusy + " " + callingApi);
      }
    }
  }

  /**
   * The parameter is a reader id. True when any entry id listed under it appears as an entryOpal
   * in the token of that reader's ACU.
   */
  private boolean hasAccessToReader(int readerId) {
    int acuId = readerAcuIds.get(readerId);
    if (readerEntryIds.indexOfKey(readerId) < 0) {
      return false;
    }
    ArrayList<Integer> commandIds = (ArrayList<Integer>) readerEntryIds.get(readerId);
    for (int cmdId : commandIds) {
      if (entryMatchesOpal(acuId, cmdId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares cmdId with the numeric last segment of each command's entryOpal. A missing token or
   * malformed JSON counts as no match.
   */
  boolean entryMatchesOpal(int acu, int cmdId) {
    if (accessTokens.get(acu) == null) {
      return false;
    }
    try {
      JSONArray tokenCommands = ((JSONObject) accessTokens.get(acu)).getJSONObject("token").getJSONArray("command");
      for (int i = 0; i < tokenCommands.length(); i++) {
        if (tokenCommands.getJSONObject(i).has("entryOpal")) {
          int id = Integer.parseInt(getOpalId(tokenCommands.getJSONObject(i).getString("entryOpal")));

          if (cmdId == id) {
            return true;
          }
        }
      }
    } catch (JSONException e) {
      OpenpathLogging.e("json exception", e);
    }

    return false;
  }

  /**
   * Dispatched shape: {"type": type, "content": {"data": message}}.
   */
  private void postTypedMessage(String type, JSONObject message) {
    try {
      JSONObject webMsg = new JSONObject();
      webMsg.put("type", type);
      JSONObject content = new JSONObject();
      content.put("data", message);
      webMsg.put("content", content);
      dispatchEvent(webMsg);
    } catch (JSONException e) {
      OpenpathLogging.e("json exception", e);
    }
  }

  void setEventHandler(OpenpathMobileAccessCore.OpenpathEventHandler handler) {
    OpenpathLogging.v("set event handler " + handler);
    eventHandler = handler;
  }

  void setSdkEventHandler(OpenpathMobileAccessCore.OpenpathSdkEventHandler handler) {
    OpenpathLogging.v("set SDK event handler " + handler);
    // Null is ignored, so once set the SDK handler cannot be cleared here, unlike setEventHandler.
    if (handler != null) {
      sdkEventHandler = handler;
    }
  }

  void sendSdkEvent(String eventName, Bundle data) {
    if (sdkEventHandler == null) {
      OpenpathLogging.d("sdk event handler is null");
      return;
    }
    // Events are dropped silently while the feature flag is off or no handler is set.
    if (FeatureFlag.SDK_FIREBASE_LOGS.isEnabled()) {
      OpenpathLogging.v("sending SDK event " + eventName);
      sdkEventHandler.onSdkEvent(eventName, data);
    }
  }

  void sendSdkError(String errorMessage, String userOpal, Throwable error) {
    if (sdkEventHandler == null) {
      OpenpathLogging.d("sdk event handler is null");
      return;
    }
    if (FeatureFlag.SDK_FIREBASE_LOGS.isEnabled()) {
      OpenpathLogging.v("logging SDK error: " + errorMessage);
      Map<String, String> errorData = new HashMap<>();
      // userId is the last segment of the opal. With a null opal the map is sent empty.
      if (userOpal != null) {
        errorData.put("userId", getOpalId(userOpal));
        errorData.put("userOpal", userOpal);
      }
      errorMessage = "[sdk] " + errorMessage;
      sdkEventHandler.onSdkErrorMessage(errorMessage, errorData, error);
    }
  }

  private ApiResponse callHeliumApi(String baseUrl, String uri, HashMap params) throws IOException {
    String endpoint = baseUrl + uri;
    OpenpathLogging.v("calling helium api " + endpoint);
    URL targetUrl = new URL(TitaniumUtil.cloudUrl(endpoint));
    HttpsURLConnection connection = (HttpsURLConnection) targetUrl.openConnection();
    // Reads "method", an optional "apiToken" sent as the raw Authorization value, and an optional
    // "body".
    connection.setRequestMethod((String) params.get("method"));
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
    if (params.containsKey("apiToken")) {
      connection.setRequestProperty("Authorization", (String) params.get("apiToken"));
    }

    connection.setConnectTimeout(30000);
    connection.setReadTimeout(30000);

    try {
      if (params.containsKey("body")) {
        // Opening the output stream connects implicitly. The else branch connects explicitly when
        // there is no body.
        connection.setDoOutput(true);
        BufferedOutputStream bufferedStream = new BufferedOutputStream(connection.getOutputStream());
        try {
          bufferedStream.write(((String) params.get("body")).getBytes());
          bufferedStream.flush();
        } finally {
          bufferedStream.close();
        }
      } else {
        connection.connect();
      }

      int statusCode = connection.getResponseCode();
      // Status 400 and above carries its body on the error stream.
      InputStream responseStream = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
      StringBuilder response = new StringBuilder();
      if (responseStream != null) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
        try {
          String line;
          // readLine strips line breaks, so a multi-line body comes back joined on one line.
          while ((line = reader.readLine()) != null) {
            response.append(line);
          }
        } finally {
          reader.close();
        }
      }
      return new ApiResponse(statusCode, response.toString());
    } catch (IOException e) {
      connection.disconnect();
      throw e;
    }
  }

  ArrayList getEntryCameraIds(int entryId, boolean append) {
    // With append set and a list already present, returns the stored list itself so callers add to
    // it. Otherwise returns a fresh list that is not stored.
    if (entryCameras.get(entryId) != null && append) {
      return (ArrayList) entryCameras.get(entryId);
    } else {
      return new ArrayList<>();
    }
  }

  private void handleReaderUpdate(BatchItem item) {

  }
}
