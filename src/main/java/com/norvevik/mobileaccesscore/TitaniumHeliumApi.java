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
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class TitaniumHeliumApi {

    /**
     * Used both as the connect timeout and as the read timeout.
     */
    private final int DEFAULT_HELIUM_TIMEOUT_MS = 10000;

    private final String POST_METHOD            = "POST";
    private final String GET_METHOD             = "GET";
    /**
     * Package-visible application id that fills the placeholder in the latest-terms path.
     */
    static  final int TITANIUM_APPLICATION_ID   = 1;
    private final String HELIUM_BASE_URL        = "https://helium.";
    private final String HELIUM_DOMAIN          = ".accessvendor.example";

    private final String HELIUM_DESCRIBE_ACU_PATH = "/orgs/%d/users/%s/acus/%d?options=withShadows";
    private final String HELIUM_UNPROVISION_USER_PATH = "/orgs/%d/users/%d/credentials/%d/unprovisionMobile";
    private final String HELIUM_DESCRIBE_LATEST_TERMS_PATH = "/applications/%d/termsVersions/latest";
    private final String HELIUM_CHECK_TERMS_PATH = "/identities/%d/termsAgreements/checkSigned";
    private final String HELIUM_SIGN_TERMS_PATH = "/identities/%d/termsAgreements/sign";
    private final String HELIUM_UNSIGN_TERMS_PATH = "/identities/%d/termsAgreements/unsign";


    String buildDescribeUserAcuUrl(String domain, int organizationId, String billingId, int accessControlUnitId) {
        return HELIUM_BASE_URL + domain + HELIUM_DOMAIN + String.format(HELIUM_DESCRIBE_ACU_PATH, organizationId, billingId, accessControlUnitId);
    }
    String buildUnprovisionUserUrl(String domain, int organizationId, int personId, int credentialId) {
        return HELIUM_BASE_URL + domain + HELIUM_DOMAIN + String.format(HELIUM_UNPROVISION_USER_PATH, organizationId, personId, credentialId);
    }
    String buildDescribeTermsVersionUrl(String domain) {
        return HELIUM_BASE_URL + domain + HELIUM_DOMAIN + String.format(HELIUM_DESCRIBE_LATEST_TERMS_PATH, TITANIUM_APPLICATION_ID);
    }
    String buildCheckSignedTermsUrl(String domain, int identityId) {
        return HELIUM_BASE_URL + domain + HELIUM_DOMAIN + String.format(HELIUM_CHECK_TERMS_PATH, identityId);
    }
    String buildSignTermsUrl(String domain, int identityId) {
        return HELIUM_BASE_URL + domain + HELIUM_DOMAIN + String.format(HELIUM_SIGN_TERMS_PATH, identityId);
    }
    String buildUnsignTermsUrl(String domain, int identityId) {
        return HELIUM_BASE_URL + domain + HELIUM_DOMAIN + String.format(HELIUM_UNSIGN_TERMS_PATH, identityId);
    }

    /**
     * Copies each map entry into a new JSONObject; with org.json, a null value removes the key
     * instead of storing JSON null. If put throws (for example on NaN), the error is logged and
     * the entries copied so far are returned.
     */
    JSONObject createBody(HashMap<String, Object> jsonMap) {
        JSONObject jsonResponse = new JSONObject();
        try {
            for(String key : jsonMap.keySet()) {
                Object value = jsonMap.get(key);
                jsonResponse.put(key, value);
            }
        } catch (Exception e) {
            OpenpathLogging.e("error creating request body", e);
        }
        return jsonResponse;
    }

    /**
     * Nothing is sent until call() runs, so the caller decides the thread; a GET without body, and
     * any failure, yields null.
     */
    public Callable<TitaniumNetworkHeliumResponse> describeAcu(String url, String userToken) {
        return new Callable<TitaniumNetworkHeliumResponse>() {
            @Override
            public TitaniumNetworkHeliumResponse call() throws Exception {
                TitaniumNetworkHeliumResponse heliumResponse = null;
                try {
                    heliumResponse = callHeliumApi(url, null, GET_METHOD, userToken);
                } catch (Exception e) {}
                return heliumResponse;
            }
        };
    }

    /**
     * POSTs the given body with the user's token; a null from call() means the request did not
     * complete.
     */
    public Callable<TitaniumNetworkHeliumResponse> unprovisionUser(String url, JSONObject body, String userToken) {
        return new Callable<TitaniumNetworkHeliumResponse>() {
            @Override
            public TitaniumNetworkHeliumResponse call() throws Exception {
                TitaniumNetworkHeliumResponse heliumResponse = null;
                try {
                    heliumResponse = callHeliumApi(url, body, POST_METHOD, userToken);
                } catch (Exception e) {}
                return heliumResponse;
            }
        };
    }

    /**
     * Fetches the latest terms version without a user token, passing null as the Authorization
     * value.
     */
    public Callable<TitaniumNetworkHeliumResponse> describeTermsVersion(String url) {
        return new Callable<TitaniumNetworkHeliumResponse>() {
            @Override
            public TitaniumNetworkHeliumResponse call() throws Exception {
                TitaniumNetworkHeliumResponse heliumResponse = null;
                try {
                    heliumResponse = callHeliumApi(url, null, GET_METHOD, null);
                } catch (Exception e) {}
                return heliumResponse;
            }
        };
    }

    /**
     * Uses POST with a JSON body rather than GET, even though it only checks status.
     */
    public Callable<TitaniumNetworkHeliumResponse> checkSignedTerms(String url, JSONObject body, String userToken) {
        return new Callable<TitaniumNetworkHeliumResponse>() {
            @Override
            public TitaniumNetworkHeliumResponse call() throws Exception {
                TitaniumNetworkHeliumResponse heliumResponse = null;
                try {
                    heliumResponse = callHeliumApi(url, body, POST_METHOD, userToken);
                } catch (Exception e) {}
                return heliumResponse;
            }
        };
    }

    public Callable<TitaniumNetworkHeliumResponse> signTerms(String url, JSONObject body, String userToken) {
        return new Callable<TitaniumNetworkHeliumResponse>() {
            @Override
            public TitaniumNetworkHeliumResponse call() throws Exception {
                TitaniumNetworkHeliumResponse heliumResponse = null;
                try {
                    heliumResponse = callHeliumApi(url, body, POST_METHOD, userToken);
                } catch (Exception e) {}
                return heliumResponse;
            }
        };
    }

    TitaniumNetworkHeliumResponse callHeliumApi(String urlString, JSONObject body, String method, String userToken) {
        TitaniumNetworkHeliumResponse response;
        HttpsURLConnection connection = null;

        try {
            OpenpathLogging.d("calling helium api " + urlString);

            connection = getHttpsURLConnection(urlString, method, userToken);
            int responseCode;

            // The body is written only when non-null; output is enabled only for POST, in
            // getHttpsURLConnection.
            if (body != null) {
                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(body.toString().getBytes());
                out.flush();
                out.close();
            }

            // getResponseCode sends the request if it has not been sent yet and blocks until the
            // status arrives or the read timeout expires.
            responseCode = connection.getResponseCode();
            InputStream inputStream;

            // Status codes below 400 read the normal stream; 400 and above read getErrorStream,
            // which is null when the server sent no body. Example: a 404 with no body returns
            // status 404 with "".
            if (responseCode < HttpsURLConnection.HTTP_BAD_REQUEST) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            if (inputStream == null) {
                return new TitaniumNetworkHeliumResponse(responseCode, "");
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine drops line terminators, so a multi-line body is joined without newlines.
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                stringBuilder.append(line);
            }

            reader.close();

            response = new TitaniumNetworkHeliumResponse(responseCode, stringBuilder.toString());
        } catch (Exception e) {
            OpenpathLogging.e("got error calling helium api" + e);
            response = null;
        } finally {
            // Runs on success, on the early empty-body return and on failure, so the connection is
            // always released.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    public HttpsURLConnection getHttpsURLConnection(String urlString, String method, String userToken) {
        String contentType = "application/json";
        HttpsURLConnection connection = null;
        try {
            // The URL passes through TitaniumUtil.cloudUrl before parsing, and the cast fails for
            // a non-HTTPS URL. That ClassCastException is not caught here but in callHeliumApi.
            URL url = new URL(TitaniumUtil.cloudUrl(urlString));
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", contentType);
            connection.setRequestProperty("Content-Type", contentType);
            // The token is sent verbatim as the Authorization header value.
            connection.setRequestProperty("Authorization", userToken);
            // Sends the default locale as a BCP 47 tag, such as "en-US".
            connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
            connection.setConnectTimeout(DEFAULT_HELIUM_TIMEOUT_MS);
            connection.setReadTimeout(DEFAULT_HELIUM_TIMEOUT_MS);
            if (method.equals(POST_METHOD)) {
                connection.setDoOutput(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return connection;
    }
}
