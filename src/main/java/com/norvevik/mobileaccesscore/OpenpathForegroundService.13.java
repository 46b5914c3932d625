package com.norvevik.mobileaccesscore;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.SparseBooleanArray;
import com.norvevik.mobileaccesscore.helium.CredentialAction;
import com.norvevik.mobileaccesscore.helium.MobileNfcCredential;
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
import java.util.LinkedList;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenpathForegroundService extends Service {

    static String prefsName;
    private final Object lock;

    private OpenpathMobileAccessCore.OpenpathEventHandler eventHandler;
    private final BroadcastReceiver screenReceiver;
    private LocalBinder binder;
    private OpenpathLogging logging;

    private TitaniumSecurity credentialStore;
    private ForegroundBundleFactory alarmHelper;
    private KpiTracker credentialStore2;
    private GeofenceManager cloudApiTracker;
    private HandlerThread handlerThread;
    private HandlerThread handlerThread2;
    private BleDeviceStore bleManager;

    private MqttConnection.ConnectionListener batch;

    private String apiBaseUrl;
    private long lastSyncTime;
    private int apiVersion;
    String userAgent;

    private ArrayList<OpenpathItem> items;
    private ArrayList<OpenpathOrderingItem> itemOrdering;
    private ArrayList<OpenpathLockdownPlan> lockdownPlans;
    private int credentialId;
    String accountId;
    private BleDeviceStore.HttpConfig bleCallback;
    private HashMap cloudRequests;
    private HashMap alarmTimeouts;
    private LinkedList pendingQueue;
    private boolean telmetiaEnabled;
    private ITitaniumNetworkService networkService;
    ITitaniumTelmetiaService telmetiaService;
    private final String clientId;
    private final String clientSecret;

    private boolean started;
    String userOpal2;
    SparseBooleanArray booleanFlags;

    private Runnable credentialsRefreshTask;
    private long awsValidityMillis;
    Handler handler;
    Vibrator vibrator;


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
                credentialStore2.syncFinished();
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
                credentialStore2.syncFinished();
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
            credentialStore2.syncStarted();

            boolean hasUserIotCert;
            SharedPreferences sharedPreferences = getSharedPreferences(prefsName, 0);
            // The app name is only used as the format argument of error messages below.
            String appName = sharedPreferences.getString("app-name", "Example Access");
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String orgId = getUserId(userOpal2);
                String userId = getLastSegment(userOpal2);
                // Both flags are read before the request, so the same values decide which options
                // are requested and whether the response's NFC data and IoT cert are saved.
                hasUserIotCert = credentialStore.hasUserIotCert(userOpal2);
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
                postData.put("mobileId", apiVersion);

                // Add the device token if we have one
                String deviceToken = PreferenceStore.getDeviceToken(getApplicationContext(), prefsName);
                // An empty device token is left out of the body rather than sent as an empty
                // string.
                if (!deviceToken.isEmpty()) {
                    OpenpathLogging.d("adding device token");
                    postData.put("deviceToken", deviceToken);
                }

                // One mobile id is sent per stored key; with no keys an empty array is sent.
                ArrayList<String> mobileIdsKey = PreferenceStore.getMobileIdKeys(getApplicationContext(), prefsName);
                JSONArray deviceMobileIds = new JSONArray();
                for(String userOpal : mobileIdsKey) {
                    deviceMobileIds.put(PreferenceStore.getMobileId(getApplicationContext(), prefsName, userOpal));
                }
                postData.put("deviceMobileIds", deviceMobileIds);

                HashMap<String, Object> params = new HashMap<>();
                params.put("method", "POST");

                HashMap<String, String> apiTokens = credentialStore.getApiTokens();
                // A user with no stored api token gets null here, because HashMap.get returns null
                // for a missing key.
                params.put("apiToken", apiTokens.get(userOpal2));
                params.put("body", postData.toString());

                ApiResponse callResponse = callHeliumApi(apiBaseUrl, url, params);
                // The body size is recorded before parsing, so a body that is not a JSON object is
                // still counted. toJson() then throws JSONException, which ends in the JSON error
                // report.
                credentialStore2.responseReceived(callResponse.getBody().length());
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
                        unprovisionUser(userOpal2, LogoutReason.CREDENTIAL_PROVISIONED_ON_ANOTHER_DEVICE.code());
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
                            credentialStore.saveUserCert(userOpal2, cert);
                        } catch (TitaniumSecurityException e) {
                            String errorMessage = e.getMessage();
                            OpenpathLogging.e(errorMessage);
                            sendSdkError(errorMessage, userOpal2, e);
                        }
                        checkScanning();
                    }

                    OpenpathLogging.v("got syncMobile response");

                    // Requires credential.mobile in the response. If it is absent, JSONException
                    // aborts the rest of this sync and is reported as a JSON error.
                    if (!hasNfcData && data.has("credential")) {
                        MobileNfcCredential nfcData = MobileNfcCredential.fromJS(data.getJSONObject("credential").getJSONObject("mobile").toString());
                        credentialStore.saveNfcCredential(userOpal2 ,nfcData);
                    }

                    // All three keys are needed. userIotCert is passed on as its JSON text, and
                    // thingName is read from the same object.
                    if (!hasUserIotCert && data.has("userIotCert") && data.has("aws")) {
                        String userIotCert = data.getString("userIotCert");
                        String aws = data.getString("aws");
                        String thingName = data.getJSONObject("userIotCert").getString("thingName");

                        saveAwsCredentials(userOpal2,userIotCert, aws, thingName);
                    }

                    // enroll telmetia if the response has telmetia data
                    if (telmetiaEnabled && data.has("credential") &&
                            telmetiaService != null) {
                        if (telmetiaService.shouldProvisionTelmetia(data.getJSONObject("credential"))) {
                            handleTelmetia(data.getJSONObject("credential"));
                        }else {
                            //telmetia no longer provisioned. disenroll telmetia
                            if(PreferenceStore.isTelmetiaEnrolled(getApplicationContext(), prefsName, userOpal2)){
                                OpenpathLogging.d("disenroll Telmetia");
                                telmetiaService.clean();
                                clearTelmetiaData();
                                //clear preference flag disenroll
                                PreferenceStore.setTelmetiaEnrolled(getApplicationContext(), prefsName, userOpal2, false);
                            }
                        }
                    }

                    // store whether the user has the video scope
                    if (data.has("userScopes")) {
                        boolean hasVideoScope = hasVideoScope(data.getJSONArray("userScopes"));
                        PreferenceStore.setVideoScope(getApplicationContext(), prefsName, userOpal2, hasVideoScope);
                    }

                    if (alarmHelper != null) {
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
                                String serialized = getSharedPreferences(persistPath, 0).getString("reduxPersist", "").replace("\\\\\\", "").replace("\"\\\"", "").replace("\\\"\"", "").replace("\\/", "/").replace(",\"__serializedType__\":\"ImmutableList\"", "").replace(",\"__serializedType__\":\"ImmutableMap\"", "");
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
                                postDelegatedTask(subject, body, null);
                            }
                        }
                    }

                    // On success only REGULAR mode gets the response. Other modes only mark the
                    // sync finished, and only when an event handler exists.
                    if (eventHandler != null) {
                        credentialStore2.syncFinished();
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
         * Prints the lowercase constant name, for example "mqtt_is_not_connected".
         */
        public String toString() {
            return name().toLowerCase();
        }
        /**
         * Not set means not connected whatever isPublished is. Only set and published gives
         * MQTT_SET_PROPERLY.
         */
        public static MqttState state(boolean isSet, boolean isPublished) {
            if(!isSet) return MQTT_IS_NOT_CONNECTED;
            else if(!isPublished) return MQTT_IS_NOT_PUBLISHED;
            return MQTT_SET_PROPERLY;
        }
    }

    /**
     * toString() throws NullPointerException if value is null.
     */
    class StateHolder {
        private Object value;
        public StateHolder(Object value) {
            this.value = value;
        }
        public String toString() {
            return value.toString();
        }
    }

    /**
     * Each batch item has its own lock, separate from the service lock.
     */
    class BatchItem {
        final Object lock = new Object();
        int id;
        String token;
        String address;
        int deviceId;
        ArrayList pendingRequests;

        BatchItem(int id, String token, String address, int deviceId) {
            this.pendingRequests = new ArrayList<>();
            this.id = id;
            this.token = token;
            this.address = address;
            this.deviceId = deviceId;
        }
    }

    /**
     * Requests start active with zero attempts, successes, latency and end time.
     */
    abstract class PendingRequest {
        double endTime;
        int requestId, itemId, successCount, attempts;
        double lastLatency;
        Runnable callback;
        boolean active;
        PendingRequest(int requestId, int itemId) {
            this.requestId = requestId;
            this.itemId = itemId;
            this.active = true ;
            this.successCount = 0;
            this.attempts = 0;
            this.lastLatency = 0;
            this.endTime = 0;
        }
    }

    class WifiRequest extends ApiRequest {
        int readerId;
        StateHolder state;
        WifiRequest(int readerId, int requestId, int itemId) {
            super(requestId, itemId);
            this.readerId = readerId;
            // The reader state stays UNKNOWN until it is updated.
            this.state = new StateHolder(WifiState.UNKNOWN);
        }
    }

    private abstract class ApiRequest extends PendingRequest {
        String apiName, body;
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

    class CloudRequest extends PendingRequest {
        String path, apiName;
        JSONObject payload;
        /**
         * The MQTT state starts as UNKNOWN until a publish result is known.
         */
        StateHolder state = new StateHolder(MqttState.UNKNOWN);
        CloudRequest(int requestId, int itemId) {
            super(requestId, itemId);
        }
        void setRequestData(String path, String apiName, JSONObject payload) {
            this.path = path;
            this.apiName = apiName;
            this.payload = payload;
        }
    }

    /**
     * A raw Comparator: anything but OpenpathItem throws ClassCastException, and a null name
     * throws NullPointerException. String.compareTo is case-sensitive, so "Zeta" sorts before
     * "alpha".
     */
    private static class ItemNameComparator implements java.util.Comparator
    {
        public int compare(Object o1, Object o2)
        {
            return compareByName((OpenpathItem)o1, (OpenpathItem)o2);
        }
        public int compareByName(OpenpathItem o1, OpenpathItem o2)
        {
            return o1.name.compareTo(o2.name);
        }
    }

    private class BleTimeoutTask implements Runnable {
        int requestId;

        BleTimeoutTask(int requestId) {
            this.requestId = requestId;
        }

        /**
         * The task acts only if the request is still pending. Removing it first means a second run
         * for the same id finds nothing and does nothing.
         */
        @Override
        public void run() {
            BleRequest request = (BleRequest) bleRequests2.get(requestId);
            if(request != null) {
                OpenpathLogging.v("ble api "+request.requestId+" "+request.apiName+" timed out");
                bleRequests2.remove(requestId);
                BleCallback serialRequest = bleManager.getCallback(request.readerId);
                if(serialRequest!=null) serialRequest.cancel(requestId);
                // Handle the timeout
                handleApiResponse(request, "ble", -1, null);
            }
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
         * Throws JSONException when the body is not a JSON object, including an empty body.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject(body);
        }

        String getBody() {
            return body;
        }

        int getStatusCode() {
            return statusCode;
        }
    }
}
