package com.norvevik.mobileaccesscore;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Foreground service that keeps the SDK's shared state: worker threads, reader and entry tables,
 * and maps of pending API calls keyed by request id.
 */
public class OpenpathForegroundService extends Service {

    // Drops a pending wifi api request that got no answer in time and reports it as failed.
    private class WifiApiTimeout implements Runnable {
        private int requestId;

        /**
         * Holds only the id, not the request, so when the timeout fires it sees whatever is still
         * pending at that moment.
         */
        WifiApiTimeout(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            // A null result means the call was already answered or dropped, and the late timeout
            // does nothing. Keys are boxed Integers, so the lookup and the removal must both use
            // Integer ids to match.
            WifiApiRequest request = (WifiApiRequest) OpenpathForegroundService.this.pendingWifiApiCalls.get(requestId);
            if (request != null) {
                OpenpathLogging.v("wifi api " + request.apiName + " " + request.target + " timed out");
                // The entry is removed before the failure is reported, so it is already gone from
                // the pending map when completeApiRequest runs.
                OpenpathForegroundService.this.pendingWifiApiCalls.remove(Integer.valueOf(requestId));
                // Status -1 with a null payload is how a timed-out wifi call is reported.
                OpenpathForegroundService.this.completeApiRequest(request, "wifi", -1, null);
            }
        }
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
    private static OpenpathForegroundService instance;
    static String preferencesName;
    private static String foregroundChannelId;
    private static int foregroundNotificationId;
    private static String notificationChannelId;
    private static double storedValue;
    private NetworkServiceConnection networkServiceConnection;
    private TelmetiaServiceConnection telmetiaServiceConnection;
    private ITitaniumNetworkService networkService;
    ITitaniumTelmetiaService telmetiaService;
    private EventRelay eventRelay;
    private FeedbackController feedbackController;
    private AudioController audioController;
    private HapticController hapticController;
    String userId;
    String orgId;
    private int retryCount;
    private int failureCount;
    byte[] keyBytes;
    private String baseUrl;
    private HandlerThread primaryThread;
    private HandlerThread secondaryThread;
    private HandlerThread tertiaryThread;
    Handler primaryHandler;
    com.norvevik.mobileaccesscore.TaskRunner primaryTaskRunner;
    Handler secondaryHandler;
    com.norvevik.mobileaccesscore.TaskRunner secondaryTaskRunner;
    Handler tertiaryHandler;
    com.norvevik.mobileaccesscore.TaskRunner tertiaryTaskRunner;
    private Runnable pendingTask;
    Vibrator vibrator;
    private OpenpathMobileAccessCore.OpenpathEventHandler eventHandler;
    private OpenpathMobileAccessCore.OpenpathSdkEventHandler sdkEventHandler;
    private OpenpathLogging logging;
    private CredentialStore credentialStore;
    private ScanController scanController;
    private LocationTracker locationTracker;
    private com.norvevik.mobileaccesscore.WifiController wifiController;
    private com.norvevik.mobileaccesscore.NfcController nfcController;
    private com.norvevik.mobileaccesscore.GeofenceMonitor geofenceMonitor;
    private Intent startIntent;
    private LinkedList pendingRequests;
    private BluetoothController bluetoothController;
    private DeviceRegistry deviceRegistry;
    private final String logTag;
    private final String channelName;
    private final String channelDescription;
    private boolean started;
    private LocalBinder binder;
    int requestCounter;
    int callbackCounter;
    String deviceId;
    boolean enabled;
    private SparseArray readers;
    private SparseArray readerConnections;
    SparseIntArray readerRssi;
    SparseArray readerNames;
    SparseBooleanArray readerInRange;
    SparseIntArray readerStatuses;
    SparseBooleanArray readerBusy;
    SparseIntArray readerRetryCounts;
    SparseArray readerTimestamps;
    private ArrayList readerList;
    private SparseArray entries;
    private SparseArray entryReaders;
    SparseIntArray entryStates;
    private SparseArray sites;
    private SparseArray zones;
    SparseArray unlockRequests;
    SparseArray unlockResults;
    private SparseArray unlockTimeouts;
    private ArrayList unlockQueue;
    private SparseIntArray unlockAttempts;
    SparseArray entryCallbacks;
    private SparseArray readerCallbacks;
    private SparseArray pendingCallbacks;
    private JSONObject userData;
    private String accessToken;
    private String refreshToken;
    private String namespace;
    private String environment;
    private OpenpathUserSettings userSettings;
    private ArrayList credentials;
    private HashMap credentialMap;
    private ArrayList favorites;
    private ArrayList shortcuts;
    private SparseArray telmetiaReaders;
    private boolean telmetiaEnabled;
    private SparseArray telmetiaLocks;
    private SparseArray telmetiaStatuses;
    private SparseArray telmetiaCallbacks;
    private int activeCount;
    private long lastScanTime;
    private long lastSyncTime;
    private boolean scanning;
    private boolean syncing;
    long lastUnlockTime;
    boolean foreground;
    boolean bound;
    private boolean bluetoothEnabled;
    private boolean locationEnabled;
    private boolean wifiEnabled;
    private boolean nfcEnabled;
    private boolean notificationsEnabled;
    private boolean overrideEnabled;
    private boolean autoUnlockEnabled;
    private boolean backgroundEnabled;
    private int unlockState;
    private boolean provisioned;
    private String lastError;
    private boolean initialized;
    private HashMap pendingRequestsById;
    HashMap requestTimers;
    private HashMap pendingWifiApiCalls;
    private HashMap pendingBleApiCalls;
    private HashMap pendingCloudApiCalls;
    private HashMap pendingNfcApiCalls;
    private boolean throttled;
    private long throttleUntil;
    private boolean restartPending;
    private boolean stopping;
    private final Runnable watchdogTask;
    private Runnable syncTask;
    private final BroadcastReceiver bluetoothStateReceiver;
    private final BroadcastReceiver locationStateReceiver;
    private final BroadcastReceiver wifiStateReceiver;
    private final BroadcastReceiver screenStateReceiver;
    private final BroadcastReceiver powerStateReceiver;
    private com.norvevik.mobileaccesscore.WifiController.Listener wifiListener;
    private ScanController.Listener scanListener;
    private MotionListener motionListener;
    private LocationTracker.Listener locationListener;
    private com.norvevik.mobileaccesscore.NfcController.Listener nfcListener;
    private Runnable refreshTask;
    private boolean refreshScheduled;
    private final Object lock;
    private Runnable stopTask;

    static {
        // Registered once when the class loads, before any instance exists. Security.addProvider
        // puts it last in preference order and does nothing if a provider of the same name is
        // already installed, so a repeated load does not add a second copy.
        Security.addProvider(new BouncyCastleProvider());
        instance = null;
        // Package-visible rather than private, so other classes in this package can open the same
        // preferences file by this name.
        preferencesName = "titanium-preferences";
        foregroundChannelId = "openpath-foreground";
        foregroundNotificationId = 101;
        notificationChannelId = "openpath";
        storedValue = 0.0;
    }
}
