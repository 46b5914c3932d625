package com.norvevik.mobileaccesscore;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.HandlerThread;
import android.util.SparseArray;
import com.auth0.android.jwt.DecodeException;
import com.auth0.android.jwt.JWT;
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
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.operator.OperatorCreationException;

public class OpenpathForegroundService extends Service {
    static String prefsName;
    private SettingsHelper settingsHelper;
    private ScanHelper scanHelper;
    private ITitaniumNetworkService networkService;
    ITitaniumTelmetiaService telmetiaService;
    private AlarmHelper alarmHelper;
    private FeedbackHelper feedbackHelper;
    private HandlerThread backgroundThread;
    RequestQueue requestQueue;
    private OpenpathMobileAccessCore.OpenpathEventHandler eventHandler;
    private CredentialStore credentialStore;
    private MessageClient messageClient;
    private EventStore credentialStore2;
    private final String channelId;
    private final String channelName;
    private boolean started;
    private LocalBinder binder;
    boolean isPaused;
    SparseArray acuHostNames;
    private OpenpathUserSettings userSettings;
    private HashMap itemMap;
    private HashMap lockdownPlanMap;
    private HashMap readerMap;
    private long lastScanTime;
    private Runnable pendingRunnable;
    private final BroadcastReceiver stateReceiver;
    private ReaderScanner.Callback scannerCallback;
    private final Object lock;

    enum MqttState {
        MQTT_SET_PROPERLY, MQTT_IS_NOT_CONNECTED, MQTT_IS_NOT_PUBLISHED, UNKNOWN;

        /**
         * Connection is checked first, so a false b0 gives MQTT_IS_NOT_CONNECTED whatever b1 is.
         * Only both true gives MQTT_SET_PROPERLY.
         */
        public static MqttState state(boolean b0, boolean b1) {
            if (!b0) {
                return MQTT_IS_NOT_CONNECTED;
            } else if (!b1) {
                return MQTT_IS_NOT_PUBLISHED;
            } else {
                return MQTT_SET_PROPERLY;
            }
        }

        @Override
        public String toString() {
            // Reports the constant name in lower case, e.g. MQTT_IS_NOT_PUBLISHED becomes
            // "mqtt_is_not_published".
            return name().toLowerCase();
        }
    }

    class WifiRequest extends ReaderRequest {
        PulsarResponse state;
        int readerId;

        WifiRequest(int readerId, int timeout, int requestId) {
            super(timeout, requestId);
            this.readerId = readerId;
            // Starts as UNKNOWN until the reader answers.
            state = new PulsarResponse(WifiState.UNKNOWN);
        }
    }

    class CloudRequest extends ApiRequest {
        String path;
        PulsarResponse state;
        String apiName;
        JSONObject payload;

        CloudRequest(int timeout, int requestId) {
            super(timeout, requestId);
            // Starts as MqttState.UNKNOWN until the cloud call reports a state.
            state = new PulsarResponse(MqttState.UNKNOWN);
        }

        void setRequestData(String path, String apiName, JSONObject payload) {
            this.path = path;
            this.apiName = apiName;
            this.payload = payload;
        }
    }

    class Batch {
        final Object lock = new Object();
        ArrayList results = new ArrayList<>();
        int id;
        String label;
        String data;
        int count;

        Batch(int id, String label, String data, int count) {
            this.id = id;
            this.label = label;
            this.data = data;
            this.count = count;
        }
    }

    // drops a BLE request that got no answer in time
    private class BleTimeoutTask implements Runnable {
        int requestId;

        BleTimeoutTask(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            // If the request was already answered and removed, the lookup finds nothing and the
            // timeout does nothing.
            BleRequest bleApi = (BleRequest) bleRequests2.get(requestId);
            if (bleApi != null) {
                OpenpathLogging.v(
                    "ble api " + bleApi.apiId + " " + bleApi.apiName + " timed out");
                // Removed before notifying, so this task reports the request only once.
                bleRequests2.remove(requestId);
                BleCallback cb = bleManager.getCallback(bleApi.readerId);
                if (cb != null) {
                    cb.onTimeout(requestId);
                }
                // A timeout is reported as status -1 with no body.
                handleApiResponse(bleApi, "ble", -1, null);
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

    private class ProvisionTask implements Runnable {
        private final String token;

        ProvisionTask(String token) {
            this.token = token;
        }

        /**
         * Every early exit from provisioning goes through here. It sends the error to the handler
         * if one is set, then clears isPaused and restarts scanning and the shadow state update.
         */
        void fail(OpenpathError e, Exception re) {
            OpenpathProvisionResponse response = new OpenpathProvisionResponse(e);
            if (eventHandler != null) {
                credentialStore2.incJavascriptEvent();
                eventHandler.onProvisionResponse(response);
            }
            isPaused = false;
            checkScanning();
            refreshShadowState();
        }

        @Override
        public void run() {
            OpenpathLogging.v("provisioning");
            // Stays true for the whole run. fail() and the end of run() clear it.
            isPaused = true;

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
                if (alarmHelper != null) {
                    // Settings are applied only once the alarm helper exists.
                    applySettings(json);
                }

                // The event handler receives the same "data" object the user info was read from.
                OpenpathProvisionResponse response = OpenpathProvisionResponse.fromJson(json.toString());
                credentialStore2.incJavascriptEvent();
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
                unprovisionUser(opal, LogoutReason.FATAL_ERROR.code());
            }

            // Reached after success and after the catch above. Unlike fail(), it does not restart
            // scanning.
            isPaused = false;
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

    /**
     * Raw Comparator: elements must be OpenpathItem with a non-null name, or compare throws.
     */
    private static class ItemNameComparator implements Comparator {
        public int compareByName(OpenpathItem o0, OpenpathItem o1) {
            return o0.name.compareTo(o1.name);
        }

        @Override
        public int compare(Object o0, Object o1) {
            return compareByName((OpenpathItem) o0, (OpenpathItem) o1);
        }
    }

    /**
     * Raw Comparator: elements must be OpenpathLockdownPlan with a non-null name, or compare
     * throws.
     */
    private static class LockdownPlanComparator implements Comparator {
        public int compareByName(OpenpathLockdownPlan o0, OpenpathLockdownPlan o1) {
            return o0.name.compareTo(o1.name);
        }

        @Override
        public int compare(Object o0, Object o1) {
            return compareByName((OpenpathLockdownPlan) o0, (OpenpathLockdownPlan) o1);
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
        public boolean verify(String hostname, SSLSession session) {
            boolean verified;
            // The connection host must be exactly the name this verifier was built for.
            if (!hostname.equals(this.hostname)) {
                OpenpathLogging.v("could not verify [hostname] = " + hostname);
                verified = false;
            } else {
                try {
                    String commonName = "";
                    // Only the first certificate of the peer chain, the peer's own, is checked.
                    X509Certificate[] peers = session.getPeerCertificateChain();
                    String[] fields = peers[0].getSubjectDN().getName().split(",");
                    for (String field : fields) {
                        // The subject DN is split on commas and the first field starting with
                        // "cn=" in any case is used.
                        if (field.toLowerCase().startsWith("cn=")) {
                            commonName = field.split("=")[1];
                            break;
                        }
                    }
                    // With no CN, commonName stays "" and is compared to the name stored for this
                    // reader. With no stored name, get returns null and the check fails.
                    verified = commonName.equals(acuHostNames.get(readerId));
                } catch (SSLPeerUnverifiedException e) {
                    OpenpathLogging.e("error verifying host name ", e);
                    verified = false;
                }
            }
            return verified;
        }
    }

    class LocalBinder extends Binder {
        /**
         * Gives clients bound in the same process direct access to the service.
         */
        OpenpathForegroundService getService() {
            return OpenpathForegroundService.this;
        }
    }
}
