/*
 * Builds and sends JSON POST requests to a Pulsar service for phone configs and entry permission
 * tokens. A caller builds a URL from a suffix and org, user and credential ids, builds a body from
 * a map keyed by ACU opal, and wraps the request in a Callable. Each Callable calls callPulsarApi,
 * which opens a connection through getHttpsURLConnection, writes the body, and reads the status
 * and full body text into a TitaniumNetworkPulsarResponse. An exception anywhere in that path ends
 * as a null response rather than being thrown.
 */
package com.norvevik.mobileaccesscore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class TitaniumPulsarApi {
    private final String TAG = "PulsarApi";

    /**
     * 180000 ms is three minutes, used for both the connect and the read timeout.
     */
    private final int DEFAULT_PULSAR_TIMEOUT_MS = 180000;
    private final String POST_METHOD = "POST";
    private final String DATA_KEY = "data";
    private final String PHONE_CONFIGS_KEY = "phoneConfigs";
    private final String TOKEN_REVISIONS_KEY = "tokenRevisions";
    private final String ACU_OPAL_KEY = "acuOpal";
    private final String HASH_KEY = "hash";
    private final String REVISION_KEY = "revision";
    private final String PULSAR_BASE_URL = "https://pulsar.";
    private final String PULSAR_DOMAIN = ".accessvendor.example";
    /**
     * The %d slots take the org id, subject id and credential id in that order; queryString is
     * appended verbatim, so any leading separator must already be in it.
     */
    private final String PULSAR_PHONE_CONFIG_PATH = "/orgs/%d/users/%d/credentials/%d/phoneConfigs";
    private final String PULSAR_ENTRY_PERMISSIONS_TOKENS_PATH = "/orgs/%d/users/%d/credentials/%d/entryPermissionTokens";

    public String buildPhoneConfigUrl(String apiSuffix, int orgId, int subjectId, int credentialId, String queryString) {
        // apiSuffix becomes the host label between the base prefix and the domain.
        return PULSAR_BASE_URL + apiSuffix + PULSAR_DOMAIN + String.format(PULSAR_PHONE_CONFIG_PATH, orgId, subjectId, credentialId) + queryString;
    }

    public String buildEntryPermissionsTokensUrl(String apiSuffix, int orgId, int subjectId, int credentialId, String queryString) {
        return PULSAR_BASE_URL + apiSuffix + PULSAR_DOMAIN + String.format(PULSAR_ENTRY_PERMISSIONS_TOKENS_PATH, orgId, subjectId, credentialId) + queryString;
    }

    /**
     * Produces {data:{phoneConfigs:[{acuOpal:key, hash:value}, ...]}} with array order following
     * HashMap iteration; if an exception is thrown, for example on a null map, it is logged and
     * the object is returned without the data key.
     */
    public JSONObject createPhoneConfigRequestBody(HashMap<String, String> acuHashMap) {
        JSONObject requestBody = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            JSONArray configsArray = new JSONArray();
            for (Map.Entry<String, String> entry : acuHashMap.entrySet()) {
                JSONObject acuHash = new JSONObject();
                acuHash.put(ACU_OPAL_KEY, entry.getKey());
                acuHash.put(HASH_KEY, entry.getValue());
                configsArray.put(acuHash);
            }
            data.put(PHONE_CONFIGS_KEY, configsArray);

            requestBody.put(DATA_KEY, data);
        } catch (Exception e) {
            OpenpathLogging.e("error creating phone config request body", e);
        }
        return requestBody;
    }

    /**
     * Same shape as the phone config body, with tokenRevisions and revision in place of
     * phoneConfigs and hash.
     */
    public JSONObject createTokenRevisionsRequestBody(HashMap<String, String> revisionsMap) {
        JSONObject requestBody = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            JSONArray tokenRevisionsArray = new JSONArray();
            for (Map.Entry<String, String> entry : revisionsMap.entrySet()) {
                JSONObject tokenRevision = new JSONObject();
                tokenRevision.put(ACU_OPAL_KEY, entry.getKey());
                tokenRevision.put(REVISION_KEY, entry.getValue());
                tokenRevisionsArray.put(tokenRevision);
            }
            data.put(TOKEN_REVISIONS_KEY, tokenRevisionsArray);

            requestBody.put(DATA_KEY, data);
        } catch (Exception e) {
            OpenpathLogging.e("error creating token revisions request body", e);
        }
        return requestBody;
    }

    /**
     * Nothing is sent until the returned Callable is invoked, for example by an executor; callers
     * must null-check the result.
     */
    public Callable<TitaniumNetworkPulsarResponse> getPhoneConfigs(final String url, final JSONObject body, final String authToken) {
        return new Callable<TitaniumNetworkPulsarResponse>() {
            @Override
            public TitaniumNetworkPulsarResponse call() throws Exception {
                try {
                    return callPulsarApi(url, body, authToken, POST_METHOD);
                } catch (Exception e) {
                    return null;
                }
            }
        };
    }

    public Callable<TitaniumNetworkPulsarResponse> getEntryPermissionTokens(final String url, final JSONObject body, final String authToken) {
        return new Callable<TitaniumNetworkPulsarResponse>() {
            @Override
            public TitaniumNetworkPulsarResponse call() throws Exception {
                try {
                    return callPulsarApi(url, body, authToken, POST_METHOD);
                } catch (Exception e) {
                    return null;
                }
            }
        };
    }

    /**
     * Returns null on any exception, including a null connection from getHttpsURLConnection; HTTP
     * error statuses are not exceptions and come back with their body.
     */
    TitaniumNetworkPulsarResponse callPulsarApi(final String urlString, final JSONObject body, final String authToken, String method) {
        HttpsURLConnection urlConnection = null;
        try {
            OpenpathLogging.d("calling pulsar api " + urlString);
            urlConnection = getHttpsURLConnection(urlString, method, authToken);
            // The body must be written before getResponseCode; getBytes encodes it in the default
            // charset.
            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            os.write(body.toString().getBytes());
            os.flush();
            os.close();

            int responseCode = urlConnection.getResponseCode();
            InputStream in;
            // Statuses of 400 and above carry their body on the error stream, and getInputStream
            // would throw for them.
            if (responseCode < HttpsURLConnection.HTTP_BAD_REQUEST) {
                in = urlConnection.getInputStream();
            } else {
                in = urlConnection.getErrorStream();
            }

            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder();
            String line;
            // readLine drops line breaks, so the stored body text has no newlines.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();

            return new TitaniumNetworkPulsarResponse(responseCode, total.toString());
        } catch (Exception e) {
            OpenpathLogging.e("error calling pulsar api", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    public HttpsURLConnection getHttpsURLConnection(String urlString, String requestMethod, String authToken) {
        URL url = null;
        HttpsURLConnection urlConnection = null;

        try {
            url = new URL(TitaniumUtil.cloudUrl(urlString));
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setRequestMethod(requestMethod);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("X-OP-DEBUG", "true");
            // The token is sent as given, so any scheme prefix must already be part of authToken.
            urlConnection.setRequestProperty("Authorization", authToken);
            // The language tag follows the default locale, for example en-US.
            urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
            urlConnection.setConnectTimeout(DEFAULT_PULSAR_TIMEOUT_MS);
            urlConnection.setReadTimeout(DEFAULT_PULSAR_TIMEOUT_MS);

            // Without setDoOutput(true), getOutputStream in callPulsarApi would throw.
            if (requestMethod.equals(POST_METHOD)) {
                urlConnection.setDoOutput(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return urlConnection;
    }
}
