/*
 * Builds the cloud URLs and JSON bodies for unlock and location-measurement requests and sends
 * them as authenticated HTTPS POSTs. The unlock and sendLocation methods only wrap a request in a
 * Callable; nothing is sent until the Callable runs. callOzoneApi writes the JSON body and reads
 * back the status and response text. It returns null when anything fails, and the Callables also
 * turn exceptions into null. getHttpsURLConnection chooses a short timeout when the URL contains
 * the unlock path, and adds an Authorization header built from the certificate string.
 */
package com.norvevik.mobileaccesscore;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class TitaniumOzoneApi {
    private final String TAG = "TitaniumOzoneApi";
    /**
     * Each value is used as both the connect timeout and the read timeout. The unlock value (2000
     * ms) applies only to URLs containing OZONE_UNLOCK_PATH.
     */
    private final int CLOUD_UNLOCK_TIMEOUT_MS = 2000;
    private final int DEFAULT_OZONE_TIMEOUT_MS = 10000;
    private final String POST_METHOD = "POST";
    private final String USER_ID_KEY = "userId";
    private final String MOBILE_ID_KEY = "mobileId";
    private final String PROXIMITY_PROOF_KEY = "proximityProof";
    private final String PROX_KEY = "prox";

    /**
     * These pieces are joined around a cluster name and an id in the two URL builders below.
     */
    private final String OZONE_BASE_URL = "https://ozone.";
    private final String OZONE_ENTRY_CONTROLLER = ".cloud.example/entry/";
    private final String OZONE_UNLOCK_PATH = "/unlock";

    private final String OZONE_ACU_CONTROLLER = ".cloud.example/acu/";
    private final String OZONE_LOCATION_MEASUREMENT_PATH = "/locationMeasurement";

    TitaniumOzoneApi() { }

    public String createUnlockUrl(String cluster, int unitNumber) {
        return OZONE_BASE_URL + cluster + OZONE_ENTRY_CONTROLLER + unitNumber + OZONE_UNLOCK_PATH;
    }

    public String createUpdateLocationMeasurementUrl(String cluster, int userId) {
        return OZONE_BASE_URL + cluster + OZONE_ACU_CONTROLLER + userId + OZONE_LOCATION_MEASUREMENT_PATH;
    }

    public JSONObject createUnlockRequestBody(int userId, int mobileId, String base64ProxProof) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(USER_ID_KEY, userId);
            jsonObject.put(MOBILE_ID_KEY, mobileId);
            // The proximity proof key is left out of the body entirely when the proof is null or
            // empty.
            if (null != base64ProxProof && !base64ProxProof.isEmpty()) {
                jsonObject.put(PROXIMITY_PROOF_KEY, base64ProxProof);
            }
        } catch (Exception e) {
            OpenpathLogging.e("error creating unlock request body", e);
        }
        return jsonObject;
    }

    public JSONObject createLocationMeasurementBody(ArrayList<Double> proxArray) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Example: a list holding 1.5 and 2.0 gives {"prox":[1.5,2.0]}.
            jsonObject.put(PROX_KEY, new JSONArray(proxArray));
        } catch (Exception e) {
            OpenpathLogging.e("error creating location measurement request body", e);
        }
        return jsonObject;
    }

    public Callable<TitaniumNetworkOzoneResponse> unlock(String unlockUrl, JSONObject content,
                                                         String certificate) {
        // The request runs only when call() is invoked, for example on an executor. A null result
        // means the request failed, either inside callOzoneApi or through an exception swallowed
        // here.
        return new Callable<TitaniumNetworkOzoneResponse>() {
            @Override
            public TitaniumNetworkOzoneResponse call() {
                TitaniumNetworkOzoneResponse response = null;
                try {
                    response = callOzoneApi(unlockUrl, content, certificate, POST_METHOD);
                } catch (Exception e) { }
                return response;
            }
        };
    }

    public Callable<TitaniumNetworkOzoneResponse> sendLocation(String updateLocationMeasurementUrl,
                                                               JSONObject content, String certificate) {
        // Behaves like unlock; the URL path selects the default 10000 ms timeout.
        return new Callable<TitaniumNetworkOzoneResponse>() {
            @Override
            public TitaniumNetworkOzoneResponse call() {
                TitaniumNetworkOzoneResponse response = null;
                try {
                    response = callOzoneApi(updateLocationMeasurementUrl, content, certificate, POST_METHOD);
                } catch (Exception e) {}
                return response;
            }
        };
    }

    TitaniumNetworkOzoneResponse callOzoneApi(String url, JSONObject body, String certificate, String method) {
        HttpsURLConnection httpsURLConnection = null;
        BufferedReader bufferedReader = null;
        InputStream inputStream;
        BufferedOutputStream bufferedOutputStream;
        int status;
        try {
            OpenpathLogging.d("calling ozone api " + url);
            httpsURLConnection = getHttpsURLConnection(url, method, certificate);
            // If getHttpsURLConnection returned null, this line throws, and the catch block
            // returns null.
            bufferedOutputStream = new BufferedOutputStream(httpsURLConnection.getOutputStream());
            bufferedOutputStream.write(body.toString().getBytes());
            bufferedOutputStream.flush();
            bufferedOutputStream.close();

            status = httpsURLConnection.getResponseCode();
            // Statuses of 400 and above are read from the error stream. For example, a 404 body
            // comes from getErrorStream.
            inputStream = status < HttpURLConnection.HTTP_BAD_REQUEST ?
                    httpsURLConnection.getInputStream() :
                    httpsURLConnection.getErrorStream();
            // The error stream can be null when the server sends no body; the status is then
            // returned with an empty string.
            if (inputStream == null) {
                return new TitaniumNetworkOzoneResponse(status, "");
            }

            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators, so a multi-line body is joined without newlines.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();

            return new TitaniumNetworkOzoneResponse(status, sb.toString());

        } catch (Exception e) {
            // Any failure, including a timeout or a null connection, ends here, and callers
            // receive null instead of a response.
            OpenpathLogging.e("got error calling ozone api" + e);
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) { }
            }
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
            return null;
        }
    }

    public HttpsURLConnection getHttpsURLConnection(String urlString, String method, String cert) {
        HttpsURLConnection httpsURLConnection = null;
        try {
            URL url = new URL(TitaniumUtil.cloudUrl(urlString));
            // The choice is made on the URL string as passed in, before it goes through
            // TitaniumUtil.cloudUrl.
            int timeout = urlString.contains(OZONE_UNLOCK_PATH) ?
                    CLOUD_UNLOCK_TIMEOUT_MS : DEFAULT_OZONE_TIMEOUT_MS;
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod(method);
            httpsURLConnection.setRequestProperty("Accept", "application/json");
            httpsURLConnection.setRequestProperty("Content-Type", "application/json");
            httpsURLConnection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
            httpsURLConnection.setConnectTimeout(timeout);
            httpsURLConnection.setReadTimeout(timeout);
            if (method.equals(POST_METHOD)) {
                // doOutput must be set before getOutputStream is called, or writing the body
                // fails.
                httpsURLConnection.setDoOutput(true);
            }
            httpsURLConnection.setRequestProperty("Authorization", getCertificate(cert));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return httpsURLConnection;
    }

    public String getCertificate(String base64Certificate) {
        // Base64-encodes the string's bytes in the default charset, without line wrapping, and
        // adds the "Mutual " prefix. Example: "ab" gives "Mutual YWI=".
        return "Mutual " + Base64.encodeToString(base64Certificate.getBytes(), Base64.NO_WRAP);
    }

    <T> byte[] getBody(HashMap<String, T> content) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (String key : content.keySet()) {
                jsonObject.put(key, content.get(key));
            }
        } catch (Exception e) {
            OpenpathLogging.e("error getting body", e);
        }
        return jsonObject.toString().getBytes();
    }
}
