package com.norvevik.mobileaccesscore;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenpathForegroundService extends Service {
    static String prefsName;
    private final String clientSecret;
    private final String clientId;
    private ITitaniumNetworkService networkService;
    private CredentialStore credentialStore;
    String userOpal;

    String userAgent;
    Handler handler;
    Handler mainHandler;
    private OpenpathMobileAccessCore.OpenpathEventHandler eventHandler;


    private GeofenceManager geofenceManager;
    private int pendingRequests;
    private long awsValidityMillis;
    private long lastRefreshTime;
    private String apiBaseUrl;
    private int credentialId;
    private OpenpathLogging logging;
    private HandlerThread handlerThread;
    private HandlerThread handlerThread2;
    private boolean isPolling;
    private MqttConnection mqttClient;
    private boolean awsCredentialsRefreshing;
    private Runnable credentialsRefreshTask;
    private boolean acuSyncPending;
    private HashMap wifiRequests;
    private HashMap cloudRequests;
    private HashMap batchRequests;
    private KpiTracker kpiTracker;
    SparseArray entryGroups;
    private String cachedEndpoint;
    private long lastSyncTime;
    private MqttConnection.ConnectionListener connectionListener;

    private final Object lock;

    private class ApiResponse {
        private int statusCode;
        private String body;

        ApiResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        /**
         * Throws JSONException when the body is not valid JSON.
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

    private class BleTimeoutTask implements Runnable {
        int requestId;

        BleTimeoutTask(int id) {
            this.requestId = id;
        }

        @Override
        public void run() {
            // Looks up the request when the timer fires. A request that already finished and was
            // removed from the map makes this a no-op.
            BleRequest request = (BleRequest)bleRequests2.get(this.requestId);
            if (request != null) {
                OpenpathLogging.logVerbose("ble api " + request.requestId + " " + request.apiName + " timed out");
                // Removal happens before the failure callback, so a timed-out request is failed at
                // most once.
                bleRequests2.remove(this.requestId);
                BleCallback caller = bleManager.getReader(request.readerId);
                // The reader is told to cancel only if it is still known to the manager. The
                // request is failed either way.
                if (caller != null) {
                    caller.cancelRequest(this.requestId);
                }

                failBleRequest(request, "ble", -1, null);
            }
        }
    }

    class BatchItem {
        String token;
        int deviceId;
        /**
         * Per-item lock, separate from the service-wide lock.
         */
        final Object lock = new Object();
        String address;
        ArrayList pendingRequests;
        int id;

        BatchItem(int id, String token, String address, int deviceId) {
            this.pendingRequests = new ArrayList();
            this.id = id;
            this.token = token;
            this.address = address;
            this.deviceId = deviceId;
        }
    }

    abstract class PendingRequest {
        int requestId;
        int itemId;
        int attempts;
        int successCount;
        Runnable callback;
        double lastLatency;
        boolean active;
        double endTime;

        /**
         * A new request starts active, with no attempts, successes, latency or end time.
         */
        PendingRequest(int requestId, int itemId) {
            this.requestId = requestId;
            this.itemId = itemId;
            this.active = true;
            this.successCount = 0;
            this.attempts = 0;
            this.lastLatency = 0.0;
            this.endTime = 0.0;
        }
    }

    class CloudRequest extends PendingRequest {
        String path;
        String apiName;
        JSONObject payload;

        StateHolder state;

        CloudRequest(int requestId, int itemId) {
            super(requestId, itemId);
            this.state = new StateHolder(MqttState.UNKNOWN);
        }

        void setRequestData(String path, String apiName, JSONObject payload) {
            this.path = path;
            this.apiName = apiName;
            this.payload = payload;
        }
    }

    class WifiRequest extends ApiRequest {
        int readerId;
        StateHolder state;

        WifiRequest(int readerId, int requestId, int itemId) {
            super(requestId, itemId);
            this.readerId = readerId;
            this.state = new StateHolder(WifiState.UNKNOWN);
        }
    }

    class BleRequest extends ApiRequest {
        int readerId;
        StateHolder state;

        BleRequest(int readerId, int requestId, int itemId) {
            super(requestId, itemId);
            this.readerId = readerId;
            this.state = new StateHolder(ReaderState.UNKNOWN);
        }
    }

    enum ReaderState {
        BLE_SET_PROPERLY, READER_IS_NOT_CONNECTED, READER_SOURCE_PORT_IS_NOT_SET, READER_IS_NOT_TLS_CONNECTED, READER_IS_CALLING_API, UNKNOWN;

        /**
         * The checks run in order: connection, source port, TLS, then an API call in progress. The
         * first unmet step decides the state, and a null callback counts as not connected.
         */
        public static ReaderState state(BleCallback bleCallback) {
            if (bleCallback != null && bleCallback.isConnected()) {
                if (!bleCallback.isSourcePortSet()) {
                    return READER_SOURCE_PORT_IS_NOT_SET;
                } else if (!bleCallback.isTlsConnected()) {
                    return READER_IS_NOT_TLS_CONNECTED;
                } else {
                    return bleCallback.isCallingApi() ? READER_IS_CALLING_API : BLE_SET_PROPERLY;
                }
            } else {
                return READER_IS_NOT_CONNECTED;
            }
        }

        /**
         * Lowercased constant name, e.g. "reader_is_not_tls_connected".
         */
        public String toString() {
            return this.name().toLowerCase();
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
            return this.name().toLowerCase();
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

    private class RefreshCredentialsTask implements Runnable {
        @Override
        public void run() {
            try {
                String deviceId = getLastSegment(userOpal);
                String orgId = getUserId(userOpal);

                ArrayList<String> options = new ArrayList<>(Arrays.asList("withoutThings", "ignoreClientId", "withAggregateTopics"));
                // The options are comma-joined into
                // "withoutThings,ignoreClientId,withAggregateTopics".
                String path = "/orgs/" + orgId + "/users/" + deviceId + "/credentials/" + credentialId + "/awsCredentials?options=" + TitaniumUtil.join(options, ",");

                HashMap request = new HashMap();
                request.put("method", "GET");
                request.put("apiToken", credentialStore.getApiTokens().get(userOpal));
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
                            SharedPreferences prefs = getSharedPreferences(prefsName + "-" + userOpal, 0);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putLong("userAwsCredentialsRefreshTime", lastRefreshTime);
                            edit.putLong("userAwsCredentialsValidTime", awsValidityMillis);
                            edit.putString("awsAtsEndpoint", atsEndpoint);
                            edit.apply();
                            OpenpathLogging.logVerbose("refreshed aws credentials " + awsValidityMillis);
                            // The MQTT client gets the new endpoint and credentials before the
                            // reconnect further down.
                            updateMqttCredentials(atsEndpoint);
                            if(FeatureFlag.CLOUD_WATCH_LOGS.isEnabled()) {
                                updateCloudwatchCredentials();
                            }
                        }
                        onCredentialsRefreshed();
                        if(!refreshing) {
                            mqttClient.reconnect();
                        }
                    }
                } else {
                    OpenpathLogging.logError("refresh mqtt credentials helium error " + statusCode + " " + body.toString());
                    // Only 401, 403 and the credential-not-found case clear the session. Other
                    // error statuses leave the token and the scheduled refresh in place.
                    if(statusCode == 403 || statusCode == 401 || HeliumResponseUtilsKt.isCredentialNotFoundError(statusCode, body)) {
                        OpenpathLogging.logVerbose("clearing acu configs and tokens");
                        // The refresh task is unscheduled first, so it cannot fire again with a
                        // token that is being cleared.
                        mainHandler.removeCallbacks(credentialsRefreshTask);
                        isPolling = false;
                        mqttClient.stop();
                        // -1 marks that no valid refresh exists for this user.
                        lastRefreshTime = -1;
                        logging.resetCloudWatch();
                        credentialStore.clearApiToken(userOpal);
                        loadUserSavedData();
                    }

                    // Every error status is counted here, including the ones that just cleared the
                    // session.
                    pendingRequests += 1;
                }

            } catch(ParseException | UnrecoverableKeyException | IOException | JSONException | InvalidKeyException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | CertificateException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException e) {
                pendingRequests += 1;
                OpenpathLogging.logError("error while refreshing aws credentials", e);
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
            OpenpathLogging.logVerbose("error sending feedback", e);
            OpenpathResponse response = new OpenpathResponse(error);
            if (eventHandler != null) {
                kpiTracker.incJavascriptEvent();
                eventHandler.onFeedbackResponse(response);
            }
        }

        @Override
        public void run() {
            OpenpathLogging.logVerbose("send feedback");
            try {
                HashMap<String, String> processedFiles = logging.getLogFilesZipped();
                String organizationId = getUserId(userOpal);
                String userId = getLastSegment(userOpal);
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
                apiCall.put("apiToken", (String) credentialStore.getApiTokens().get(userOpal));
                apiCall.put("body", data.toString());
                ApiResponse apiResponse = callHeliumApi(apiBaseUrl, path, apiCall);
                OpenpathResponse response;
                // Statuses below 400 count as a successful send. Anything else is reported as a
                // Helium API error, and the body goes to the log.
                if (apiResponse.getStatusCode() < 400) {
                    response = new OpenpathResponse();
                } else {
                    OpenpathLogging.logVerbose("error sending feedback, helium response: " + apiResponse.getBody());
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
}
