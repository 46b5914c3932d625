/*
 * Runs as a process-wide singleton that starts and binds OpenpathForegroundService and forwards
 * client calls to it. The service handle is set only in onServiceConnected and cleared on
 * disconnect or destroy(), so nearly every public method checks it first. When it is unbound, a
 * method either logs, returns a placeholder, or hands the client an error response through the
 * event handler. Intents and foreground state that arrive before the service connects are held in
 * fields and replayed on connection. Callers use getInstance() and init() before anything else;
 * destroy() undoes what init() set up. The two token getters may force a rebind and block while
 * waiting for it.
 */
package com.norvevik.mobileaccesscore;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

// API for the OpenPath core communication functionality
public class OpenpathMobileAccessCore {
    // service connection container
    private OpenpathForegroundService foregroundService;
    // set by the client, handles foreground service events
    private OpenpathEventHandler eventHandler;
    // singleton instance
    private static OpenpathMobileAccessCore instance;
    // intent received before the service was bound
    private Intent pendingIntent;
    // Application is in the foreground
    private boolean inForeground;
    // currently running application
    private Application application;
    // allows multicast packets to be received
    private WifiManager.MulticastLock multicastLock;
    // handles activity lifecycle events
    private ActivityLifecycleHandler activityCallbacks;
    // handles app lifecycle events
    private OpenpathLifecycleListener lifecycleListener;
    // interface for sdk internal events
    private static OpenpathSdkEventHandler sdkEventHandler;
    /**
     * Written by rebindService and read by onServiceConnected, which can run on another thread
     * than the caller of waitForRebind; volatile makes each write visible to the other thread
     * without locking.
     */
    private volatile boolean rebinding = false;
    /**
     * Holds the callback given to the latest rebindService call. onServiceConnected runs it only
     * while rebinding is true; the field is not cleared afterwards, so connections after the flag
     * drops skip it.
     */
    private volatile RebindCallback rebindCallback;
    // the connection to the foreground service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The steps run in a fixed order: store the handle, attach both handlers, flush the held
        // intent, replay foreground state, tell the client through onInit, then run any rebind
        // callback. The handlers are therefore in place before the intent reaches the service, and
        // the client hears onInit only after the handle is usable. This runs on every connection,
        // including the ones forced by rebindService, so onInit can fire more than once per
        // init().
        public void onServiceConnected(ComponentName name, IBinder service) {
            OpenpathLogging.v("service connected");
            logSdkBreadcrumb("OpenpathForegroundService: Connected");
            // set the foreground service handle
            OpenpathForegroundService.LocalBinder binder = (OpenpathForegroundService.LocalBinder) service;
            foregroundService = binder.getService();
            foregroundService.setEventHandler(eventHandler);
            foregroundService.setSdkEventHandler(sdkEventHandler);
            // this intent may have come some time before this is available, so pass it here
            foregroundService.handleIntent(pendingIntent);
            // Clearing the field also resets the identity check in onNewIntent, so a later intent
            // is forwarded straight to the service instead of being compared with one that was
            // already handled.
            pendingIntent = null;
            // ON_START may have set inForeground before any service existed, when
            // onMoveToForeground could only log. It is replayed here, together with a soft
            // refresh, so the service does not miss the app already being in front.
            if (inForeground) {
                foregroundService.onActivityResumed();
                softRefresh();
            }
            // notify the client that the core is ready
            eventHandler.onInit();

            // if the service was rebound while waiting, run the pending callback
            if (rebinding && rebindCallback != null) {
                // In waitForRebind this callback completes the rebind future, which releases the
                // thread blocked on anyOf.join().
                rebindCallback.call();
                rebinding = false;
            }
        }

        // Only logs; foregroundService keeps its current value here and is cleared only by
        // onServiceDisconnected or destroy().
        public void onBindingDied(ComponentName name) {
            OpenpathLogging.v("binding died");
        }

        public void onNullBinding(ComponentName name) {
            OpenpathLogging.v("null binding");
        }

        // Once the handle is null, every forwarding method takes its unbound branch until the next
        // onServiceConnected sets it again.
        public void onServiceDisconnected(ComponentName name) {
            OpenpathLogging.v("service disconnected");
            logSdkBreadcrumb("OpenpathForegroundService: Disconnected");
            foregroundService = null;
        }
    };

    private OpenpathMobileAccessCore() {
        // this class is a singleton, don't instantiate it
    }

    /**
     * Reads the stored user list from preferences under the service's preference name, so it works
     * with any Context and needs no bound service.
     */
    private ArrayList loadUserOpals(Context context) {
        ArrayList<String> userOpals = PreferenceStore.getUserOpals(context, OpenpathForegroundService.prefsName);
        return userOpals;
    }

    /**
     * Returns the service's always-scan flag as is, so true here means always-scan is on.
     */
    private boolean debugGetDisableBatterySaving() {
        return foregroundService.isAlwaysScanEnabled();
    }

    /**
     * The argument goes straight through: disabling battery saving turns always-scan on.
     */
    private void debugSetDisableBatterySaving(boolean disable) {
        foregroundService.setAlwaysScan(disable);
    }

    private void debugTriggerNearbyEntryNotification() {
        if (foregroundService != null) {
            foregroundService.debugTriggerNearbyNotification();
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    /**
     * Starts the service's UDP client for the given host and port. When unbound, this call and
     * stopUDPClient only log; nothing is queued to run on a later connection.
     */
    private void startUDPClient(String host, int port) {
        if (foregroundService != null) {
            foregroundService.startUdpClient(host, port);
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    private void stopUDPClient() {
        if (foregroundService != null) {
            foregroundService.stopUdpClient();
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    /**
     * Builds an unlock request by hand and sends it over the transport named by unlockMethod
     * ("ble", "wifi" or "cloud"). The reader id, the id from readerAcuIds or entryAcuIds, and an
     * optional proximity proof are all resolved before the transport is picked.
     */
    private void debugUnlockByMethod(String type, int id, String unlockMethod, int batchId, int retry) {
        // Any type other than "reader" maps to entries: ("reader", 12) gives "/readers/12/unlock",
        // and ("entry", 7) gives "/entries/7/unlock".
        String unlockPath = "/" + (type.equals("reader") ? "readers" : "entries") + "/" + id + "/unlock";
        TreeMap<String, Object> body = new TreeMap<>();
        body.put("requestType", foregroundService.getAuthFactor(null));
        HashMap<String, String> headers = new HashMap<>();
        // The timestamp is in whole seconds through integer division, so 5,999 ms becomes "5".
        headers.put("X-OP-UNLOCK-TIMESTAMP", "" + System.currentTimeMillis() / 1000L);
        // An entry is unlocked through the reader the service links to it; for a reader the given
        // id is used directly.
        int readerId = (type.equals("reader")) ? id : foregroundService.getReaderIdForEntry(id);
        // The id must be a key in the chosen map, because the stored Integer is unboxed to int
        // here.
        int acuId = (type.equals("reader") ? foregroundService.readerAcuIds : foregroundService.entryAcuIds).get(id);
        // A null OTP means no qualifying reader is in proximity, and the body is then sent without
        // the two proximity fields.
        String proximityOtp = foregroundService.getOtpCode(readerId);
        // if there is a qualifying reader in proximity, add a proximity proof
        if (proximityOtp != null) {
            body.put("proximityOTP", proximityOtp);
            // Uses the first entry in the reader's entry list, so the list for readerId has to
            // exist and contain at least one element.
            int firstEntryId = (Integer) ((ArrayList) foregroundService.readerEntryIds.get(readerId)).get(0);
            body.put("proximityProof", foregroundService.getProximityProof(acuId, firstEntryId));
        }

        try {
            // enqueue the request depending on which means we are using to unlock the door
            switch (unlockMethod) {
                case "ble":
                    foregroundService.submitBleApiRequest(unlockPath, headers, foregroundService.buildRequestBody(batchId, body), readerId, batchId, retry);
                    break;
                case "wifi":
                    foregroundService.enqueueWifiApi(unlockPath, headers, foregroundService.buildRequestBody(batchId, body), acuId, batchId, retry);
                    break;
                // Cloud requests skip the path and headers and instead add a key built from the
                // type, so ("entry", 7) adds entryId=7.
                case "cloud":
                    // cloud requests use entry or reader keys
                    body.put(type + "Id", id);
                    foregroundService.submitCloudApiRequest("unlock", body, acuId, batchId, retry);
                    break;
            }
        } catch (JSONException e) {
            // The exception is only logged, so the caller gets no response for a request that
            // failed to build.
            OpenpathLogging.e("json exception", e);
        }
    }

    // get a singleton instance of the core
    public static OpenpathMobileAccessCore getInstance() {
        // The object is created on the first call and again after destroy() clears the static
        // field; every call in between returns the same object.
        if (instance == null) {
            OpenpathLogging.d("titanium core create");
            instance = new OpenpathMobileAccessCore();
        }
        return instance;
    }

    /**
     * Stores the config in the TitaniumConfig singleton and does not touch the service, so it does
     * not depend on the binding state.
     */
    public void configure(OpenpathConfig config) {
        TitaniumConfig tConfig = TitaniumConfig.getOrCreateInstance();
        tConfig.setConfig(config);
    }

    /**
     * The handler lives in a static field, so it survives destroy() and is attached again by
     * onServiceConnected and init() on a later connection.
     */
    private void setSdkEventListener(OpenpathSdkEventHandler handler) {
        OpenpathLogging.d("invoked for " + handler);
        sdkEventHandler = handler;
        if (foregroundService != null) {
            foregroundService.setSdkEventHandler(sdkEventHandler);
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    public void init(Application application, OpenpathEventHandler handler) {
        // cache the application
        this.application = application;
        OpenpathLogging.v("titanium core init");
        logSdkBreadcrumb("OpenpathMobileAccess SDK Init");
        // Replaced on each init() call; onServiceConnected reads this field, so the latest handler
        // is the one the service receives.
        eventHandler = handler;
        // set up our life cycle callbacks
        // Callbacks and the observer are registered once per instance. destroy() removes the ones
        // stored in these fields.
        if (activityCallbacks == null) {
            // Guarded so that repeated init() calls on the same instance register only once;
            // destroy() nulls both fields, and the registrations are made again on the next
            // instance.
            activityCallbacks = new ActivityLifecycleHandler();
            this.application.registerActivityLifecycleCallbacks(activityCallbacks);
        }
        if (lifecycleListener == null) {
            lifecycleListener = new OpenpathLifecycleListener();
            ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener);
        }
        // only start and bind if our service is not already up
        if (foregroundService == null) {
            // make sure the service is running
            Intent serviceIntent = new Intent(this.application, OpenpathForegroundService.class);
            // Starting the service as well as binding it lets it keep running after this object
            // unbinds, since a started service stays up until it is stopped.
            this.application.startService(serviceIntent);
            // bind call to connect to the service
            this.application.bindService(new Intent(this.application, OpenpathForegroundService.class), serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // if the service is already up, attach the handlers
            foregroundService.setEventHandler(eventHandler);
            // This branch repeats the handler, intent and foreground steps of onServiceConnected,
            // because no new connection callback comes when the service is already bound.
            foregroundService.setSdkEventHandler(sdkEventHandler);
            foregroundService.handleIntent(pendingIntent);
            if (inForeground) {
                foregroundService.onActivityResumed();
            }
            // notify the client that the core is ready
            eventHandler.onInit();
        }

        // enable multicast management
        if (multicastLock == null) {
            // The lock is created once per instance, and init() acquires it only when it creates
            // it, so destroy() issues the single matching release.
            WifiManager wifi = (WifiManager) this.application.getSystemService(Context.WIFI_SERVICE);
            // Without a WifiManager no lock is created, and the null check in destroy() covers
            // that case.
            if (wifi != null) {
                multicastLock = wifi.createMulticastLock("OpenPathWifiLock");
                // With reference counting, the lock stays held until the number of releases
                // matches the number of acquires.
                multicastLock.setReferenceCounted(true);
                multicastLock.acquire();
            }
        }
    }

    // pass a new intent to the foreground service, or keep it until the service is connected
    public void onNewIntent(Intent intent) {
        // Compares object identity, not content. Delivering the same Intent object twice before
        // binding stores it once. A different object replaces the held one, so with intents A then
        // B before binding, only B reaches the service.
        if (intent != pendingIntent) {
            if (foregroundService != null) {
                foregroundService.handleIntent(intent);
            } else {
                // keep it so it can be passed once the service is bound
                pendingIntent = intent;
            }
        }
    }

    /**
     * Releases the multicast lock, unbinds and unregisters the lifecycle hooks, marks the app as
     * paused in the service, then clears the handles. sdkEventHandler, application and
     * multicastLock are not cleared here.
     */
    public void destroy() {
        OpenpathLogging.v("openpath mobile access core destroy");
        if (multicastLock != null) {
            multicastLock.release();
        }

        if (application != null) {
            application.unbindService(serviceConnection);
            application.unregisterActivityLifecycleCallbacks(activityCallbacks);
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleListener);
        }

        if (foregroundService != null) {
            // The service is told the app left the foreground, because no ON_STOP will reach it
            // once the observer is removed.
            foregroundService.onActivityPaused();
        }

        foregroundService = null;
        // Clearing the static field makes the next getInstance() build a fresh object, which then
        // needs its own init().
        instance = null;
        activityCallbacks = null;
        lifecycleListener = null;
    }

    /**
     * Only "reader" and "entry" are handled; any other item type is ignored without a log.
     */
    public void enableErrorNotificationsForItem(boolean enabled, String itemType, int itemId) {
        switch (itemType) {
            case "reader":
                if (enabled) {
                    foregroundService.enableReaderErrorNotifications(itemId);
                } else {
                    foregroundService.disableReaderErrorNotifications(itemId);
                }
                break;
            case "entry":
                if (enabled) {
                    foregroundService.enableEntryErrorNotifications(itemId);
                } else {
                    foregroundService.disableEntryErrorNotifications(itemId);
                }
                break;
            default:
                break;
        }
    }

    // send an unlock command to a specific reader or entry
    public void unlock(String itemType, int id, int batchId, int retry) {
        // Both branches tag the request with the IN_APP trigger type. An itemType other than
        // "reader" or "entry" does nothing, even when the service is bound.
        if (foregroundService != null) {
            if (itemType.equals("reader")) {
                foregroundService.batchUnlockReader(id, batchId, EventTriggerType.IN_APP.type(), retry);
            } else if (itemType.equals("entry")) {
                foregroundService.batchUnlockEntry(id, batchId, EventTriggerType.IN_APP.type(), retry);
            }
        } else {
            // Unbound: the client still gets a response, built with op code -1. Each text is
            // fetched twice, once with the last argument false and once with true, and the unlock
            // path passes the IN_APP trigger type to the description and tip lookups.
            OpenpathLogging.e("foreground service is null");
            if (eventHandler != null) {
                EventTriggerType eventTriggerType = EventTriggerType.IN_APP;
                // The response carries the caller's batchId, id and itemType, so the client can
                // match it to its request.
                OpenpathRequestResponse response = new OpenpathRequestResponse(batchId, -1, -1, id, itemType,
                        OpCodeMessages.getOpCodeResultText(-1, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeResultText(-1, application.getApplicationContext(), true),
                        OpCodeMessages.getOpCodeDescriptionText(-1,  eventTriggerType.type(),null, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeDescriptionText(-1,  eventTriggerType.type(),null, application.getApplicationContext(), true),
                        OpCodeMessages.getOpCodeTipText(-1,  eventTriggerType.type(),null, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeTipText(-1,  eventTriggerType.type(),null, application.getApplicationContext(), true),
                        OpCodeMessages.getHelpUrl(-1, eventTriggerType.type(),null));
                eventHandler.onUnlockResponse(response);
            }
        }
    }

    // send a revert command to a specific reader or entry
    public void revert(String itemType, int id, int batchId, int retry) {
        // Same dispatch as unlock, except no trigger type is passed to the service.
        if (foregroundService != null) {
            if (itemType.equals("reader")) {
                foregroundService.batchRevertStateReader(id, batchId, retry);
            } else if (itemType.equals("entry")) {
                foregroundService.batchRevertStateEntry(id, batchId, retry);
            }
        } else {
            OpenpathLogging.e("foreground service is null");
            if (eventHandler != null) {
                // Unlike unlock, the description and tip lookups here receive a null trigger type.
                OpenpathRequestResponse response = new OpenpathRequestResponse(batchId, -1, -1, id, itemType,
                        OpCodeMessages.getOpCodeResultText(-1, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeResultText(-1, application.getApplicationContext(), true),
                        OpCodeMessages.getOpCodeDescriptionText(-1,  null, null, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeDescriptionText(-1,  null, null, application.getApplicationContext(), true),
                        OpCodeMessages.getOpCodeTipText(-1,  null, null, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeTipText(-1,  null, null, application.getApplicationContext(), true),
                        OpCodeMessages.getHelpUrl(-1, null, null));
                eventHandler.onRevertResponse(response);
            }
        }
    }

    // send an override command to a specific reader or entry
    public void override(String itemType, int id, int batchId, int retry) {
        // An override goes through the same batch unlock calls as unlock, with the literal
        // "override" in place of the IN_APP trigger type.
        if (foregroundService != null) {
            if (itemType.equals("entry")) {
                foregroundService.batchUnlockEntry(id, batchId, "override", retry);
            } else if (itemType.equals("reader")) {
                foregroundService.batchUnlockReader(id, batchId, "override", retry);
            }
        } else {
            OpenpathLogging.e("foreground service is null");
            if (eventHandler != null) {
                OpenpathRequestResponse response = new OpenpathRequestResponse(batchId, -1, -1, id, itemType,
                        OpCodeMessages.getOpCodeResultText(-1, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeResultText(-1, application.getApplicationContext(), true),
                        OpCodeMessages.getOpCodeDescriptionText(-1,  null, null, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeDescriptionText(-1,  null, null, application.getApplicationContext(), true),
                        OpCodeMessages.getOpCodeTipText(-1,  null, null, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeTipText(-1,  null, null, application.getApplicationContext(), true),
                        OpCodeMessages.getHelpUrl(-1, null, null));
                // Same -1 response shape as revert, delivered through the override callback.
                eventHandler.onOverrideResponse(response);
            }
        }
    }

    // triggers a lockdown plan
    public void triggerLockdownPlan(int lockdownPlanId, int batchId, int retry) {
        // When unbound, the response uses null for both id and item type, because a lockdown plan
        // is not an item; the plan id is not part of the response.
        if (foregroundService != null) {
            foregroundService.batchTriggerLockdownPlan(lockdownPlanId, batchId, retry);
        } else {
            OpenpathLogging.e("foreground service is null");
            if (eventHandler != null) {
                OpenpathRequestResponse response = new OpenpathRequestResponse(batchId, -1, -1, null, null,
                        OpCodeMessages.getOpCodeResultText(-1, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeResultText(-1, application.getApplicationContext(), true),
                        OpCodeMessages.getOpCodeDescriptionText(-1,  null, null, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeDescriptionText(-1,  null, null, application.getApplicationContext(), true),
                        OpCodeMessages.getOpCodeTipText(-1,  null, null, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeTipText(-1,  null, null, application.getApplicationContext(), true),
                        OpCodeMessages.getHelpUrl(-1, null, null));
                eventHandler.onTriggerLockdownPlanResponse(response);
            }
        }
    }

    // reverts a lockdown plan
    public void revertLockdownPlan(int lockdownPlanId, int batchId, int retry) {
        // Mirrors triggerLockdownPlan, including the null id and item type when unbound.
        if (foregroundService != null) {
            foregroundService.batchRevertLockdownPlan(lockdownPlanId, batchId, retry);
        } else {
            OpenpathLogging.e("foreground service is null");
            if (eventHandler != null) {
                OpenpathRequestResponse response = new OpenpathRequestResponse(batchId, -1, -1, null, null,
                        OpCodeMessages.getOpCodeResultText(-1, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeResultText(-1, application.getApplicationContext(), true),
                        OpCodeMessages.getOpCodeDescriptionText(-1,  null, null, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeDescriptionText(-1,  null, null, application.getApplicationContext(), true),
                        OpCodeMessages.getOpCodeTipText(-1,  null, null, application.getApplicationContext(), false),
                        OpCodeMessages.getOpCodeTipText(-1,  null, null, application.getApplicationContext(), true),
                        OpCodeMessages.getHelpUrl(-1, null, null));
                eventHandler.onRevertLockdownPlanResponse(response);
            }
        }
    }

    // passes the result of a permission request to the foreground service
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // When unbound the result is dropped without a log.
        if (foregroundService != null) {
            foregroundService.handleActivityRequest(requestCode, permissions, grantResults);
        }
    }

    /**
     * The authorization string goes to the service unchanged; when unbound the request is only
     * logged, and no status callback comes from this class.
     */
    public void requestAuthorization(Activity activity, String authorization) {
        if (foregroundService != null) {
            foregroundService.requestPermission(activity, authorization);
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    /**
     * Three outcomes: the service's status, a status wrapping HARDWARE_SERVICE_NFC_ERROR when only
     * the application is known, or null when init() was never called, so callers must handle null.
     */
    public OpenpathNfcStatus getNfcStatus() {
        if (foregroundService != null) {
            return foregroundService.getNfcStatus();
        } else {
            OpenpathLogging.e("foreground service is null");
            if (application != null) {
                return new OpenpathNfcStatus(ErrorCode.HARDWARE_SERVICE_NFC_ERROR.toError(application.getApplicationContext(), null));
            } else {
                OpenpathLogging.e("application is null");
                return null;
            }
        }
    }

    /**
     * An unbound service yields an empty list rather than null; rssiThreshold is passed through
     * unchanged.
     */
    public ArrayList<OpenpathReader> getReadersInRange(int rssiThreshold) {
        if (foregroundService != null) {
            return foregroundService.getReadersInRange(rssiThreshold);
        } else {
            OpenpathLogging.e("foreground service is null");
            return new ArrayList<>();
        }
    }

    // get the OpenPath SDK version
    public OpenpathSdkVersion getSdkVersion() {
        if (foregroundService != null) {
            return foregroundService.getSdkVersion();
        } else {
            OpenpathLogging.e("foreground service is null");
            // The error version is built from the application context, so this branch relies on
            // init() having run.
            return new OpenpathSdkVersion(ErrorCode.SDK_VERSION_FOREGROUND_SERVICE_NOT_BOUND_ERROR.toError(application.getApplicationContext(), null));
        }
    }

    /**
     * Unlike getReadersInRange and getErrors, this returns null rather than an empty list when
     * unbound.
     */
    public ArrayList<OpenpathAuthorizationStatus> getAuthorizationStatuses() {
        if (foregroundService != null) {
            return foregroundService.getAuthorizationStatuses();
        } else {
            OpenpathLogging.e("foreground service is null");
            return null;
        }
    }

    public void requestAudioFocus() {
        if (foregroundService != null) {
            foregroundService.requestAudioFocus();
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    @Deprecated
    public void updateForegroundNotification(String appName, int iconId, String resourceName) {
        if (foregroundService != null) {
            // The app's resources and package name are passed so the service can resolve
            // resourceName in the host app.
            foregroundService.updateForegroundNotification(appName, iconId, application.getResources(), resourceName, application.getPackageName());
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    // get the current timezone label for the user
    public String getTimeZone() {
        if (foregroundService != null) {
            return foregroundService.getTimezoneId();
        } else {
            OpenpathLogging.e("foreground service is null");
            // A fixed placeholder string stands in for a timezone id while unbound.
            return "unknown timezone";
        }
    }

    public ArrayList<OpenpathError> getErrors() {
        if (foregroundService != null) {
            return foregroundService.getTitaniumErrors();
        } else {
            OpenpathLogging.e("foreground service is null");
            return new ArrayList<>();
        }
    }

    public void setDeviceToken(String token) {
        if (foregroundService != null) {
            // An unbound call drops the token; it is not kept for a later connection the way
            // intents are.
            foregroundService.setDeviceToken(token);
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    public String getUserOpal() {
        if (foregroundService != null) {
            // Reads the service field directly, so the value is whatever the service holds at this
            // moment.
            return foregroundService.userOpal;
        } else {
            OpenpathLogging.e("foreground service is null");
            return null;
        }
    }

    public void provision(String appName, String setupToken) {
        if (foregroundService != null) {
            foregroundService.provision(appName, setupToken);
        } else {
            OpenpathLogging.e("foreground service is null");
            if (eventHandler != null) {
                OpenpathProvisionResponse response = new OpenpathProvisionResponse(ErrorCode.PROVISIONING_FOREGROUND_SERVICE_NOT_BOUND_ERROR.toError(application.getApplicationContext(), null));
                eventHandler.onProvisionResponse(response);
            }
        }
    }

    public void unprovision(String opal) {
        if (foregroundService != null) {
            // Always tagged as a user-initiated logout. When unbound only a log is written, and
            // onUnprovisionResponse is not called from here.
            foregroundService.unprovision(opal, LogoutReason.USER_INITIATED_LOGOUT.code());
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    /**
     * An unbound service raises an unchecked IllegalStateException; the declared
     * OpenpathTermsOfUseException can only come from the service call.
     */
    public OpenpathTermsOfUseStatus getTermsOfUseStatus(int acuId) throws OpenpathTermsOfUseException {
        if (foregroundService == null) {
            OpenpathLogging.w("getTermsOfUseStatus: foreground service is null");
            throw new IllegalStateException("Foreground service is null");
        }

        return foregroundService.getTermsOfUseStatus(acuId);
    }

    /**
     * Same unbound rule as getTermsOfUseStatus: an IllegalStateException instead of a logged
     * no-op.
     */
    public void signTermsOfUse(int acuId) {
        if (foregroundService == null) {
            OpenpathLogging.w("signTermsOfUse: foreground service is null");
            throw new IllegalStateException("Foreground service is null");
        }

        foregroundService.signTermsOfUse(acuId);
    }

    /**
     * Same unbound rule as signTermsOfUse.
     */
    public void unsignTermsOfUse(int acuId) throws OpenpathTermsOfUseException {
        if (foregroundService == null) {
            OpenpathLogging.w("unsignTermsOfUse: foreground service is null");
            throw new IllegalStateException("Foreground service is null");
        }

        foregroundService.unsignTermsOfUse(acuId);
    }

    public void refreshItemState(String itemType, int itemId) {
        if (foregroundService != null) {
            foregroundService.refreshItemState(itemType, itemId);
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    /**
     * Also called by onServiceConnected when the app is already in the foreground at connection
     * time.
     */
    public void softRefresh() {
        if (foregroundService != null) {
            foregroundService.addSoftRefresh();
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    public void refreshUserSettings() {
        if (foregroundService != null) {
            foregroundService.refreshUserSettings();
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    /**
     * Bound, this flushes the service's pending work. Unbound, an error response is sent only when
     * a handler exists and the application is known; otherwise the call returns without telling
     * the client.
     */
    public void syncUser() {
        if (foregroundService != null) {
            foregroundService.flushPendingWork();
        } else {
            if (eventHandler != null) {
                OpenpathLogging.e("foreground service is null");
                if (application == null) {
                    OpenpathLogging.e("application is null");
                    return;
                }
                OpenpathSyncUserResponse response = new OpenpathSyncUserResponse(ErrorCode.SYNC_MOBILE_FOREGROUND_SERVICE_NOT_BOUND_ERROR.toError(application.getApplicationContext(), null));
                eventHandler.onSyncUserResponse(response);
            }
        }
    }

    // restart the OpenPath Bluetooth interface.
    public void restartBluetooth() {
        // The failure is reported through onBluetoothError, and only when the application is
        // known, since building the error needs its context.
        if (foregroundService != null) {
            foregroundService.restartBluetooth();
        } else {
            OpenpathLogging.e("foreground service is null");
            if (application != null) {
                OpenpathResponse response = new OpenpathResponse(ErrorCode.BLE_RESTART_ERROR.toError(application.getApplicationContext(), null));
                eventHandler.onBluetoothError(response);
            }
        }
    }

    /**
     * When unbound the switch is not held for later; the client gets
     * SWITCH_USER_FOREGROUND_SERVICE_NOT_BOUND_ERROR instead.
     */
    public void switchUser(String switchedOpal) {
        if (foregroundService != null) {
            foregroundService.switchUser(switchedOpal);
        } else {
            if (eventHandler != null) {
                OpenpathLogging.e("foreground service is null");
                OpenpathSwitchUserResponse response = new OpenpathSwitchUserResponse(ErrorCode.SWITCH_USER_FOREGROUND_SERVICE_NOT_BOUND_ERROR.toError(application.getApplicationContext(), null));
                eventHandler.onSwitchUserResponse(response);
            }
        }
    }

    public void setForegroundServiceEnabled(boolean enabled) {
        if (foregroundService != null) {
            // The flag is inverted: enabled=true sets stop-with-task to false, and enabled=false
            // sets it to true.
            foregroundService.setStopWithTask(!enabled);
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    public boolean getIsForegroundServiceEnabled() {
        if (foregroundService != null) {
            // Reads the same inverted flag, so it matches setForegroundServiceEnabled; an unbound
            // service reports false, the same as disabled.
            return !foregroundService.isStopWithTaskEnabled();
        } else {
            OpenpathLogging.e("foreground service is null");
            return false;
        }
    }

    public void setIsAutoAccountSwitchingEnabled(boolean enabled) {
        if (foregroundService != null) {
            // The account-switching setting is stored in the service as its org-switching flag.
            foregroundService.setAutoOrgSwitchEnabled(enabled);
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    // returns true if OpenPath is configured to switch accounts automatically, false otherwise.
    public boolean getIsAutoAccountSwitchingEnabled() {
        if (foregroundService != null) {
            return foregroundService.isAutoOrgSwitchEnabled();
        } else {
            OpenpathLogging.e("foreground service is null");
            return false;
        }
    }

    public void setLogLevel(String level) {
        if (foregroundService != null) {
            // The level string is passed through unchecked; when unbound it is dropped.
            foregroundService.setLogLevel(level);
        } else {
            OpenpathLogging.e("foreground service is null");
        }
    }

    public HashMap<String, String> getLogFiles() throws IOException {
        if (foregroundService != null) {
            // An IOException from the service propagates, and null means unbound, not an empty set
            // of files.
            return foregroundService.getLogFiles();
        } else {
            OpenpathLogging.e("foreground service is null");
            return null;
        }
    }

    public void sendFeedback(String subject, String message, String messageJson) {
        if (foregroundService != null) {
            // When unbound the client gets SEND_FEEDBACK_FOREGROUND_SERVICE_NOT_BOUND_ERROR, and
            // only when a handler is set.
            foregroundService.sendFeedback(subject, message, messageJson);
        } else {
            if (eventHandler != null) {
                OpenpathLogging.e("foreground service is null");
                OpenpathResponse response = new OpenpathResponse(ErrorCode.SEND_FEEDBACK_FOREGROUND_SERVICE_NOT_BOUND_ERROR.toError(application.getApplicationContext(), null));
                eventHandler.onFeedbackResponse(response);
            }
        }
    }

    /**
     * With a lost binding and a service still running, this forces a rebind and waits up to two
     * seconds before giving up. Every failure, including the two service-unavailable exceptions,
     * is reported to the SDK handler and then rethrown.
     */
    public HashMap<String, String> getUserApiTokens() throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, BadPaddingException, KeyStoreException, NoSuchProviderException, IllegalBlockSizeException, OpenpathServiceException {
        try {
            if (foregroundService != null) {
                return foregroundService.getUserApiTokens();
            } else {
                OpenpathLogging.e("foreground service is null");
                // A running service means the binding is gone but the process-side service is
                // alive, which makes a rebind worth trying; otherwise the call fails at once with
                // "Service Not Started".
                if (isServiceRunning()) {
                    // Blocks this thread for at most two seconds, so the call returns within about
                    // that time whether or not the service reconnects.
                    waitForRebind(2);
                    // Checked again after the wait: still null means the timeout won before
                    // onServiceConnected ran.
                    if (foregroundService != null) {
                        foregroundService.logSdkMessage("foreground service is rebound");
                        return foregroundService.getUserApiTokens();
                    } else {
                        throw new OpenpathServiceException("Service failed to rebind", ErrorCode.SERVICE_NOT_AVAILABLE_ERROR.code());
                    }
                } else {
                    throw new OpenpathServiceException("Service Not Started", ErrorCode.SERVICE_NOT_AVAILABLE_ERROR.code());
                }
            }
        } catch (Exception e) {
            // Catching Exception and rethrowing the same variable still compiles with only the
            // declared exceptions, because Java rethrows the precise types that the try block can
            // throw.
            reportSdkError(e);
            throw e;
        }
    }

    /**
     * Same bind, rebind and report pattern as getUserApiTokens, for a single user's token.
     */
    public String getUserApiToken(String userOpal) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, BadPaddingException, KeyStoreException, NoSuchProviderException, IllegalBlockSizeException, OpenpathServiceException {
        try {
            if (foregroundService != null) {
                return foregroundService.getUserApiToken(userOpal);
            } else {
                OpenpathLogging.e("foreground service is null");
                if (isServiceRunning()) {
                    waitForRebind(2);
                    if (foregroundService != null) {
                        foregroundService.logSdkMessage("foreground service is rebound");
                        return foregroundService.getUserApiToken(userOpal);
                    } else {
                        throw new OpenpathServiceException("Service failed to rebind", ErrorCode.SERVICE_NOT_AVAILABLE_ERROR.code());
                    }
                } else {
                    throw new OpenpathServiceException("Service Not Started", ErrorCode.SERVICE_NOT_AVAILABLE_ERROR.code());
                }
            }
        } catch (Exception e) {
            reportSdkError(e);
            throw e;
        }
    }

    /**
     * Reads preferences through the given context, so it works before init() and while unbound.
     */
    public ArrayList<String> getUserOpals(Context context) {
        return loadUserOpals(context);
    }

    /**
     * Only "reader" and "entry" are handled; any other type is ignored.
     */
    public void setNotificationsEnabled(boolean enabled, String itemType, int itemId) {
        switch (itemType) {
            case "reader":
                foregroundService.setReaderNotificationsEnabled(enabled, itemId);
                break;
            case "entry":
                foregroundService.setEntryNotificationsEnabled(enabled, itemId);
                break;
            default:
                break;
        }
    }

    /**
     * Reports only when a handler is set and the SDK logs feature flag is on; otherwise the error
     * is dropped, and only a missing handler is logged.
     */
    private void reportSdkError(Exception e) {
        if (sdkEventHandler == null) {
            OpenpathLogging.d("sdk event handler is null");
            return;
        }
        if (FeatureFlag.SDK_FIREBASE_LOGS.isEnabled()) {
            OpenpathLogging.e("SDK Error", e);
            sdkEventHandler.onSdkError(e);
        }
    }

    /**
     * Same two gates as reportSdkError, so breadcrumbs from init() and the connection callbacks
     * are lost while no SDK handler is set.
     */
    private void logSdkBreadcrumb(String message) {
        if (sdkEventHandler == null) {
            OpenpathLogging.d("sdk event handler is null");
            return;
        }
        if (FeatureFlag.SDK_FIREBASE_LOGS.isEnabled()) {
            OpenpathLogging.v("SDK Breadcrumb Logged: " + message);
            sdkEventHandler.onSdkBreadcrumb(message);
        }
    }

    /**
     * Returns false before init() sets the application; otherwise it scans the running services
     * for this exact class name.
     */
    private boolean isServiceRunning() {
        OpenpathLogging.d("checking if service is running");
        if (application == null) {
            return false;
        }

        ActivityManager manager = (ActivityManager) application.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(OpenpathForegroundService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    // waits until the service is rebound or the timeout has passed
    private void waitForRebind(long timeoutSeconds) {
        // Each future marks one way the wait can end, a completed rebind or an expired timeout,
        // and anyOf joins the two.
        CompletableFuture<Void> rebindFuture = new CompletableFuture<>();
        CompletableFuture<Void> timeoutFuture = new CompletableFuture<>();
        // When rebindService returns early because the application or connection is missing, this
        // future never completes, so the wait lasts the full timeout.
        this.rebindService(() -> {
            OpenpathLogging.d("service is rebound");
            rebindFuture.complete(null);
        });
        // A new single-thread scheduler is made for every wait and shut down at the end, so no
        // timer thread outlives the call.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(() -> {
            OpenpathLogging.d("rebind service timeout is complete");
            timeoutFuture.complete(null);
        }, timeoutSeconds, TimeUnit.SECONDS);
        CompletableFuture<?> anyOf = CompletableFuture.anyOf(rebindFuture, timeoutFuture);
        // Blocks until the first future completes. A connection after 0.3 s returns after 0.3 s;
        // no connection returns after the full two seconds. Neither path throws, so callers must
        // re-check foregroundService.
        anyOf.join();
        // shutdownNow cancels the timeout task when the rebind won first.
        scheduler.shutdownNow();
    }

    private void rebindService(RebindCallback callback) {
        OpenpathLogging.d("rebinding service");
        // Without either field, no bind can be made and the callback is never stored.
        if (this.application == null || this.serviceConnection == null) {
            OpenpathLogging.d("cannot rebind service");
            return;
        }
        // Unbinding and then binding again forces a fresh onServiceConnected, which is the only
        // place that sets foregroundService and runs the rebind callback. bindService needs a
        // non-null application and connection, which the guard above checks.
        // These two fields are read in onServiceConnected. The flag is cleared there only after
        // the callback has run.
        this.rebindCallback = callback;
        this.rebinding = true;
        this.application.unbindService(this.serviceConnection);
        this.application.bindService(new Intent(this.application, OpenpathForegroundService.class), this.serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    /**
     * Single-method type so waitForRebind can pass a lambda that completes its future.
     */
    interface RebindCallback {
        void call();
    }

    /**
     * Registered once in init() and applied to every activity in the app, not just the one that
     * called init().
     */
    private class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {
        public void onActivityStarted(Activity activity) {

        }

        /**
         * Every activity destroy sends a JSON message with type "onActivityDestroyed" through the
         * deprecated onEvent callback.
         */
        public void onActivityDestroyed(Activity activity) {
            try {
                JSONObject messageDictionary = new JSONObject();
                messageDictionary.put("type", "onActivityDestroyed");
                eventHandler.onEvent(messageDictionary);
            } catch (JSONException e) {
                OpenpathLogging.e("Could not send JSON message in onActivityDestroyed");
            }
        }

        /**
         * Each resume passes the activity's current intent, so the identity check in onNewIntent
         * decides whether it is held or forwarded.
         */
        public void onActivityResumed(Activity activity) {
            onNewIntent(activity.getIntent());
        }

        /**
         * Works with onActivityResumed: the stripped intent is the same object that a later resume
         * forwards, so that resume arrives without the notification extra.
         */
        public void onActivityStopped(Activity activity) {
            if (activity != null && activity.getIntent() != null) {
                Intent activityIntent = activity.getIntent();
                // remove this so we don't get this event every time the activity resumes
                if (activityIntent.hasExtra("op-notification")) {
                    OpenpathLogging.d("removing op-notification");
                    activityIntent.removeExtra("op-notification");
                }
            }
        }

        // unused
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        // unused
        public void onActivityPaused(Activity activity) {

        }

        // unused
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }
    }

    /**
     * Observes the whole process through ProcessLifecycleOwner: ON_START comes when the app's
     * first activity starts, and ON_STOP after the last one stops.
     */
    public class OpenpathLifecycleListener implements LifecycleObserver {
        // notify the foreground service that the app is in the foreground
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onMoveToForeground() {
            // Recorded even while unbound, so onServiceConnected and init() can replay it later.
            inForeground = true;
            if (foregroundService != null) {
                foregroundService.onActivityResumed();
            } else {
                OpenpathLogging.v("lifecycle observer foreground service is null");
            }
        }


        // notify the foreground service that the app is not in the foreground
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onMoveToBackground() {
            // Cleared even while unbound, so a later connection does not replay a stale foreground
            // state.
            inForeground = false;
            if (foregroundService != null) {
                foregroundService.onActivityPaused();
            } else {
                OpenpathLogging.v("lifecycle observer foreground service is null");
            }
        }
    }

    /**
     * Client callbacks. This class itself calls only onInit, the five request responses,
     * onProvisionResponse, onSyncUserResponse, onSwitchUserResponse, onFeedbackResponse,
     * onBluetoothError and onEvent. The whole handler is also passed to the service through
     * setEventHandler.
     */
    public interface OpenpathEventHandler {

        //==============================================================================================
        // Unlock methods and responses
        //==============================================================================================

        // the core is ready
        void onInit();

        void onItemUnlockRequest(String itemType, int id, String unlockMethod);

        // response from an unlock request
        void onUnlockResponse(OpenpathRequestResponse response);

        // response from a revert request
        void onRevertResponse(OpenpathRequestResponse response);

        // response from an override request
        void onOverrideResponse(OpenpathRequestResponse response);

        // response from triggering a lockdown plan
        void onTriggerLockdownPlanResponse(OpenpathRequestResponse response);

        // response from reverting an active lockdown plan
        void onRevertLockdownPlanResponse(OpenpathRequestResponse response);

        //==============================================================================================
        // Item state methods
        //==============================================================================================

        void onItemStatesUpdated(OpenpathItemState itemState);

        //==============================================================================================
        // Provision methods and responses
        //==============================================================================================

        // response from provisioning
        void onProvisionResponse(OpenpathProvisionResponse response);

        /**
         * Not called from this class, even when unprovision runs while the service is unbound.
         */
        void onUnprovisionResponse(OpenpathUnprovisionResponse response);

        void onSwitchUserResponse(OpenpathSwitchUserResponse response);

        /**
         * Called from this class only on the unbound path of syncUser.
         */
        void onSyncUserResponse(OpenpathSyncUserResponse response);

        //==============================================================================================
        // One Way Communication Responses
        //==============================================================================================
        // response from sending feedback
        void onFeedbackResponse(OpenpathResponse response);

        //==============================================================================================
        // Status methods
        //==============================================================================================

        void onBluetoothStatusChanged(OpenpathBluetoothStatus status);

        void onLocationStatusChanged(OpenpathLocationStatus status);

        void onNotificationStatusChanged(OpenpathNotificationStatus status);

        void onSoundStatusChanged(OpenpathSoundStatus status);

        void onUserSettingsSet(OpenpathUserSettings userSettings);

        void onItemsSet(ArrayList<OpenpathItem> items, ArrayList<OpenpathOrderingItem> orderingItems, ArrayList<OpenpathCamera> cameras);

        void onLockdownPlansSet(ArrayList<OpenpathLockdownPlan> lockdownPlans);

        void onItemsUpdated(ArrayList<OpenpathItem> items);

        /**
         * Called from this class when restartBluetooth runs while unbound.
         */
        void onBluetoothError(OpenpathResponse response);

        @Deprecated
        void onEvent(JSONObject messageDictionary);

        void onNotificationActionClicked(String actionName);

        void onBatteryOptimizationStatusChanged(boolean enabled);

        void onInternetStatusChanged(boolean available);
    }

    /**
     * Internal SDK hooks. This class calls only onSdkBreadcrumb and onSdkError, both gated by the
     * feature flag; the handler is also passed to the service.
     */
    public interface OpenpathSdkEventHandler {
        void setUserProperty(String field, String param);

        void onSdkEvent(String token, Bundle params);

        void onSdkLog(String message);

        void onSdkBreadcrumb(String message);

        void onSdkError(Exception e);

        void onSdkErrorMessage(String message, Map<String, String> params, Throwable exception);
    }
}
