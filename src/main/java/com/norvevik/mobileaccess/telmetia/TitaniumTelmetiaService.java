/*
 * Connects the Telmetia access SDK to the app's ITitaniumTelmetiaService contract. It configures
 * and authenticates the SDK, fetches BLE rights and access payloads, scans for nearby locks, sends
 * a payload to a lock over BLE, and unlocks through the cloud. Most public methods post a task to
 * the handler thread and report back later through the listener they were given. State passes
 * between calls: fetchRights fills the rights map that fetchAccessPayload reads by id, and the
 * searches fill foundDevices, which gainAccess reads by lock id. The JSON helpers and clean() run
 * at once on the caller's thread.
 */
package com.norvevik.mobileaccess.telmetia;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Base64;

import com.telmetia.accesssdk.actions.MobileAccessSDKManagerFactory;
import com.telmetia.accesssdk.actions.PlatinumDevice;
import com.telmetia.accesssdk.delegates.AuthenticateDelegate;
import com.telmetia.accesssdk.delegates.RetrieveAccessPayloadsDelegate;
import com.telmetia.accesssdk.delegates.RetrieveRightsDelegate;
import com.telmetia.accesssdk.enums.CacheBehavior;
import com.telmetia.accesssdk.exceptions.MobileAccessException;
import com.telmetia.accesssdk.interfaces.AuthenticationManagement;
import com.telmetia.accesssdk.interfaces.DeviceAccessible;
import com.telmetia.accesssdk.interfaces.DeviceAccessibleDelegate;
import com.telmetia.accesssdk.interfaces.DeviceSearchDelegate;
import com.telmetia.accesssdk.interfaces.DeviceSearchManagement;
import com.telmetia.accesssdk.interfaces.PayloadManagement;
import com.telmetia.accesssdk.interfaces.RightsManagement;
import com.telmetia.accesssdk.models.AccessPayload;
import com.telmetia.accesssdk.models.BLERight;
import com.telmetia.accesssdk.models.MobileAccessConfiguration;
import com.telmetia.accesssdk.models.PayloadRequestMetadata;
import com.telmetia.accesssdk.models.requests.DeviceSearchRequest;
import com.telmetia.accesssdk.models.requests.ExtendedAuthenticateRequest;
import com.telmetia.accesssdk.models.requests.RetrieveAccessPayloadRequest;
import com.telmetia.accesssdk.models.requests.RetrieveRightsRequest;
import com.telmetia.accesssdk.models.responses.AccessResponse;
import com.telmetia.accesssdk.models.responses.RetrieveAccessPayloadsResponse;
import com.telmetia.accesssdk.models.responses.RetrieveRightsResponse;
import com.telmetia.accesssdk.models.state.AuthenticationState;
import com.norvevik.mobileaccesscore.CloudUnlockRequestListener;
import com.norvevik.mobileaccesscore.ConfigureSDKResultListener;
import com.norvevik.mobileaccesscore.DeviceSearchListener;
import com.norvevik.mobileaccesscore.DevicesSearchListener;
import com.norvevik.mobileaccesscore.EnrollDeviceResultListener;
import com.norvevik.mobileaccesscore.FetchCredentialResultListener;
import com.norvevik.mobileaccesscore.FetchRightsResultListener;
import com.norvevik.mobileaccesscore.GainAccessRequestListener;
import com.norvevik.mobileaccesscore.ITitaniumTelmetiaService;
import com.norvevik.mobileaccesscore.ITitaniumNetworkService;
import com.norvevik.mobileaccesscore.OpenpathLogging;
import com.norvevik.mobileaccesscore.RehydrateRightsAndCredentialsListener;
import com.norvevik.mobileaccesscore.TitaniumNetworkOzoneResponse;
import com.norvevik.mobileaccesscore.TitaniumUtil;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Bridges the Telmetia mobile access SDK to ITitaniumTelmetiaService. Work is posted to a single
 * "telmetia" HandlerThread, so posted tasks run one at a time in the order they were posted.
 * init() must run before any method that posts, because the handler is null until then and again
 * after close().
 */
class TitaniumTelmetiaService implements ITitaniumTelmetiaService {

    /**
     * Passed to DeviceSearchRequest by both search methods; the code treats
     * onScanStateChange(false) as the end of that window.
     */
    private final static int EDGE_DEVICES_SEARCH_TIME_SEC = 5; // search for Edge devices on the scene for 5 seconds
    private final static int EDGE_DEVICES_PERIODIC_SEARCH_DELAY_MILLIS = 80000; // 80 seconds
    private final static int CREDENTIAL_PERIODIC_UPDATE_DELAY_MILLIS = 15000; // 15 seconds
    /**
     * Server intCodes that, together with HTTP 403, cloudUnlock reports through
     * onAuthorizationError with the code; a 403 with any other intCode goes to onError.
     */
    private final static int FAILED_UNLOCK_NO_MATCHING_TOKEN_CODE = 1567;
    private final static int FAILED_UNLOCK_ENTRY_STATE_LOCKED_CODE = 1576;

    private Runnable periodicDevicesSearch;
    private Runnable periodicCredentialUpdate;

    private MobileAccessSDKManagerFactory factory;
    /**
     * Rights from the last non-empty fetchRights response, keyed by each right id's string form.
     * The map is replaced whole on each such response, never merged, and clean() sets it to null.
     */
    private HashMap<String, BLERight> rights;

    /**
     * In-flight guards. Each is set once a request has been handed to the SDK and is cleared by
     * either delegate callback or by the catch block. While a flag is set, a new fetch of the same
     * kind returns without calling its listener.
     */
    private boolean isFetchingRights;
    private boolean isFetchingPayloads;

    /**
     * Devices seen by any search, keyed by the hex lock serial from getLockSerialNumber; a device
     * seen again overwrites its entry. The map is created by the first task init() posts, so every
     * task posted after init() sees it.
     */
    private HashMap<String, DeviceAccessible> foundDevices;
    /**
     * Set only when a device reports CONNECTED in gainAccess; disconnectDevice reads it and then
     * clears it.
     */
    private PlatinumDevice connectedDevice;

    /**
     * First payload of the latest successful payload fetch; it is written only there and cleared
     * by clean().
     */
    private AccessPayload credentialPayload;

    // The SDK holds its authenticate delegate only weakly; this keeps the latest one alive until it
    // reports.
    private AuthenticateDelegate authenticateDelegate;

    /**
     * Created in init() and nulled in close(), both under lock; the posting methods read the
     * handler without taking lock.
     */
    private Handler mTelmetiaServiceHandler;
    private HandlerThread mTelmetiaServiceThread;


    private final long FETCH_RIGHTS_LIMIT_MILLIS = 2000; // minimum interval between rights fetches
    /**
     * Guards only the creation and teardown of the handler and thread in init() and close().
     */
    private final Object lock = new Object();
    /**
     * Starts at 0, so the first fetchRights call is never rate limited.
     */
    private long lastFetchingRightsTime = 0L;

    public TitaniumTelmetiaService() {
    }

    @Override
    public void init() {
        synchronized(lock) {
            mTelmetiaServiceThread = new HandlerThread("telmetia", Process.THREAD_PRIORITY_FOREGROUND);
            mTelmetiaServiceThread.start();

            // getLooper() blocks until the new thread has prepared its looper, so the handler is
            // bound to a running looper before anything is posted.
            mTelmetiaServiceHandler = new Handler(mTelmetiaServiceThread.getLooper());
            // Creating foundDevices as the first queued task means every later task on this thread
            // finds it already present.
            mTelmetiaServiceHandler.post(() -> {
                foundDevices = new HashMap<>();
                OpenpathLogging.d("TelmetiaService initialized");
            });
        }
    }

    /*
     * Deactivates the telmetia handler and stops its thread
     */
    @Override
    public void close() {
        // Stays false when there is no thread to quit.
        boolean isExited = false;
        synchronized(lock) {
            if (this.mTelmetiaServiceHandler != null) {
                // Drops every queued task and message, so work that was posted but not yet started
                // never runs; a task that is already running is not stopped by this.
                this.mTelmetiaServiceHandler.removeCallbacksAndMessages(null);
            }

            if (this.mTelmetiaServiceThread != null) {
                // quitSafely only processes messages that are already due, and none remain after
                // the purge; interrupt also sets the thread's interrupt flag.
                isExited = this.mTelmetiaServiceThread.quitSafely();
                this.mTelmetiaServiceThread.interrupt();
            }

            this.mTelmetiaServiceHandler = null;
            this.mTelmetiaServiceThread = null;
        }

        OpenpathLogging.d("TelmetiaService closed " + isExited);
    }

    @Override
    public void configureMobileAccessSDK(Application application, String subscriptionKeyUUID, ConfigureSDKResultListener listener) {
        // The task and the listener callbacks both run on the telmetia thread.
        mTelmetiaServiceHandler.post(() -> {
            try {
                // UUID.fromString throws on a malformed subscription key, and the catch turns that
                // into listener.onError().
                MobileAccessConfiguration config = new MobileAccessConfiguration(UUID.fromString(subscriptionKeyUUID),
                        new HashMap<>(), application, true, "production");

                // The factory is stored in the field, but the other SDK calls fetch it again
                // through the retrieve helpers rather than reading this field.
                factory = retrieveMobileAccessSDKManagerFactory();

                boolean isInitialized = factory.getInitializationManager().isSDKInitialized();
                // Initialization runs only when the SDK is not yet initialized. A second call
                // therefore keeps the first configuration, even with a different subscription key,
                // and still reports onSuccess.
                if (!isInitialized) {
                    factory.getInitializationManager().initialize(config);
                }

                OpenpathLogging.d("Telmetia SDK configured " + factory.getInitializationManager().isSDKInitialized());
                listener.onSuccess();
            } catch (Exception e) {
                OpenpathLogging.e("could not configure Telmetia Mobile Access SDK", e);
                listener.onError();
            }
        });
    }

    /*
     * Returns true if all required token values are present in the server credential object
     */
    @Override
    public boolean shouldProvisionTelmetia(JSONObject credential) {
        // A missing "mobile" or "telmetiaMobile" object, or a missing field, gives false.
        JSONObject mobileJSONObject = credential.optJSONObject("mobile");
        // optJSONObject gives null for a missing key or a value that is not an object, so a
        // credential without mobile, or with mobile as a string, yields false.
        JSONObject telmetiaJSONObject = mobileJSONObject == null ? null : mobileJSONObject.optJSONObject("telmetiaMobile");
        boolean result = false;

        // has() checks only presence, so a key whose value is JSON null still counts. For example,
        // telmetiaMobile with all five keys gives true, and dropping integrationId gives false.
        if (telmetiaJSONObject != null
                && telmetiaJSONObject.has("accessRightsToken")
                && telmetiaJSONObject.has("idToken")
                && telmetiaJSONObject.has("credentialIdExt")
                && telmetiaJSONObject.has("subscriptionKey")
                && telmetiaJSONObject.has("integrationId")) {
            result = true;
        }

        OpenpathLogging.d("shouldProvisionTelmetia = " + result);

        return result;
    }

    /*
     * Retrieves token values from server credential object
     */
    @Override
    public HashMap<String, String> getTokens(JSONObject credential, String idTokenKey, String accessRightsTokenKey,
                                             String credentialIdExtKey, String subscriptionKeyKey, String integrationIdKey) {
        // The map is keyed by the key names the caller passes in, so the caller decides how each
        // token is labelled.
        HashMap<String, String> tokens = new HashMap<>();
        try {
            // If mobile is missing, optJSONObject returns null and the chained call throws; the
            // catch below then returns an empty map.
            JSONObject telmetiaJSONObject = credential.optJSONObject("mobile").optJSONObject("telmetiaMobile");

            if (telmetiaJSONObject != null) {
                // The puts run in order and getString throws on a missing key, so a failure stops
                // partway. For example, with credentialIdExt missing, the map keeps only the id
                // token and the access rights token.
                tokens.put(idTokenKey, telmetiaJSONObject.getString("idToken"));
                tokens.put(accessRightsTokenKey, telmetiaJSONObject.getString("accessRightsToken"));
                tokens.put(credentialIdExtKey, telmetiaJSONObject.getString("credentialIdExt"));
                // Only the subscription key is rewritten, through
                // TitaniumUtil.stringToCanonicalUUIDFormat, before it is stored.
                tokens.put(subscriptionKeyKey, TitaniumUtil.stringToCanonicalUUIDFormat(telmetiaJSONObject.getString("subscriptionKey")));
                tokens.put(integrationIdKey, telmetiaJSONObject.getString("integrationId"));
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown; the caller always gets a map, possibly empty or
            // partial.
            OpenpathLogging.e("error getting tokens", e);
        }

        return tokens;
    }

    @Override
    public void authenticateWithMobileAccessSDK(String userOpal, String idToken, String accessToken, String integrationId, EnrollDeviceResultListener listener) {
        mTelmetiaServiceHandler.post(() -> {
            try {
                AuthenticateDelegate authDelegate = new AuthenticateDelegate() {
                    @Override
                    public void authenticate(AuthenticationState authenticationState) {
                        OpenpathLogging.d("authenticate: " + authenticationState);

                        // Only COMPLETED reaches the listener. Every other state is only logged,
                        // so the listener hears nothing until a later COMPLETED or an error.
                        switch (authenticationState) {
                            case COMPLETED:
                                // userOpal is not sent to the SDK; it is only handed back to the
                                // listener on success.
                                listener.onSuccess(userOpal);
                                break;
                        }
                    }

                    @Override
                    public void authenticate(MobileAccessException err) {
                        OpenpathLogging.e("authenticate: error",err);
                        listener.onError();
                    }
                };

                AuthenticationManagement authentication = retrieveAuthenticationManager();
                // UUID.fromString rejects a malformed integrationId before the SDK is called, and
                // the catch reports onError.
                ExtendedAuthenticateRequest authRequest = new ExtendedAuthenticateRequest(idToken, accessToken, UUID.fromString(integrationId));
                // Assigned before authenticate() so the delegate is already held when the request
                // starts; a newer authentication call replaces it.
                authenticateDelegate = authDelegate;
                authentication.authenticate(authRequest, authDelegate);
            } catch (Exception e) {
                OpenpathLogging.e("could not authenticate with MobileAccessSDK",e);
                listener.onError();
            }
        });

    }

    @Override
    public void fetchRights(FetchRightsResultListener listener) {
        mTelmetiaServiceHandler.post(() -> {
            try {
                //add limit to prevent polling rights too often
                long currentTime = System.currentTimeMillis();
                // Example: a last fetch at 10000 ms and a call at 11500 ms give 1500 < 2000, so
                // the call returns; a call at 12000 ms proceeds. The rate-limit check comes before
                // the in-flight check, and neither one calls the listener.
                if (currentTime - this.lastFetchingRightsTime < this.FETCH_RIGHTS_LIMIT_MILLIS) {
                    OpenpathLogging.d("fetching rights is rate limited");
                    return;
                }

                OpenpathLogging.d("fetching rights");
                if (isFetchingRights) {
                    OpenpathLogging.d("already fetching rights " + isFetchingRights);
                    return;
                }

                // The delegate callbacks clear the in-flight flag and write the rights map; this
                // class does not set which thread the SDK calls them on.
                RetrieveRightsDelegate delegate = new RetrieveRightsDelegate() {
                    @Override
                    public void retrieveRights(RetrieveRightsResponse retrieveRightsResponse) {
                        // Cleared first, so the flag is released whatever the response holds.
                        isFetchingRights = false;

                        if (retrieveRightsResponse.getBleRights() != null && retrieveRightsResponse.getBleRights().length > 0) {
                            // A fresh map replaces the old one, so rights missing from this
                            // response are dropped. A duplicate id within the response keeps the
                            // last right with that id.
                            rights = new HashMap<>();

                            for (BLERight right: retrieveRightsResponse.getBleRights()) {
                                rights.put(right.getId().toString(), right);
                            }

                            // report the id of the first right
                            if (listener != null) {
                                // Only the first right's id is reported; the others can be reached
                                // through the rights map by id.
                                listener.onSuccess(retrieveRightsResponse.getBleRights()[0].getId().toString());
                            }
                        } else {
                            // An empty or missing rights array leaves the previous rights map
                            // untouched and reports onError.
                            OpenpathLogging.d("successful response, but without rights");
                            if (listener != null) {
                                listener.onError();
                            }
                        }
                    }

                    @Override
                    public void retrieveRights(MobileAccessException err) {
                        OpenpathLogging.e("got error fetching rights", err);
                        isFetchingRights = false;
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                };

                RightsManagement rightsManagement = retrieveRightsManager();
                // RETRIEVE_FROM_NETWORK asks the SDK to read from the network instead of its
                // cache.
                RetrieveRightsRequest retrieveRightsRequest = new RetrieveRightsRequest(CacheBehavior.RETRIEVE_FROM_NETWORK);
                rightsManagement.retrieveRights(retrieveRightsRequest, delegate);
                // The flag and the timestamp are set only after the SDK call returns without
                // throwing, so a setup failure neither blocks nor rate-limits the next call.
                isFetchingRights = true;
                this.lastFetchingRightsTime = currentTime;
            } catch (Exception e) {
                OpenpathLogging.e("could not fetch rights", e);
                isFetchingRights = false;
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    @Override
    public void fetchAccessPayload(String bleRightId, FetchCredentialResultListener listener) {
        mTelmetiaServiceHandler.post(() -> {
            try {
                OpenpathLogging.d("fetching payloads");
                // Unlike fetchRights, payload fetching has no rate limit, only this in-flight
                // guard.
                if (isFetchingPayloads) {
                    OpenpathLogging.d("already fetching access payloads" + isFetchingPayloads);
                    return;
                }

                // rights comes from fetchRights. If no rights response has been stored yet, or
                // clean() has cleared it, rights is null, this lookup throws, and the catch
                // reports onError.
                BLERight bleRight = rights.get(bleRightId);
                if (bleRight == null) {
                    OpenpathLogging.e("could not fetch access payloads, BLERight is not available");
                    // An id that is absent from the current rights map ends here, without calling
                    // the SDK.
                    listener.onError();
                    return;
                }

                RetrieveAccessPayloadsDelegate delegate = new RetrieveAccessPayloadsDelegate() {
                    @Override
                    public void retrieveAccessPayloads(RetrieveAccessPayloadsResponse retrieveAccessPayloadsResponse) {
                        isFetchingPayloads = false;

                        if (retrieveAccessPayloadsResponse.getAccessPayloads() != null && retrieveAccessPayloadsResponse.getAccessPayloads().length > 0) {
                            OpenpathLogging.d("got Telmetia AccessPayloads " + retrieveAccessPayloadsResponse.getAccessPayloads().length);
                            // Only the first payload is kept and returned. Its content is
                            // Base64-encoded with NO_WRAP, the same flag gainAccess uses to decode
                            // it back.
                            credentialPayload = retrieveAccessPayloadsResponse.getAccessPayloads()[0];

                            if (listener != null) {
                                listener.onSuccess(bleRightId, Base64.encodeToString(credentialPayload.getContent(), Base64.NO_WRAP));
                            }
                        } else {
                            OpenpathLogging.d("successful response, but without AccessPayloads");
                            if (listener != null) {
                                listener.onError();
                            }
                        }
                    }

                    @Override
                    public void retrieveAccessPayloads(MobileAccessException err) {
                        OpenpathLogging.e("got error fetching AccessPayloads", err);
                        isFetchingPayloads = false;

                        if (listener != null) {
                            listener.onError();
                        }
                    }
                };

                PayloadManagement payloadManagement = retrievePayloadManager();
                // The request carries one metadata entry from TitaniumTelmetiaSupport and asks for
                // the payload from the network.
                RetrieveAccessPayloadRequest retrieveAccessPayloadRequest = new RetrieveAccessPayloadRequest(bleRight,
                        new PayloadRequestMetadata[] { TitaniumTelmetiaSupport.getPayloadRequestMetadata() },
                        CacheBehavior.RETRIEVE_FROM_NETWORK);
                payloadManagement.retrievePayloads(retrieveAccessPayloadRequest, delegate);
                // Set only once the SDK call has returned without throwing.
                isFetchingPayloads = true;
            } catch (Exception e) {
                OpenpathLogging.e("could not fetch AccessPayload", e);
                isFetchingPayloads = false;
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    @Override
    public void searchForDevice(String lockId, DeviceSearchListener deviceSearchListener) {
        mTelmetiaServiceHandler.post(() -> {
            try {
                OpenpathLogging.d("searching for edge device..." + lockId);
                // A cache hit answers at once without scanning. The cache lasts across calls until
                // clean() empties it.
                if (foundDevices.containsKey(lockId)){
                    OpenpathLogging.d("device is found already " + lockId);
                    deviceSearchListener.onDeviceFound();
                    return;
                }

                DeviceSearchDelegate searchDelegate = new DeviceSearchDelegate() {
                    // Records whether this search matched lockId, so the scan-end callback can
                    // choose between found and not found.
                    boolean deviceFound = false;

                    @Override
                    public void onAccessDeviceFound(PlatinumDevice platinumDevice) {
                        try {
                            OpenpathLogging.d("edge device found " + platinumDevice);

                            // The lock's id is taken from bytes 8..16 of the decoded serial number
                            String lockSerialNumber = getLockSerialNumber(platinumDevice);
                            // Every discovered device is cached, not just the requested one, so
                            // later calls for other locks can hit the cache.
                            foundDevices.put(lockSerialNumber, platinumDevice);
                            OpenpathLogging.d("found device lockSerial = " + lockSerialNumber);

                            if (lockSerialNumber.equals(lockId)) {
                                OpenpathLogging.d("found device " + lockId);
                                deviceFound = true;
                                // Cancelling ends the scan early; the listener is told later, from
                                // onScanStateChange, not here.
                                retrieveDeviceSearchManager().cancelSearch();
                            }
                        } catch (Exception e) {
                            OpenpathLogging.d("onAccessDeviceFound: error", e);
                            // A failure on one device reports onError only if the wanted lock has
                            // not already been matched.
                            if (deviceSearchListener != null && !deviceFound) {
                                deviceSearchListener.onError();
                            }
                        }
                    }

                    @Override
                    public void onScanStateChange(boolean isScanning) {
                        OpenpathLogging.d("scan state change " + isScanning);
                        // Example: lockId matches the second device, the scan stops, and
                        // deviceFound is true, so onDeviceFound is called. If the window ends with
                        // no match, onDeviceNotFound is called instead.
                        if (!isScanning && deviceSearchListener != null) {
                            if (!deviceFound) {
                                OpenpathLogging.d("could not find device " + lockId);
                                deviceSearchListener.onDeviceNotFound();
                            } else {
                                deviceSearchListener.onDeviceFound();
                            }
                        }
                    }
                };

                DeviceSearchManagement dm = retrieveDeviceSearchManager();
                // The scan lasts EDGE_DEVICES_SEARCH_TIME_SEC seconds unless it is cancelled on a
                // match.
                DeviceSearchRequest dsr = new DeviceSearchRequest(EDGE_DEVICES_SEARCH_TIME_SEC);
                dm.searchForDevices(dsr, searchDelegate);
            } catch (Exception e) {
                OpenpathLogging.e("could not search for devices", e);

                if (deviceSearchListener != null) {
                    deviceSearchListener.onError();
                }
            }
        });
    }

    @Override
    public void gainAccess(String rightId, String payload, String lockId, GainAccessRequestListener gainAccessRequestListener) {
        mTelmetiaServiceHandler.post(() -> {
            // Both flags belong to this call. The first lets exactly one of onSuccess or onError
            // reach the listener, across the delegate callbacks and the catch block. The second
            // keeps a repeated CONNECTED from sending the payload twice.
            AtomicBoolean onCompletedCallbackInvoked = new AtomicBoolean(false);
            AtomicBoolean sendingPayloadToDevice = new AtomicBoolean(false);
            try {
                OpenpathLogging.d("gaining access to device...");

                // The device must already be in foundDevices from an earlier search. An unknown
                // lock id gives null, fails the instanceof test, and ends in onError.
                DeviceAccessible deviceAccessible = foundDevices.get(lockId);
                if (deviceAccessible instanceof  PlatinumDevice) {
                    PlatinumDevice platinumDevice = (PlatinumDevice) deviceAccessible;
                    // These checks run before the delegate is installed, so no connection is
                    // attempted without both a right and a payload.
                    if (rightId == null || payload == null) {
                        OpenpathLogging.e("right or payload not available");
                        throw new Exception("right or payload not available");
                    }
                    // Installed before connect() so the delegate is already in place when
                    // connection states arrive.
                    platinumDevice.setDelegate(new DeviceAccessibleDelegate() {
                        @Override
                        public void onPayloadStateChanged(AccessResponse accessResponse) {
                            OpenpathLogging.d("payload state " + accessResponse.getState().name());

                            switch (accessResponse.getState()) {
                                case ACCESS_SUCCESS: {
                                    if (onCompletedCallbackInvoked.compareAndSet(false, true)) {
                                        OpenpathLogging.d("access response state ACCESS_SUCCESS");
                                        gainAccessRequestListener.onSuccess();
                                        sendingPayloadToDevice.set(false);
                                        // The connection is closed through disconnectDevice only
                                        // after the listener has been told.
                                        disconnectDevice();
                                    }
                                    break;
                                }

                                case ACCESS_FAIL: {
                                    if (onCompletedCallbackInvoked.compareAndSet(false, true)) {
                                        OpenpathLogging.e("access response state ACCESS_FAIL");
                                        gainAccessRequestListener.onError();
                                        sendingPayloadToDevice.set(false);
                                        disconnectDevice();
                                    }
                                    break;
                                }

                                case CONNECTED: {
                                    // Saved so that disconnectDevice can reach this device after a
                                    // success or a failure.
                                    connectedDevice = platinumDevice;
                                    //Decode the base64 payload into bytes
                                    byte[] payloadContent = Base64.decode(payload, Base64.NO_WRAP);
                                    // rightId must parse as a UUID, or UUID.fromString throws; the
                                    // payload bytes come from the NO_WRAP Base64 that
                                    // fetchAccessPayload produces.
                                    AccessPayload accessPayload = new AccessPayload(UUID.fromString(rightId), payloadContent);
                                    if (sendingPayloadToDevice.compareAndSet(false, true)) {
                                        connectedDevice.sendPayload(accessPayload);
                                    }
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onPayloadError(MobileAccessException err) {
                            // An SDK error ends the attempt through onError, unless a result was
                            // already reported.
                            if (onCompletedCallbackInvoked.compareAndSet(false, true)) {
                                OpenpathLogging.e("device access payload error", err);
                                gainAccessRequestListener.onError();
                                sendingPayloadToDevice.set(false);
                            }
                        }
                    });

                    // connect() only starts the exchange; the outcome arrives only through the
                    // delegate above.
                    platinumDevice.connect();
                } else {
                    OpenpathLogging.e("device is not found for " + lockId);
                    throw new Exception("device is not found");
                }
            } catch (Exception e) {
                // Covers a missing device, a missing right or payload, and any throw from
                // setDelegate or connect, still reporting at most once.
                if (onCompletedCallbackInvoked.compareAndSet(false, true)) {
                    OpenpathLogging.e("could not gain access to device", e);
                    gainAccessRequestListener.onError();
                }
            }
        });
    }

    @Override
    public void cloudUnlock(String environment, int entryId, int userId, int mobileId, String base64ProxProof, String base64Certificate, ITitaniumNetworkService titaniumNetworkService, CloudUnlockRequestListener listener) {
        // The listener callbacks run on the telmetia thread.
        mTelmetiaServiceHandler.post(() -> {
            try {
                // ozoneUnlock returns its response directly, so the telmetia thread is held until
                // the network call finishes. Other queued tasks wait behind it.
                TitaniumNetworkOzoneResponse response = titaniumNetworkService.ozoneUnlock(environment, entryId, userId, mobileId, base64ProxProof, base64Certificate);
                if (response != null) {
                    OpenpathLogging.d("got ozone unlock response [code] = " + response.getResponseCode() +
                            " [intCode] = " + response.getIntCode() +
                            " [codeName] = " + response.getIntCodeName() +
                            " [message] = " + response.getMessage());

                    // Status mapping: 200 or 204 gives onSuccess. A 403 with one of the two known
                    // intCodes gives onAuthorizationError with that code. Any other 403, and any
                    // other status of 400 or above, gives onError. Example: a 403 carrying
                    // FAILED_UNLOCK_ENTRY_STATE_LOCKED_CODE calls onAuthorizationError(1576).
                    switch (response.getResponseCode()) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_NO_CONTENT: {
                            listener.onSuccess();
                            break;
                        }
                        case HttpURLConnection.HTTP_FORBIDDEN: {
                            switch (response.getIntCode()) {
                                case FAILED_UNLOCK_NO_MATCHING_TOKEN_CODE:
                                case FAILED_UNLOCK_ENTRY_STATE_LOCKED_CODE: {
                                    listener.onAuthorizationError(response.getIntCode());
                                    break;
                                }

                                default: {
                                    listener.onError();
                                }
                            }
                            break;
                        }

                        default: {
                            // Statuses below 400 other than 200 and 204, such as 201, call no
                            // listener method.
                            if (response.getResponseCode() >= 400) {
                                listener.onError();
                            }
                        }
                    }
                } else {
                    // A null response is turned into an exception so that the catch reports it
                    // through onError.
                    throw new Exception("TitaniumNetworkOzoneResponse is null");
                }
            } catch (Exception e) {
                OpenpathLogging.e("got error at cloudUnlock", e);
                listener.onError();
            }
        });
    }

    @Override
    public void clean() {
        // Not posted, so this runs on the caller's thread. foundDevices is emptied but kept, and
        // rights stays null until the next non-empty fetchRights response.
        OpenpathLogging.d("clean up Telmetia cached value");
        rights = null;
        credentialPayload = null;

        // foundDevices is null until the task posted by init() has run.
        if (foundDevices != null) {
            foundDevices.clear();
        }
    }

    @Override
    public void rehydrateRightsAndCredentials(String accessToken, RehydrateRightsAndCredentialsListener listener) {
        mTelmetiaServiceHandler.post(() -> {
            try {
                // fetchRights and fetchAccessPayload each post their own task, so this chain runs
                // as separate tasks on the telmetia thread, after the current one finishes.
                fetchRights(new FetchRightsResultListener() {
                    @Override
                    public void onSuccess(String rightId) {
                        try {
                            // The access token is checked only after rights arrive, and only for
                            // presence; it is not passed to any SDK call here.
                            if (accessToken == null || accessToken.isEmpty()) {
                                OpenpathLogging.e("no Telmetia access token while rehydrating rights and credentials");
                                listener.onError();
                            } else {
                                // rightId is the first right's id reported by fetchRights, and it
                                // is in the rights map that was just filled.
                                fetchAccessPayload(rightId, new FetchCredentialResultListener() {
                                    @Override
                                    public void onSuccess(String rightId, String credential) {
                                        OpenpathLogging.d("got rehydrated Telmetia credential");
                                        listener.onSuccess(rightId, credential);
                                    }

                                    @Override
                                    public void onError() {
                                        OpenpathLogging.e("got error fetching AccessPayload while rehydrating rights and credentials");
                                        // Payload and rights failures all report through the
                                        // no-argument onSuccess, so the caller sees completion
                                        // without a credential. Only a missing access token goes
                                        // to onError.
                                        listener.onSuccess();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            OpenpathLogging.e("got error fetching rights while rehydrating rights and credentials");
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onError() {
                        OpenpathLogging.e("got error fetching rights while rehydrating rights and credentials");
                        listener.onSuccess();
                    }
                });
            } catch (Exception e) {
                OpenpathLogging.e("got error rehydrating rights and credentials", e);
                listener.onSuccess();
            }
        });
    }

    @Override
    public boolean isLockOffline(JSONObject entry) {
        try {
            // A missing wirelessLock object makes requireNonNull throw, and the catch returns
            // false. A missing isOffline key also reads as false through optBoolean.
            boolean isOffline = Objects.requireNonNull(entry.optJSONObject("wirelessLock")).optBoolean("isOffline");
            OpenpathLogging.d("wirelessLock isOffline " + isOffline);
            return isOffline;
        } catch (Exception e) {
            OpenpathLogging.e("error checking if entry is gateway connected", e);
            return false;
        }
    }

    /**
     * Every manager lookup goes through TitaniumTelmetiaSupport rather than through the factory
     * field.
     */
    private MobileAccessSDKManagerFactory retrieveMobileAccessSDKManagerFactory() {
        return TitaniumTelmetiaSupport.getMobileAccessSDKManagerFactory();
    }

    /**
     * Each retrieve helper logs the original exception and rethrows a plain Exception, which the
     * calling task's catch block turns into the listener's onError.
     */
    private AuthenticationManagement retrieveAuthenticationManager() throws Exception {
        try {
            return retrieveMobileAccessSDKManagerFactory().getAuthenticationManager();
        } catch (Exception e) {
            OpenpathLogging.e("got error retrieving AuthenticationManager",e);
            throw new Exception("could not retrieve AuthenticationManager");
        }
    }

    private RightsManagement retrieveRightsManager() throws Exception {
        try {
            return retrieveMobileAccessSDKManagerFactory().getRightsManager();
        } catch (Exception e) {
            OpenpathLogging.e("got error retrieving RightsManager",e);
            throw new Exception("could not retrieve RightsManager");
        }
    }

    private PayloadManagement retrievePayloadManager() throws Exception {
        try {
            return retrieveMobileAccessSDKManagerFactory().getPayloadManager();
        } catch (Exception e) {
            OpenpathLogging.e("got error retrieving PayloadManager",e);
            throw new Exception("could not retrieve PayloadManager");
        }
    }

    private DeviceSearchManagement retrieveDeviceSearchManager() throws Exception {
        try {
            return retrieveMobileAccessSDKManagerFactory().getDeviceSearchManager();
        } catch (Exception e) {
            OpenpathLogging.e("got error retrieving DeviceSearchManager",e);
            throw new Exception("could not retrieve DeviceSearchManager");
        }
    }

    private String getLockSerialNumber(DeviceAccessible deviceAccessible) {
        // Arrays.copyOfRange takes bytes 8 to 15. A decoded serial of 8 to 15 bytes has its
        // missing tail filled with zeros; for example, 10 bytes give bytes 8 and 9 followed by six
        // zero bytes. Fewer than 8 bytes throw.
        byte[] bytesWithService = Base64.decode(((PlatinumDevice) deviceAccessible).getSerialNumber(), Base64.DEFAULT);
        byte[] bytesWithoutService = Arrays.copyOfRange(bytesWithService,8,16);
        return TitaniumUtil.bytesToHexString(bytesWithoutService);
    }

    /**
     * Scans for the same window as searchForDevice but has no target, so every device found is
     * cached. When the scan ends, the listener gets foundDevices.size(), which also counts devices
     * from earlier searches. Example: two locks cached earlier plus one new lock gives 3, while a
     * lock seen again leaves the count unchanged.
     */
    private void startSearchingForDevices(DevicesSearchListener devicesSearchListener) {
        mTelmetiaServiceHandler.post(() -> {
            try {
                OpenpathLogging.d("searching for edge devices...");

                DeviceSearchDelegate searchDelegate = new DeviceSearchDelegate() {
                    boolean deviceFound = false;

                    @Override
                    public void onAccessDeviceFound(PlatinumDevice platinumDevice) {
                        OpenpathLogging.d("edge device found " + platinumDevice);

                        // The lock's id is taken from bytes 8..16 of the decoded serial number
                        String lockSerialNumber = getLockSerialNumber(platinumDevice);
                        foundDevices.put(lockSerialNumber, platinumDevice);
                        OpenpathLogging.d("found device lockSerial = " + lockSerialNumber);
                        deviceFound = true;
                    }

                    @Override
                    public void onScanStateChange(boolean isScanning) {
                        OpenpathLogging.d("scan state change " + isScanning);
                        if (!isScanning && devicesSearchListener != null) {
                            devicesSearchListener.onDevicesFound(foundDevices.size());
                        }
                    }
                };

                DeviceSearchManagement dm = retrieveDeviceSearchManager();
                DeviceSearchRequest dsr = new DeviceSearchRequest(EDGE_DEVICES_SEARCH_TIME_SEC);
                dm.searchForDevices(dsr, searchDelegate);
            } catch (Exception e) {
                OpenpathLogging.e("could not search for devices",e);

                if (devicesSearchListener != null) {
                    devicesSearchListener.onError();
                }
            }
        });
    }

    private void disconnectDevice() {
        try {
            OpenpathLogging.d("disconnecting device...");
            // connectedDevice is null if CONNECTED never arrived; the resulting exception is
            // caught and logged. If disconnect() throws, the field stays set.
            connectedDevice.disconnect();
            connectedDevice = null;
            OpenpathLogging.d("edge device disconnected");
        } catch (Exception e) {
            OpenpathLogging.e("could not disconnect device",e);
        }
    }

}
