/*
 * Builds and sends JSON POST requests that unlock an entry and report location measurements. URLs
 * are assembled from a fixed host pattern plus an environment and an entry id, and request bodies
 * are built as JSONObjects. createUnlockTask and createPostTask wrap sendRequest in a Callable so
 * the call can run on an executor. sendRequest opens the connection through openConnection, writes
 * the body, reads the normal or error stream depending on the status code, and returns a
 * TitaniumNetworkOzoneResponse. Any exception turns into a null result, and every request carries
 * a Mutual authorization header built from the token.
 */
package com.norvevik.mobileaccesscore;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class OzoneApiClient
{
  private final String apiName = "TitaniumOzoneApi";

  /**
   * Unlock calls get 2 s for both connect and read, and other calls get 10 s; openConnection
   * chooses between them by looking for /unlock in the URL.
   */
  private final int unlockTimeoutMs = 2000;
  private final int defaultTimeoutMs = 10000;
  private final String methodPost = "POST";
  private final String userIdKey = "userId";
  private final String mobileIdKey = "mobileId";
  private final String proximityProofKey = "proximityProof";
  private final String proxKey = "prox";
  private final String ozoneUrlPrefix = "https://ozone.";
  private final String entryPathPart = ".norvevik.com/entry/";
  private final String unlockPathSuffix = "/unlock";
  private final String accessControlUnitPathPart = ".norvevik.com/acu/";
  private final String locationMeasurementPathSuffix = "/locationMeasurement";

  public String buildUnlockUrl(String environment, int entryId)
  {
    // Joins the prefix, environment, entry path part, entry id and suffix, so entryId 42 gives a
    // URL ending in /entry/42/unlock.
    return ozoneUrlPrefix + environment + entryPathPart + entryId + unlockPathSuffix;
  }

  public String buildLocationMeasurementUrl(String environment, int entryId)
  {
    // Uses the acu path part, so entryId 7 gives a URL ending in /acu/7/locationMeasurement.
    return ozoneUrlPrefix + environment + accessControlUnitPathPart + entryId + locationMeasurementPathSuffix;
  }

  public JSONObject buildUnlockBody(int userId, int credentialId, String proximityProof)
  {
    JSONObject unlockRequest = new JSONObject();
    try {
      unlockRequest.put(userIdKey, userId);
      unlockRequest.put(mobileIdKey, credentialId);
      // When the proof is null or empty, the key is left out entirely rather than sent as an empty
      // string.
      if (proximityProof != null && !proximityProof.isEmpty()) {
        unlockRequest.put(proximityProofKey, proximityProof);
      }
    } catch (Exception jsonException) {
      OpenpathLogging.e("error creating unlock request body", jsonException);
    }
    return unlockRequest;
  }

  public Callable createUnlockTask(final String url, final JSONObject body, final String authorizationToken)
  {
    return new Callable() {
      public TitaniumNetworkOzoneResponse call()
      {
        try {
          return sendRequest(url, body, authorizationToken, methodPost);
        } catch (Exception e) {
          // Callers get null both when sendRequest fails and when it throws, and must treat null
          // as no response.
          return null;
        }
      }
    };
  }

  public JSONObject buildLocationMeasurementBody(ArrayList proximities)
  {
    JSONObject locationMeasurementRequest = new JSONObject();
    try {
      // The list is wrapped as a JSONArray under the prox key, so the request body is a single
      // object holding that array.
      locationMeasurementRequest.put(proxKey, new JSONArray(proximities));
    } catch (Exception jsonException) {
      OpenpathLogging.e("error creating location measurement request body", jsonException);
    }
    return locationMeasurementRequest;
  }

  public Callable createPostTask(final String url, final JSONObject body, final String authorizationToken)
  {
    return new Callable() {
      public TitaniumNetworkOzoneResponse call()
      {
        try {
          return sendRequest(url, body, authorizationToken, methodPost);
        } catch (Exception e) {
          return null;
        }
      }
    };
  }

  TitaniumNetworkOzoneResponse sendRequest(String url, JSONObject jsonRequestBody, String authorizationToken, String method)
  {
    String jsonResponse;
    int statusCode;
    HttpsURLConnection connection = null;

    try {
      OpenpathLogging.d("calling ozone api " + url);
      connection = openConnection(url, method, authorizationToken);

      // The body must be written before getResponseCode, because asking for the response code
      // sends the request.
      OutputStream os = new BufferedOutputStream(connection.getOutputStream());
      os.write(jsonRequestBody.toString().getBytes());
      os.flush();
      os.close();

      statusCode = connection.getResponseCode();

      // Statuses below 400 are read from the normal stream and 400 and above from the error
      // stream, so a 404 body comes from getErrorStream.
      InputStream inputStream = statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
      if (inputStream == null) {
        // getErrorStream may return null when the server sent no body, and then the status is
        // returned with an empty string.
        return new TitaniumNetworkOzoneResponse(statusCode, "");
      }
      BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
      String line;
      StringBuilder responseString = new StringBuilder();
      // Lines are joined without separators, so line breaks in the response are dropped.
      while ((line = in.readLine()) != null) {
        responseString.append(line);
      }
      in.close();
      jsonResponse = responseString.toString();
    } catch (Exception exception) {
      OpenpathLogging.e("got error calling ozone api" + exception);
      // Any exception during connect, write or read yields null instead of a response, and the
      // finally block still disconnects.
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return new TitaniumNetworkOzoneResponse(statusCode, jsonResponse);
  }

  public HttpsURLConnection openConnection(String targetURI, String method, String token)
  {
    HttpsURLConnection connection = null;
    try {

      URL url = new URL(targetURI);

      // unlock requests use a shorter timeout
      int timeoutMs = defaultTimeoutMs;
      // The check matches a substring, so any URL built by buildUnlockUrl gets the shorter
      // timeout.
      if (targetURI.contains("/unlock")) {
        timeoutMs = unlockTimeoutMs;
      }

      connection = (HttpsURLConnection) url.openConnection();
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Content-Type", "application/json");
      // Sends the device's default locale as a language tag such as en-US.
      connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
      connection.setConnectTimeout(timeoutMs);
      connection.setReadTimeout(timeoutMs);

      if (method.equals(methodPost)) {
        // setDoOutput must be true before getOutputStream can be used, and sendRequest calls
        // getOutputStream for every request.
        connection.setDoOutput(true);
      }

      connection.setRequestProperty("Authorization", buildAuthorization(token));

    } catch (IOException e) {
      // On an IOException the stack trace is printed and the connection made so far, or null, is
      // returned.
      e.printStackTrace();
    }

    return connection;
  }

  public String buildAuthorization(String value)
  {
    // NO_WRAP keeps line breaks out of the header value, so a token "abc" gives "Mutual YWJj".
    return "Mutual " + Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
  }

}
