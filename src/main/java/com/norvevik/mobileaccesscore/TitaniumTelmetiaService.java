/*
 * Wraps an access-control SDK for an Android app: it reads provisioning data from JSON, enrolls
 * the device, pulls an access right and its credential payload, scans Bluetooth LE for locks,
 * sends credentials to them, and forwards cloud unlocks to a network service. init must run first,
 * because it creates the worker handler and posts setup of the rights manager and search state.
 * Most public methods post their work to that handler and report through caller listeners. Rights
 * and payload results arrive through listeners registered once in createRightsManager. Those
 * listeners store results in shared fields and notify whichever fetch listener was stored last.
 * Scanned devices are cached by a hex lock serial for the gain-access methods, and two
 * self-rescheduling Runnables repeat scans and rehydration.
 */
package com.norvevik.mobileaccesscore;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Base64;

import com.telmetia.accesssdk.actions.AlDeviceSearchUtility;
import com.telmetia.accesssdk.actions.AlEnrollmentManager;
import com.telmetia.accesssdk.actions.AlPlatinumDevice;
import com.telmetia.accesssdk.actions.AlRightsManager;
import com.telmetia.accesssdk.actions.AlSdkConfiguration;
import com.telmetia.accesssdk.enums.AlDeviceType;
import com.telmetia.accesssdk.enums.AlPayloadType;
import com.telmetia.accesssdk.interfaces.IAlAccessDevice;
import com.telmetia.accesssdk.listeners.IAlAccessDeviceListener;
import com.telmetia.accesssdk.listeners.IAlDeviceSearchListener;
import com.telmetia.accesssdk.listeners.IAlListener;
import com.telmetia.accesssdk.models.AlAccessRequest;
import com.telmetia.accesssdk.models.AlAccessResponse;
import com.telmetia.accesssdk.models.AlConfig;
import com.telmetia.accesssdk.models.AlEnrollDeviceRequest;
import com.telmetia.accesssdk.models.AlEnrollDeviceResponse;
import com.telmetia.accesssdk.models.AlPayload;
import com.telmetia.accesssdk.models.AlPayloadsRequest;
import com.telmetia.accesssdk.models.AlPullPayloadsRequest;
import com.telmetia.accesssdk.models.AlPullPayloadsResponse;
import com.telmetia.accesssdk.models.AlPullRightsRequest;
import com.telmetia.accesssdk.models.AlPullRightsResponse;
import com.telmetia.accesssdk.models.AlRight;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The Telmetia SDK wrapper. All SDK work is posted to one background HandlerThread, so the fields
 * that the posted tasks touch are read and written in posting order.
 */
class TitaniumTelmetiaService implements ITitaniumTelmetiaService {

    /**
     * Created by init's posted task, so it is null until that task has run. Its SDK listeners
     * write rights and credentialPayloads and call the current fetch listeners.
     */
    private AlRightsManager rightsManager;
    /**
     * The scanner used only by the periodic search. searchForDevice uses a local scanner of its
     * own, so stopPeriodicSearchForDevices cannot cancel that one.
     */
    private AlDeviceSearchUtility searchUtility;
    /**
     * Guards only the creation and teardown of the thread and handler in init and close. Most
     * other methods read mTelmetiaServiceHandler without it, so those that post outside a try
     * throw NullPointerException if called before init or after close.
     */
    private final Object lock = new Object();
    private HandlerThread mTelmetiaServiceThread;
    private Handler mTelmetiaServiceHandler;
    /**
     * Scan window in seconds, passed to searchForDevices by both the single-lock search and the
     * periodic search.
     */
    private final static int EDGE_DEVICES_SEARCH_TIME_SEC = 10;
    /**
     * 80000 ms is 80 s. It is the wait after a periodic scan ends or fails, and the retry wait
     * while Bluetooth is off.
     */
    private final static int EDGE_DEVICES_PERIODIC_SEARCH_DELAY_MILLIS = 80000 ;
    /**
     * 15000 ms is 15 s, the wait after each rehydration result before the next cycle starts.
     */
    private final static int CREDENTIAL_PERIODIC_UPDATE_DELAY_MILLIS = 15000;
    /**
     * In cloudUnlock, a 403 whose intCode equals this value goes to onAuthorizationError. Any
     * other 403 goes to onError.
     */
    private final static int FAILED_UNLOCK_NO_MATCHING_TOKEN_CODE = 1567;
    /**
     * Maps the hex lock serial, made from eight bytes of a device's decoded serial number, to the
     * scanned device. Both scans fill it, gainAccess, gainAccessWithoutPreConnection and
     * searchForDevice read it, and clean empties it. A device seen again under the same serial
     * replaces the older entry.
     */
    private HashMap<String, IAlAccessDevice> foundDevices;
    /**
     * Only BLE_Platinum is scanned. The same array is passed to cancelSearch, so a cancel names
     * the same types as the search it stops.
     */
    private AlDeviceType[] deviceSearchTypes;
    /**
     * Only init assigns it, and it sets false, so every rights pull asks the SDK to ignore its
     * cache.
     */
    private boolean useRightsCache;
    /**
     * Only init assigns it, and it sets false, so every payload pull sets ignoreCache to true.
     */
    private boolean useCredentialsCache;
    /**
     * Null until the first non-empty rights pull. After that only index 0 is filled, and
     * fetchCredentials and shouldPullForNoTourCredentials read that element.
     */
    private AlRight[] rights;
    /**
     * Written by the payload listener. Only index 0 is ever set or read.
     */
    private AlPayload[] credentialPayloads;
    /**
     * Set when a gainAccess connection reports CONNECTED. disconnectDevice disconnects it and
     * clears it.
     */
    private AlPlatinumDevice connectedDevice;
    /**
     * PeriodicDevicesSearch reschedules through this field rather than through its own instance,
     * so each start redirects later runs to the newest instance.
     */
    private Runnable periodicDevicesSearch;
    /**
     * reschedule compares this field with its own instance, so replacing or clearing the field
     * stops an older loop from reposting.
     */
    private Runnable periodicCredentialUpdate;

    /**
     * One shared slot. Each fetchRights overwrites it on the worker thread, and the SDK callback
     * reads it when the result arrives, so with overlapping fetches the result reaches whichever
     * listener was stored last.
     */
    FetchRightsResultListener fetchRightsResultListener;
    /**
     * Same single-slot rule as fetchRightsResultListener, applied to payload pulls from
     * fetchCredentials.
     */
    FetchCredentialResultListener fetchCredentialResultListener;


    /**
     * Starts a background-priority HandlerThread and binds a Handler to its looper. Any task
     * posted after init returns queues behind the setup task posted here.
     */
    @Override
    public void init() {
        synchronized (lock) {
            mTelmetiaServiceThread = new HandlerThread("telmetia", Process.THREAD_PRIORITY_BACKGROUND);
            mTelmetiaServiceThread.start();
            mTelmetiaServiceHandler = new Handler(mTelmetiaServiceThread.getLooper());
            // Posted rather than run inline, so the rights manager and its SDK listeners are built
            // on the worker thread. Calls that post later find the fields set.
            mTelmetiaServiceHandler.post(() -> {
                rightsManager = createRightsManager();
                useRightsCache = false;
                useCredentialsCache = false;
                foundDevices = new HashMap<>() ;
                deviceSearchTypes = new AlDeviceType[]{AlDeviceType.BLE_Platinum};
                fetchRightsResultListener = null;
                fetchCredentialResultListener = null;
                OpenpathLogging.d("TelmetiaService initialized");

            });
        }
    }

    @Override
    public void close() {
        // Holds the result of quitSafely for the log line. It stays false when no thread exists.
        boolean cls = false;
        synchronized (lock) {
            if (mTelmetiaServiceHandler != null) {
                // A null token removes every pending callback and message, including the delayed
                // runs of both periodic Runnables.
                mTelmetiaServiceHandler.removeCallbacksAndMessages(null);
            }

            if (mTelmetiaServiceThread != null) {
                cls = mTelmetiaServiceThread.quitSafely();
                mTelmetiaServiceThread.interrupt();
            }
            // Once these are null, PeriodicCredentialUpdate.reschedule posts nothing, while other
            // methods that post would throw. The cached rights, payloads and found devices are
            // left in place.
            mTelmetiaServiceHandler = null;
            mTelmetiaServiceThread = null;
        }
        OpenpathLogging.d("TelmetiaService closed " + cls);
    }

    @Override
    public void configureMobileAccessSDK(Application app, String subscriptionKey) {
        // Runs on the worker thread after init's setup.
        mTelmetiaServiceHandler.post(() -> {
            try {
                // If the key is not in UUID form, UUID.fromString throws. The exception is logged
                // below and the caller gets no signal. setConfig is static, so the configuration
                // is process-wide.
                AlSdkConfiguration.setConfig(new AlConfig()
                        .setSubscriptionKey(UUID.fromString(subscriptionKey))
                        .setApplication(app));
                OpenpathLogging.d("Telmetia SDK configured");

            } catch (Exception e) {
                OpenpathLogging.e("could not configure Telmetia Mobile Access SDK", e);
            }
        });
    }


    /**
     * Runs on the caller's thread. Only the presence of each key is checked, not its value or
     * type.
     */
    @Override
    public boolean shouldProvisionTelmetia(JSONObject mapData) {
        // All five keys must be present for provisioning; a missing or non-object mobile or
        // telmetiaMobile yields false.
        JSONObject mobileData = mapData.optJSONObject("mobile");
        // This null check keeps a missing mobile object from throwing. A null mapData would still
        // throw to the caller.
        JSONObject telmetiaData = mobileData == null ? null : mobileData.optJSONObject("telmetiaMobile");
        var shouldProvision = telmetiaData != null &&
                telmetiaData.has("accessRightsToken") &&
                telmetiaData.has("idToken") &&
                telmetiaData.has("credentialIdExt") &&
                telmetiaData.has("subscriptionKey") &&
                telmetiaData.has("integrationId");
        OpenpathLogging.d("shouldProvisionTelmetia = " + shouldProvision);
        return  shouldProvision;
    }

    /**
     * Runs on the caller's thread. It copies five fields into a new map under key names chosen by
     * the caller. Only the subscription key is transformed before storing.
     */
    @Override
    public HashMap<String, String> getTokens(JSONObject credentials, String idTokenKey, String accessRightsTokenKey, String credentialIdExtKey, String subscriptionKeyKey, String integrationIdKey) {

        // Puts happen in a fixed order. For example, if credentialIdExt is missing, the map holds
        // only the id token and the access rights token.
        HashMap<String, String> telmetiaTokens = new HashMap<>();
        try {
            // getString throws on the first missing key. Values already put stay in the map, so
            // the result can be partial, and it is empty when telmetiaMobile is absent.
            JSONObject telmetiaData = credentials.optJSONObject("mobile").optJSONObject("telmetiaMobile");
            if (telmetiaData != null) {
                String idToken = telmetiaData.getString("idToken");
                telmetiaTokens.put(idTokenKey, idToken);
                String accessRightsToken = telmetiaData.getString("accessRightsToken");
                telmetiaTokens.put(accessRightsTokenKey, accessRightsToken);
                String credentialIdExt = telmetiaData.getString("credentialIdExt");
                telmetiaTokens.put(credentialIdExtKey, credentialIdExt);
                // Converted by TitaniumUtil.stringToCanonicalUUIDFormat. The other four values are
                // stored exactly as read.
                String subscriptionKey = TitaniumUtil.stringToCanonicalUUIDFormat(telmetiaData.getString("subscriptionKey"));
                telmetiaTokens.put(subscriptionKeyKey, subscriptionKey);
                String integrationId = telmetiaData.getString("integrationId");
                telmetiaTokens.put(integrationIdKey, integrationId);
            }
        } catch (Exception ex) {
            OpenpathLogging.e("error getting tokens", ex);
        }
        return telmetiaTokens;
    }

    /**
     * Runs on the worker thread with a fresh AlEnrollmentManager for each call. The id token and
     * the integration UUID form the request, and the SDK reports back through the listener set
     * before enrollDevice is called.
     */
    @Override
    public void enrollDevice(String userOpal, String idToken, String integrationId, EnrollDeviceResultListener resultListener) {
        mTelmetiaServiceHandler.post(() -> {
            try {
                OpenpathLogging.d("enrolling device");
                AlEnrollmentManager enrollmentManager = new AlEnrollmentManager();
                // Set up the enrollment request
                AlEnrollDeviceRequest request = new AlEnrollDeviceRequest()
                        .setIdToken(idToken)
                        .setIntegrationId(UUID.fromString(integrationId));
                // Setup Enroll Listener
                enrollmentManager.setEnrollDeviceListener(new IAlListener<AlEnrollDeviceResponse>() {
                    @Override
                    public void onSuccess(AlEnrollDeviceResponse enrollDeviceResponse) {
                        // userOpal is passed back unchanged. The response object is not read.
                        resultListener.onSuccess(userOpal);
                    }

                    @Override
                    public void onError(Throwable error) {
                        OpenpathLogging.e("error is thrown at enrollDevice ",error);
                        resultListener.onError();
                    }
                });
                // Enroll user and Credential
                enrollmentManager.enrollDevice(request);
            } catch (Exception e) {
                // Synchronous failures, such as an integrationId that is not a UUID, reach the
                // same onError as failures the SDK reports later.
                OpenpathLogging.e("could not enroll device", e);
                resultListener.onError();
            }
        });
    }


    /**
     * Stores the listener in the shared field, then starts an asynchronous pull. The result
     * reaches the caller through the rights listener registered in createRightsManager.
     */
    @Override
    public void fetchRights(FetchRightsResultListener fetchRightsResultListener) {
        mTelmetiaServiceHandler.post(() -> {
            try {
                OpenpathLogging.d("fetching rights");
                // Stored before the pull so the SDK callback can find it. The parameter shadows
                // the field, hence the explicit this.
                this.fetchRightsResultListener = fetchRightsResultListener;
                AlPullRightsRequest request = new AlPullRightsRequest()
                        .setIgnoreCache(!useRightsCache);
                rightsManager.pullAccessRights(request);
            } catch (Exception e) {
                OpenpathLogging.e("could not fetch rights", e);
                // The null check covers a caller that passed no listener.
                if (this.fetchRightsResultListener != null) {
                    this.fetchRightsResultListener.onError();
                }
            }
        });
    }




    /**
     * Needs a prior successful fetchRights. It pulls the payload for rights[0], using that right's
     * first payload type. The result arrives through the payload listener in createRightsManager.
     */
    @Override
    public void fetchCredentials(String telmetiaToken, FetchCredentialResultListener listener) {
        mTelmetiaServiceHandler.post(() -> {
            try {
                OpenpathLogging.d("fetching credentials");
                // Stored before the checks, so a missing right is reported to this listener
                // through the catch below.
                this.fetchCredentialResultListener = listener;
                // Null or empty rights, for example after clean, ends as onError. An empty
                // payload-type array throws ArrayIndexOutOfBoundsException below and is reported
                // the same way.
                if (rights == null || rights.length == 0) {
                    throw new Exception("could not find right to fetch credentials");
                }
                AlPayloadsRequest payloadsRequest = new AlPayloadsRequest()
                        .setPayloadType(rights[0].getPayloadTypes()[0]);
                // Pairs the caller's token with the id of the stored right.
                AlPullPayloadsRequest request = new AlPullPayloadsRequest()
                        .setAccessToken(telmetiaToken)
                        .setRightId(rights[0].getId())
                        .setIgnoreCache(!useCredentialsCache)
                        .addPayloadRequests(payloadsRequest);

                rightsManager.pullAccessPayloads(request);
            } catch (Exception e) {
                OpenpathLogging.e("could not fetch credentials", e);
                if (this.fetchCredentialResultListener != null) {
                    this.fetchCredentialResultListener.onError();
                }
            }
        });
    }




    /**
     * Reports whether a given lock serial can be seen. If the serial is already cached from any
     * earlier scan, it answers onDeviceFound at once without scanning. Otherwise it scans for up
     * to 10 s.
     */
    @Override
    public void searchForDevice(String deviceLockSerial, DeviceSearchListener resultListener) {
        mTelmetiaServiceHandler.post(() -> {
            try {
                OpenpathLogging.d("searching for edge device..." + deviceLockSerial);
                if (foundDevices.containsKey(deviceLockSerial)) {
                    resultListener.onDeviceFound();
                    return;
                }
                // A local scanner that shadows the field. Only this search's own listener cancels
                // it.
                AlDeviceSearchUtility searchUtility = new AlDeviceSearchUtility();
                IAlDeviceSearchListener searchListener = new IAlDeviceSearchListener() {
                    // Records a match so the scan-end callback does not also report
                    // onDeviceNotFound.
                    boolean deviceFound = false;
                    @Override
                    public void onAccessDeviceFound(IAlAccessDevice iAlAccessDevice) {
                        OpenpathLogging.d("edge device found " + iAlAccessDevice.toString());
                        if (iAlAccessDevice.getDeviceType() == AlDeviceType.BLE_Platinum) {
                            AlPlatinumDevice platinumDevice = (AlPlatinumDevice) iAlAccessDevice;
                            String telmetiaSerialBytes = platinumDevice.getSerialNumber();
                            // Flag 0 is Base64.DEFAULT. For a 16-byte decoded serial, bytes 8
                            // through 15 become the lock serial. A decoded array of 8 to 15 bytes
                            // is padded with zero bytes by copyOfRange.
                            var decodedData = Base64.decode(telmetiaSerialBytes, 0);
                            // the lock serial is the hex form of bytes 8..15 of the decoded serial number
                            String foundLockSerial = TitaniumUtil.bytesToHexString(Arrays.copyOfRange(decodedData, 8, 16));
                            // Every platinum device seen is cached, not only the target, so later
                            // access calls can use locks found during this search.
                            foundDevices.put(foundLockSerial, iAlAccessDevice);
                            OpenpathLogging.d("found device lockSerial = " + foundLockSerial);
                            if (foundLockSerial.equals(deviceLockSerial)) {
                                OpenpathLogging.d("found device " + deviceLockSerial);
                                deviceFound = true;
                                // Stops the rest of the 10 s window once the target lock appears.
                                searchUtility.cancelSearch(deviceSearchTypes);
                                resultListener.onDeviceFound();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        OpenpathLogging.e("error searching for device...", throwable);
                        if (resultListener != null) {
                            resultListener.onError();
                        }
                    }

                    @Override
                    public void onScanStateChange(Boolean isScanning) {
                        OpenpathLogging.d("scan state change " + isScanning);
                        // Scanning stopped with no match, whether the window ran out or the scan
                        // ended early, so the caller gets onDeviceNotFound.
                        if (!isScanning && !deviceFound) {
                            OpenpathLogging.d("could not find device " + deviceLockSerial);
                            if (resultListener != null) {
                                resultListener.onDeviceNotFound();
                            }
                        }
                    }
                };
                searchUtility.setDeviceSearchListener(searchListener);
                searchUtility.searchForDevices(deviceSearchTypes, EDGE_DEVICES_SEARCH_TIME_SEC);
            } catch (Exception e) {
                OpenpathLogging.e("could not search for devices", e);
                if (resultListener != null) {
                    resultListener.onError();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. It posts a new PeriodicDevicesSearch to run at once, and each
     * run then schedules the next itself. A null handler throws inside the try, so the call only
     * logs.
     */
    @Override
    public void startPeriodicSearchForDevices() {
        try{
            OpenpathLogging.d("starting periodical search for devices");
            // The constructor captures the default Bluetooth adapter once. Each later run of this
            // instance checks that same reference.
            periodicDevicesSearch = new PeriodicDevicesSearch();
            mTelmetiaServiceHandler.removeCallbacks(periodicDevicesSearch);
            mTelmetiaServiceHandler.post(periodicDevicesSearch);
        }catch (Exception e) {
            OpenpathLogging.e("got error starting periodical search for devices", e);
        }

    }

    /**
     * Runs on the caller's thread, not on the worker. Both null checks make it a no-op when no
     * periodic search was started.
     */
    @Override
    public void stopPeriodicSearchForDevices() {

        try{
            OpenpathLogging.d("stopping periodical search for devices");
            if(searchUtility != null) {
                searchUtility.cancelSearch(deviceSearchTypes);
                // Disposed after the cancel. Nulling the field makes the onDevicesFound cleanup
                // skip its own dispose.
                searchUtility.dispose();
                searchUtility = null;
            }
            if(mTelmetiaServiceHandler != null && periodicDevicesSearch != null){
                mTelmetiaServiceHandler.removeCallbacks(periodicDevicesSearch);
            }
        }catch (Exception e) {
            OpenpathLogging.e("got error stopping periodical search for devices", e);
        }

    }

    /**
     * The first run is posted at once. Each later run is posted 15 s after the previous cycle
     * produced any result. Replacing the field makes an older instance's reschedule fail its
     * identity check, so only the newest instance keeps repeating.
     */
    @Override
    public void startPeriodicCredentialRehydration(String token, RehydrateRightsAndCredentialsListener listener) {
        try{
            OpenpathLogging.d("starting periodical credential re-hydration");
            periodicCredentialUpdate = new PeriodicCredentialUpdate(token, listener);
            mTelmetiaServiceHandler.removeCallbacks(periodicCredentialUpdate);
            mTelmetiaServiceHandler.post(periodicCredentialUpdate);
        }catch (Exception e) {
            OpenpathLogging.e("got error starting periodic credential update", e);
        }
    }

    @Override
    public void stopPeriodicCredentialRehydration() {
        try{
            OpenpathLogging.d("stopping periodical credential re-hydration");
            // Removal only affects a run still waiting in the queue. A run in progress is handled
            // through the null field set below.
            if(mTelmetiaServiceHandler != null && periodicCredentialUpdate != null){
                mTelmetiaServiceHandler.removeCallbacks(periodicCredentialUpdate);
            }
            // A pull still in flight then finds itself no longer current and does not repost.
            periodicCredentialUpdate = null;
        }catch (Exception e) {
            OpenpathLogging.e("got error stopping periodic credential update", e);
        }
    }

    /**
     * Connects first, then sends. The lock must already be cached by a scan. rightId must be a
     * UUID string and payload Base64 without line wraps. The payload is built and sent only when
     * the device reports CONNECTED, and ACCESS_SUCCESS or ACCESS_FAIL then settles the outcome.
     */
    @Override
    public void gainAccess(String rightId, String payload, String lockSerialNumber, GainAccessRequestListener gainAccessRequestListener) {
        mTelmetiaServiceHandler.post(() -> {
        try {
            OpenpathLogging.d("gaining access to device...");
            // An unknown serial returns null, which fails the instanceof test and ends in the
            // device-not-found branch.
            IAlAccessDevice device = foundDevices.get(lockSerialNumber);
            if (device instanceof AlPlatinumDevice) {
                // Checked before connecting, so no connection is opened without a credential to
                // send.
                if (rightId == null || payload == null) {
                    OpenpathLogging.e("right or payload not available");
                    throw new Exception("right or payload is not available");
                }
                // If a device of this class reports some other type, the task ends with no
                // listener call.
                if (device.getDeviceType() == AlDeviceType.BLE_Platinum) {
                    // Configure the device to access that device
                    device.setAccessDeviceListener(new IAlAccessDeviceListener() {
                        @Override
                        public void onPayloadStateChange(AlAccessResponse alAccessResponse) {
                            OpenpathLogging.d("payload state " + alAccessResponse.getState().name());
                            switch (alAccessResponse.getState()) {
                                case CONNECTED:
                                    // Remembered so disconnectDevice can close this connection
                                    // later.
                                    connectedDevice = (AlPlatinumDevice) device;
                                    AlPayloadType payloadType = AlPayloadType.BLE_Platinum;
                                    // Decoded only after the connection exists. The request pairs
                                    // the right UUID with the device's own UUID.
                                    byte[] decodedPayload = android.util.Base64.decode(payload, android.util.Base64.NO_WRAP);
                                    AlPayload alPayload = new AlPayload(UUID.fromString(rightId), payloadType, decodedPayload, ((AlPlatinumDevice) device).getUuid());
                                    AlAccessRequest alAccessRequest = new AlAccessRequest().setPayload(alPayload);
                                    try {
                                        ((AlPlatinumDevice) device).sendPayload(alAccessRequest);
                                    } catch (Exception ex) {
                                        // A sendPayload exception, logged here as the device being
                                        // busy, ends the attempt with onError.
                                        OpenpathLogging.e("device is busy access payload error", ex);
                                        gainAccessRequestListener.onError();
                                    }
                                    break;
                                case ACCESS_SUCCESS:
                                    OpenpathLogging.d("access response state ACCESS_SUCCESS");
                                    gainAccessRequestListener.onSuccess();
                                    break;
                                case ACCESS_FAIL:
                                    OpenpathLogging.d("access response state ACCESS_FAIL");
                                    gainAccessRequestListener.onError();
                                    break;
                                // Other states are only logged above.
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onPayloadError(Throwable throwable) {
                            OpenpathLogging.e("device access payload error", throwable);
                            gainAccessRequestListener.onError();
                        }

                        @Override
                        public void onPayloadTimeout(AlAccessResponse alAccessResponse) {
                            OpenpathLogging.e("device payload timeout " + alAccessResponse.getState().name());
                            gainAccessRequestListener.onError();
                        }
                    });
                    ((AlPlatinumDevice) device).connect();
                }
            } else {
                OpenpathLogging.e("device is not found for " + lockSerialNumber);
                throw new Exception("device is not found");
            }
        }
        catch (Exception e) {
            OpenpathLogging.e("could not gain access to device", e);
            gainAccessRequestListener.onError();
        }
        });

    }

    /**
     * Same lookup and checks as gainAccess, but the request is built up front and sendPayload is
     * called with no connect call first. connectedDevice is not recorded.
     */
    @Override
    public void gainAccessWithoutPreConnection(String rightId, String payload, String lockSerialNumber, GainAccessRequestListener gainAccessRequestListener) {

        mTelmetiaServiceHandler.post(() -> {
            try {
                OpenpathLogging.d("gaining access to device...");
                IAlAccessDevice device = foundDevices.get(lockSerialNumber);
                if (device instanceof AlPlatinumDevice) {
                    if(rightId == null || payload == null){
                        OpenpathLogging.e("right or payload not available");
                        throw new Exception("right or payload not available");
                    }
                    // Prepare the payload
                    byte[] decodedPayload = android.util.Base64.decode(payload, android.util.Base64.NO_WRAP);
                    AlPayload alPayload = new AlPayload(UUID.fromString(rightId), AlPayloadType.BLE_Platinum, decodedPayload, ((AlPlatinumDevice) device).getUuid());
                    AlAccessRequest alAccessRequest = new AlAccessRequest().setPayload(alPayload);

                    // Configure the device to access that device
                    device.setAccessDeviceListener(new IAlAccessDeviceListener() {
                        @Override
                        public void onPayloadStateChange(AlAccessResponse alAccessResponse) {
                            OpenpathLogging.d("payload state " + alAccessResponse.getState().name());
                            // Only the two final states are acted on. Every other state is just
                            // logged.
                            switch (alAccessResponse.getState()) {
                                case ACCESS_SUCCESS:
                                    OpenpathLogging.d("access response state ACCESS_SUCCESS");
                                    gainAccessRequestListener.onSuccess();
                                    break;
                                case ACCESS_FAIL:
                                    OpenpathLogging.d("access response state ACCESS_FAIL");
                                    gainAccessRequestListener.onError();
                                    break;
                            }
                        }

                        @Override
                        public void onPayloadError(Throwable throwable) {
                            OpenpathLogging.e("device access payload error", throwable);
                            gainAccessRequestListener.onError();
                        }

                        @Override
                        public void onPayloadTimeout(AlAccessResponse alAccessResponse) {
                            OpenpathLogging.d("device payload timeout" + alAccessResponse.getState().name());
                            gainAccessRequestListener.onError();
                        }
                    });
                    //send payload to the device
                    device.sendPayload(alAccessRequest);
                } else {
                    OpenpathLogging.e("device is not found for " + lockSerialNumber);
                    throw new Exception("device is not found");
                }
            } catch (Exception e) {
                OpenpathLogging.e("could not gain access to device", e);
                gainAccessRequestListener.onError();
            }


        });
    }

    /**
     * Runs on the worker thread and waits for ozoneUnlock to return, so tasks queued behind it
     * wait as well. 200 and 204 mean success, and 403 is split by intCode. Any other code of 400
     * or more is an error. A code such as 201 or 302 ends with no listener call.
     */
    @Override
    public void cloudUnlock(String token, int entity, int lock, int credential, String payload,String tapId, ITitaniumNetworkService networkService, CloudUnlockRequestListener cloudUnlockRequestListener) {
        mTelmetiaServiceHandler.post(() -> {
            try {
                TitaniumNetworkOzoneResponse unlockResponse = networkService.ozoneUnlock(token,entity,lock,credential,payload,tapId);
                // A null response is turned into an exception so the catch reports onError.
                if(unlockResponse == null){
                    throw new Exception("TitaniumNetworkOzoneResponse is null");
                }
                OpenpathLogging.d("got ozone unlock response [code] = " + unlockResponse.getResponseCode() +
                        " [intCode] = " + unlockResponse.getIntCode() +
                        " [codeName] = " + unlockResponse.getIntCodeName() +
                        " [message] = " + unlockResponse.getMessage());
                switch (unlockResponse.getResponseCode()) {
                    case 200:
                    case 204:
                        cloudUnlockRequestListener.onSuccess();
                        break;
                    case 403:
                        if(unlockResponse.getIntCode() == FAILED_UNLOCK_NO_MATCHING_TOKEN_CODE){
                            cloudUnlockRequestListener.onAuthorizationError();
                        }
                        else{
                            cloudUnlockRequestListener.onError();
                        }
                        break;
                    default:
                        // Codes below 400 that are not 200 or 204 fall through without any
                        // callback.
                        if (unlockResponse.getResponseCode() >= 400) {
                            cloudUnlockRequestListener.onError();
                        }
                        break;
                }
            } catch (Exception e) {
                OpenpathLogging.e("got error at cloudUnlock", e);
                cloudUnlockRequestListener.onError();
            }
        });
    }

    /**
     * Runs on the caller's thread, not posted. Afterwards fetchCredentials fails until fetchRights
     * succeeds again, and shouldPullForNoTourCredentials returns true. searchForDevice also stops
     * short-circuiting on old serials.
     */
    @Override
    public void clean() {
        OpenpathLogging.d("clean up Telmetia cached value");
        rights = null;
        credentialPayloads = null;
        // foundDevices is null until init's posted task has run.
        if(foundDevices != null) {
            foundDevices.clear();
        }
    }

    /**
     * Chains a rights pull, a no-tour check and an optional credential pull. Only a null or empty
     * token ends in listener.onError. A new credential arrives as onSuccess with two arguments.
     * Every other outcome, including failed pulls, is reported as onSuccess with no arguments.
     */
    @Override
    public void rehydrateRightsAndCredentials(String token, RehydrateRightsAndCredentialsListener listener) {
            mTelmetiaServiceHandler.post(() -> {
                try{
                    // fetchRights posts again, so the pull starts after whatever is already
                    // queued. It also replaces the shared rights listener.
                    fetchRights(new FetchRightsResultListener() {
                        @Override
                        public void onSuccess() {
                            // Runs inside the SDK's rights callback, right after the pulled right
                            // was stored.
                            if (shouldPullForNoTourCredentials()){
                                try{
                                    if(token == null || token.isEmpty()){
                                        OpenpathLogging.e("no Telmetia access token while rehydrating rights and credentials");
                                        listener.onError();
                                        return;
                                    }
                                    fetchCredentials(token, new FetchCredentialResultListener() {
                                        @Override
                                        public void onSuccess(String accessRightKeyId, String credential) {
                                            OpenpathLogging.d("got rehydrated Telmetia credential");
                                            listener.onSuccess(accessRightKeyId, credential);
                                        }

                                        @Override
                                        public void onError() {
                                            OpenpathLogging.e("got error fetching credentials while rehydrating rights and credentials");
                                            // A failed credential pull is reported as a plain
                                            // success, so the caller cannot tell it apart from no
                                            // pull being needed.
                                            listener.onSuccess();
                                        }
                                    });
                                }
                                catch(Exception ex){
                                    OpenpathLogging.e("got error fetching rights while rehydrating rights and credentials");
                                    listener.onSuccess();
                                }

                            }
                            else{
                                OpenpathLogging.d("do not need to update no-tour credentials");
                                listener.onSuccess();
                            }
                        }

                        @Override
                        public void onError() {
                            OpenpathLogging.e("got error fetching rights while rehydrating rights and credentials");
                            // A failed rights pull is likewise reported as a plain success, with
                            // no data.
                            listener.onSuccess();
                        }
                    });
                } catch (Exception e) {
                    OpenpathLogging.e("got error rehydrating rights and credentials", e);
                    listener.onSuccess();
                }
            });
    }

    /**
     * Asks the rights manager about the stored right. Any exception, for example a null rights
     * array after clean, returns true, so the default is to pull.
     */
    @Override
    public boolean shouldPullForNoTourCredentials(){
        try {
            return rightsManager.checkForNoTour(rights[0]);
        }
        catch (Exception e){
            OpenpathLogging.e("error checking if should pull for no-tour credentials", e);
            return true;
        }
    }

    /**
     * Reads wirelessLock.isOffline from the entry. A missing wirelessLock object makes
     * requireNonNull throw, which returns false. A missing isOffline key gives false through
     * optBoolean.
     */
    @Override
    public boolean isLockOffline(JSONObject entry) {
        try{
            boolean isWirelessLockOffline = Objects.requireNonNull(entry.optJSONObject("wirelessLock")).optBoolean("isOffline");
            OpenpathLogging.d("wirelessLock isOffline "+ isWirelessLockOffline);
            return isWirelessLockOffline;
        }catch (Exception e)
        {
            OpenpathLogging.e("error checking if entry is gateway connected", e);
            return false;
        }
    }

    /**
     * Used by PeriodicDevicesSearch. It stores the scanner in the field so
     * stopPeriodicSearchForDevices can cancel it, caches every platinum device seen, and reports
     * when scanning stops.
     */
    private void startSearchingForDevices(DevicesSearchListener listener) {
        mTelmetiaServiceHandler.post(() -> {
            try {
                OpenpathLogging.d("searching for edge devices...");
                searchUtility = new AlDeviceSearchUtility();
                IAlDeviceSearchListener searchListener = new IAlDeviceSearchListener() {
                    @Override
                    public void onAccessDeviceFound(IAlAccessDevice iAlAccessDevice) {
                        OpenpathLogging.d("edge device found " + iAlAccessDevice.toString());
                        if (iAlAccessDevice.getDeviceType() == AlDeviceType.BLE_Platinum) {
                            AlPlatinumDevice platinumDevice = (AlPlatinumDevice) iAlAccessDevice;
                            String telmetiaSerialBytes = platinumDevice.getSerialNumber();
                            var decodedData = Base64.decode(telmetiaSerialBytes, 0);
                            // Same serial derivation as searchForDevice: hex of bytes 8 through 15
                            // of the Base64-decoded serial number.
                            String deviceLockSerial = TitaniumUtil.bytesToHexString(Arrays.copyOfRange(decodedData, 8, 16));
                            foundDevices.put(deviceLockSerial, iAlAccessDevice);
                            OpenpathLogging.d("found device lockSerial = " + deviceLockSerial);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        OpenpathLogging.e("error searching for devices...", throwable);
                        if (listener != null) {
                            listener.onError();
                        }
                    }

                    @Override
                    public void onScanStateChange(Boolean isScanning) {
                        OpenpathLogging.d("scan state change " + isScanning);
                        // Reports on every switch to not scanning. The count is the size of the
                        // whole cache, so 3 cached earlier plus 1 new device reports 4.
                        if (!isScanning) {
                            if (listener != null) {
                                listener.onDevicesFound(foundDevices.size());
                            }
                        }
                    }
                };
                searchUtility.setDeviceSearchListener(searchListener);
                searchUtility.searchForDevices(deviceSearchTypes, EDGE_DEVICES_SEARCH_TIME_SEC);
            } catch (Exception e) {
                OpenpathLogging.e("could not search for devices", e);
                if (listener != null) {
                    listener.onError();
                }
            }
        });

    }

    /**
     * Called once from init's posted task. It registers the two result listeners that route SDK
     * responses into rights, credentialPayloads and the current fetch listeners. Those listener
     * fields are read when a callback fires, not when the listeners are registered.
     */
    private AlRightsManager createRightsManager() {
        AlRightsManager rightsManager = new AlRightsManager();
        //Handle responses from the rights manager
        rightsManager.setPullAccessRightsListener(new IAlListener<AlPullRightsResponse>() {
            @Override
            public void onSuccess(AlPullRightsResponse alPullRightsResponse) {

                OpenpathLogging.d("success pulling rights, " + (alPullRightsResponse.getRights()  == null ? "null" : "not null " + alPullRightsResponse.getRights().length));
                // A null or empty rights list leaves the rights field unchanged and is reported
                // as an error.
                if (alPullRightsResponse.getRights() != null && alPullRightsResponse.getRights().length > 0) {
                    // only the first right is kept
                    rights = new AlRight[alPullRightsResponse.getRights().length];
                    rights[0] = alPullRightsResponse.getRights()[0];
                    // onSuccess carries no data. Callers reach the stored right through
                    // fetchCredentials or shouldPullForNoTourCredentials.
                    if (fetchRightsResultListener != null) {
                        fetchRightsResultListener.onSuccess();
                    }
                } else if (fetchRightsResultListener != null) {
                    fetchRightsResultListener.onError();
                }

            }

            @Override
            public void onError(Throwable throwable) {
                OpenpathLogging.e("error pulling rights", throwable);
                if (fetchRightsResultListener != null) {
                    fetchRightsResultListener.onError();
                }
            }
        });

        rightsManager.setPullAccessPayloadsListener(new IAlListener<AlPullPayloadsResponse>() {
            @Override
            public void onSuccess(AlPullPayloadsResponse alPullPayloadsResponse) {
                OpenpathLogging.d("credential payloads are received " +alPullPayloadsResponse.getPayloads().length);
                if (alPullPayloadsResponse.getClass() != null && alPullPayloadsResponse.getPayloads().length > 0) {
                    // only the first BLE_Platinum payload is kept
                    credentialPayloads = new AlPayload[alPullPayloadsResponse.getPayloads().length];
                    // The loop stops at the first match. For types [another, BLE_Platinum,
                    // BLE_Platinum], the second payload goes to index 0 and the third is ignored.
                    for (AlPayload payload : alPullPayloadsResponse.getPayloads()) {
                        if (payload.getType().equals(AlPayloadType.BLE_Platinum)) {
                            credentialPayloads[0] = payload;
                            break;
                        }
                    }
                    // When no payload is BLE_Platinum, index 0 stays null and the listener gets
                    // onError, as for an empty payload list.
                    if (fetchCredentialResultListener != null && credentialPayloads[0] != null) {
                        // The right UUID as text and the credential as Base64 without wraps are
                        // the same forms gainAccess parses, so the pair can be passed back as its
                        // rightId and payload.
                        fetchCredentialResultListener.onSuccess(credentialPayloads[0].getRightId().toString(),
                                Base64.encodeToString(credentialPayloads[0].getCredential(), android.util.Base64.NO_WRAP));
                    } else if (fetchCredentialResultListener != null) {
                        fetchCredentialResultListener.onError();
                    }
                } else if (fetchCredentialResultListener != null) {
                    fetchCredentialResultListener.onError();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                OpenpathLogging.e("error pulling payloads", throwable);
                if (fetchCredentialResultListener != null) {
                    fetchCredentialResultListener.onError();
                }
            }
        });

        return rightsManager;
    }

    /**
     * With nothing connected, connectedDevice is null, so the call throws NullPointerException,
     * which is caught and only logged.
     */
    private void disconnectDevice() {
        try {
            OpenpathLogging.d("disconnecting device...");
            connectedDevice.disconnect();
            // Cleared only after disconnect returns. If disconnect throws, the reference stays.
            connectedDevice = null;
            OpenpathLogging.d("edge device disconnected");
        } catch (Exception e) {
            OpenpathLogging.e("could not disconnect device", e);
        }
    }

    /**
     * One cycle scans for up to 10 s through startSearchingForDevices. When the scan stops or
     * fails, the next run is posted 80 s later. While Bluetooth is off or the device has no
     * adapter, the scan is skipped and retried every 80 s.
     */
    private class PeriodicDevicesSearch implements Runnable {
        private BluetoothAdapter mBluetoothAdapter;
        public PeriodicDevicesSearch(){
            // getDefaultAdapter returns null on a device without Bluetooth, which the null check
            // in run handles.
            mBluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
        }
        @Override
        public void run() {
            try{
                OpenpathLogging.d("starting to search for devices");
                if(mBluetoothAdapter==null || !mBluetoothAdapter.isEnabled()){
                    OpenpathLogging.d("bluetooth adapter is disabled, cannot scan");
                    // Removing before posting keeps at most one delayed run of the current
                    // instance queued.
                    mTelmetiaServiceHandler.removeCallbacks(periodicDevicesSearch);
                    mTelmetiaServiceHandler.postDelayed(periodicDevicesSearch, EDGE_DEVICES_PERIODIC_SEARCH_DELAY_MILLIS);
                    return;
                }
                // startSearchingForDevices posts again, so the scan starts after tasks already in
                // the queue.
                startSearchingForDevices(new DevicesSearchListener() {
                    @Override
                    public void onDevicesFound(int devicesFound) {
                        OpenpathLogging.d("found Telmetia devices " + devicesFound);
                        if(searchUtility != null) {
                            // Disposing here frees the finished scanner before the next cycle
                            // creates a new one.
                            searchUtility.dispose();
                            searchUtility = null;
                        }
                        mTelmetiaServiceHandler.removeCallbacks(periodicDevicesSearch);
                        mTelmetiaServiceHandler.postDelayed(periodicDevicesSearch, EDGE_DEVICES_PERIODIC_SEARCH_DELAY_MILLIS);
                    }

                    @Override
                    public void onError() {
                        OpenpathLogging.e("got error searching for devices");
                        // The error path reschedules in the same way, so a failed scan does not
                        // end the loop.
                        mTelmetiaServiceHandler.removeCallbacks(periodicDevicesSearch);
                        mTelmetiaServiceHandler.postDelayed(periodicDevicesSearch, EDGE_DEVICES_PERIODIC_SEARCH_DELAY_MILLIS);
                    }
                });
            }catch (Exception ex){
                OpenpathLogging.e("got error running periodicDevicesSearch", ex);
            }
        }
    }

    /**
     * Each run rehydrates rights and credentials, and every result schedules the next run 15 s
     * later. Only a new credential is forwarded to the owner's listener. Plain success and error
     * only reschedule.
     */
    private class PeriodicCredentialUpdate implements Runnable {
        private RehydrateRightsAndCredentialsListener listener;
        private String token = "";
        public PeriodicCredentialUpdate(String token, RehydrateRightsAndCredentialsListener listener){
            // With a null or empty token, each cycle still pulls rights but ends in onError and
            // reschedules, so the loop keeps running every 15 s without pulling credentials.
            this.token = token;
            this.listener = listener;
        }
        // A result that arrives after stop or close reposts nothing.
        private void reschedule() {
            if (periodicCredentialUpdate == this && mTelmetiaServiceHandler != null) {
                // Removing first keeps the repost from doubling a run that is already waiting.
                mTelmetiaServiceHandler.removeCallbacks(periodicCredentialUpdate);
                mTelmetiaServiceHandler.postDelayed(periodicCredentialUpdate, CREDENTIAL_PERIODIC_UPDATE_DELAY_MILLIS);
            }
        }

        @Override
        public void run() {
                OpenpathLogging.d("rehydrating rights and credentials");
            rehydrateRightsAndCredentials(token, new RehydrateRightsAndCredentialsListener() {
               @Override
               public void onSuccess() {
                   reschedule();

               }

               @Override
               public void onSuccess(String accessRightKeyId, String credential) {
                   // Forwarded before rescheduling. The outer listener hears only about cycles
                   // that produced a credential.
                   listener.onSuccess(accessRightKeyId, credential);
                   reschedule();
               }

               @Override
               public void onError() {
                   reschedule();
               }
           });

        }
    }
}
