/*
 * Talks to a remote JSON API over HTTPS. Callers build a URL from an environment name and three
 * ids, and a request body from a map. They then wrap both in a Callable that runs sendRequest when
 * invoked. sendRequest opens the connection through openConnection, writes the body, and reads the
 * whole reply as text into a response object along with its status code. Failures at any step come
 * back as null rather than exceptions, so callers must check for null.
 */
package com.norvevik.mobileaccesscore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class PulsarApiClient {

    // keys
    private final String logTag = "PulsarApi";
    /**
     * 180000 ms is three minutes, applied separately to connecting and to reading, so one call can
     * block for minutes on a slow server.
     */
    private final int timeoutMillis = 180000;
    /**
     * Both Callables send with this method, and openConnection compares against it to decide
     * whether to enable request output.
     */
    private final String httpMethod = "POST";
    private final String dataKey = "data";
    private final String phoneConfigsKey = "phoneConfigs";
    private final String tokenRevisionsKey = "tokenRevisions";
    private final String acuOpalKey = "acuOpal";
    private final String hashKey = "hash";
    private final String revisionKey = "revision";

    // urls and url components
    private final String pulsarHostPrefix = "https://gateway.";
    private final String pulsarHostSuffix = ".accesscloud.example";
    private final String phoneConfigsPath = "/orgs/%d/users/%d/credentials/%d/phoneConfigs";
    private final String entryPermissionTokensPath = "/orgs/%d/users/%d/credentials/%d/entryPermissionTokens";

    public String buildEntryPermissionTokensUrl(String environment, int orgId, int userId, int credentialId, String pathSuffix) {
        // For org 1, user 2 and credential 3 the path is
        // /orgs/1/users/2/credentials/3/entryPermissionTokens; the environment becomes a host
        // label between the fixed prefix and suffix, and pathSuffix is appended verbatim.
        return pulsarHostPrefix + environment + pulsarHostSuffix + String.format(entryPermissionTokensPath, orgId, userId, credentialId) + pathSuffix;
    }

    public String buildPhoneConfigsUrl(String environment, int orgId, int userId, int credentialId, String pathSuffix) {
        return pulsarHostPrefix + environment + pulsarHostSuffix + String.format(phoneConfigsPath, orgId, userId, credentialId) + pathSuffix;
    }

    /**
     * Produces {"data":{"phoneConfigs":[{"acuOpal":key,"hash":value},...]}} with one item per map
     * entry in the map's iteration order, and an empty map yields an empty array. If a put throws,
     * the exception is caught and the body is returned as far as it was built.
     */
    public JSONObject buildPhoneConfigBody(HashMap<?, ?> hashes) {
        JSONObject body = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            JSONArray phoneConfigs = new JSONArray();
            for (Map.Entry<?, ?> entry : hashes.entrySet()) {
                JSONObject item = new JSONObject();
                item.put(acuOpalKey, entry.getKey());
                item.put(hashKey, entry.getValue());
                phoneConfigs.put(item);
            }
            data.put(phoneConfigsKey, phoneConfigs);
            body.put(dataKey, data);
        } catch (Exception e) {
            OpenpathLogging.e("error creating phone config request body", e);
        }
        return body;
    }

    /**
     * Same shape as the phone config body, but under tokenRevisions and with revision as the value
     * key.
     */
    public JSONObject buildTokenRevisionsBody(HashMap<?, ?> tokenRevisions) {
        JSONObject body = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            JSONArray tokenRevisionsJson = new JSONArray();
            for (Map.Entry<?, ?> entry : tokenRevisions.entrySet()) {
                JSONObject item = new JSONObject();
                item.put(acuOpalKey, entry.getKey());
                item.put(revisionKey, entry.getValue());
                tokenRevisionsJson.put(item);
            }
            data.put(tokenRevisionsKey, tokenRevisionsJson);
            body.put(dataKey, data);
        } catch (Exception e) {
            OpenpathLogging.e("error creating token revisions request body", e);
        }
        return body;
    }

    /**
     * The Callable is raw, so callers must cast its result to the response type. It yields null on
     * any failure, just as sendRequest does.
     */
    public Callable createPhoneConfigCall(final String url, final JSONObject body, final String authorization) {
        return new Callable() {
            @Override
            public PulsarResponse call() {
                try {
                    return sendRequest(url, body, authorization, httpMethod);
                } catch (Exception e) {
                    return null;
                }
            }
        };
    }

    public Callable createTokenRevisionsCall(final String url, final JSONObject body, final String authorization) {
        return new Callable() {
            @Override
            public PulsarResponse call() {
                try {
                    return sendRequest(url, body, authorization, httpMethod);
                } catch (Exception e) {
                    return null;
                }
            }
        };
    }

    PulsarResponse sendRequest(String url, JSONObject requestBody, String authorization, String method) {
        try {
            OpenpathLogging.d("calling pulsar api " + url);
            // If openConnection returned null, getOutputStream below throws and the catch turns it
            // into a null result.
            HttpsURLConnection httpConnection = openConnection(url, method, authorization);
            OutputStream outputStream = new BufferedOutputStream(httpConnection.getOutputStream());
            // Encodes with the platform default charset, which on Android is UTF-8.
            byte[] authByte = requestBody.toString().getBytes();
            outputStream.write(authByte);
            outputStream.flush();
            outputStream.close();

            int responseCode = httpConnection.getResponseCode();
            InputStream inputStream;
            // Status 400 and above is read from the error stream, so an error body still comes
            // back with its code; a null error stream makes the reader throw and the method return
            // null.
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = httpConnection.getInputStream();
            } else {
                inputStream = httpConnection.getErrorStream();
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            try {
                String inputLine;
                // readLine strips line breaks, so a multi-line body is joined into a single line.
                while ((inputLine = bufferedReader.readLine()) != null) {
                    stringBuilder.append(inputLine);
                }
            } finally {
                bufferedReader.close();
            }
            return new PulsarResponse(responseCode, stringBuilder.toString());
        } catch (Exception e) {
            OpenpathLogging.e("error calling pulsar api", e);
            return null;
        }
    }

    /**
     * Returns null if parsing the URL or opening the connection throws an IOException, so callers
     * must expect null.
     */
    public HttpsURLConnection openConnection(String serverURL, String method, String authorization) {
        HttpsURLConnection httpConnection = null;
        try {
            URL connURL = new URL(serverURL);
            httpConnection = (HttpsURLConnection) connURL.openConnection();
            httpConnection.setRequestMethod(method);
            httpConnection.setRequestProperty("Accept", "application/json");
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setRequestProperty("X-OP-DEBUG", "true");
            httpConnection.setRequestProperty("Authorization", authorization);
            // The server receives the device's current default language tag, such as en-US.
            httpConnection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
            httpConnection.setConnectTimeout(timeoutMillis);
            httpConnection.setReadTimeout(timeoutMillis);
            // POST requests write a request body
            if (method.equals(httpMethod)) {
                httpConnection.setDoOutput(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return httpConnection;
    }

}
