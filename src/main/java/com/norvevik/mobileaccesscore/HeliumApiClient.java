/*
 * Builds API URLs from an environment name and numeric ids, and runs blocking JSON requests over
 * HttpsURLConnection. A caller builds a URL with a build*Url method and optionally a body with
 * buildJsonBody. It then either calls executeRequest directly or wraps it in a create*Callable to
 * run on an executor. executeRequest opens the connection through openConnection, writes the body
 * and reads the whole response into a HeliumResponse with its status, or returns null on failure.
 * No state is kept between requests beyond the constant fields.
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
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class HeliumApiClient {

  /**
   * Applied separately to connecting and to reading.
   */
  private final int timeoutMillis = 10 * 1000;
  private final String methodPost = "POST";
  private final String methodGet = "GET";
  private final String baseUrlPrefix = "https://api.";
  private final String baseUrlSuffix = ".vendor.example";
  /**
   * The %d slots take ints and %s takes the user id as a String; passing a non-integer to a %d
   * slot throws IllegalFormatConversionException.
   */
  private final String userAcuPathFormat = "/orgs/%d/users/%s/acus/%d?options=withShadows";
  private final String unprovisionPathFormat = "/orgs/%d/users/%d/credentials/%d/unprovisionMobile";
  private final String latestTermsPath = "/applications/%d/termsVersions/latest";
  private final String checkSignedPathFormat = "/identities/%d/termsAgreements/checkSigned";
  private final String signTermsPathFormat = "/identities/%d/termsAgreements/sign";
  private final String unsignTermsPathFormat = "/identities/%d/termsAgreements/unsign";

  /**
   * Each URL is prefix, environment and suffix, then the formatted path; for example, identityId
   * 42 gives the path /identities/42/termsAgreements/checkSigned after the host.
   */
  String buildCheckSignedUrl(String environment, int identityId) {
    return baseUrlPrefix + environment + baseUrlSuffix + String.format(checkSignedPathFormat, identityId);
  }

  /**
   * orgId 3, userId "u1" and acuId 7 give the path /orgs/3/users/u1/acus/7?options=withShadows;
   * userId is inserted without escaping.
   */
  String buildUserAcuUrl(String environment, int orgId, String userId, int acuId) {
    return baseUrlPrefix + environment + baseUrlSuffix + String.format(userAcuPathFormat, orgId, userId, acuId);
  }

  String buildSignTermsUrl(String environment, int identityId) {
    return baseUrlPrefix + environment + baseUrlSuffix + String.format(signTermsPathFormat, identityId);
  }

  String buildUnsignTermsUrl(String environment, int identityId) {
    return baseUrlPrefix + environment + baseUrlSuffix + String.format(unsignTermsPathFormat, identityId);
  }

  String buildUnprovisionUrl(String environment, int orgId, int userId, int credentialId) {
    return baseUrlPrefix + environment + baseUrlSuffix + String.format(unprovisionPathFormat, orgId, userId, credentialId);
  }

  /**
   * Returns null rather than throwing on any failure, including a null connection from
   * openConnection, which surfaces here as an exception. An HTTP error status is not a failure:
   * its body comes back together with the status.
   */
  HeliumResponse executeRequest(String url, JSONObject body, String method, String authToken) {
    HeliumResponse heliumResponse = null;
    HttpsURLConnection connection = null;
    BufferedReader in = null;
    try {
      OpenpathLogging.d("calling helium api " + url);
      connection = openConnection(url, method, authToken);
      // A null body writes nothing, which is how GET requests run.
      if (body != null) {
        OutputStream os = new BufferedOutputStream(connection.getOutputStream());
        os.write(body.toString().getBytes());
        os.flush();
        os.close();
      }

      // read response
      int status = connection.getResponseCode();
      // Statuses below 400 read the normal stream, while 4xx and 5xx read the error stream,
      // because getInputStream throws for those.
      InputStream inputStream = status < HttpURLConnection.HTTP_BAD_REQUEST
          ? connection.getInputStream()
          : connection.getErrorStream();
      in = new BufferedReader(new InputStreamReader(inputStream));

      String content;
      StringBuilder builder = new StringBuilder();
      // Line breaks are dropped while joining, so a multi-line body comes back as a single line.
      while ((content = in.readLine()) != null) {
        builder.append(content);
      }
      in.close();
      heliumResponse = new HeliumResponse(status, builder.toString());
    } catch (Exception e) {
      OpenpathLogging.e("got error calling helium api" + e);
    } finally {
      // Closes the reader again in case the read loop threw before reaching its own close.
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
    return heliumResponse;
  }

  /**
   * Copies each map entry into a JSONObject and expects String keys. If a put fails, for example
   * on a NaN Double, the error is logged and the object is returned holding only the entries added
   * before the failure.
   */
  JSONObject buildJsonBody(HashMap map) {
    JSONObject requestParams = new JSONObject();
    try {
      Iterator<String> iterator = map.keySet().iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        requestParams.put(key, map.get(key));
      }
    } catch (Exception e) {
      OpenpathLogging.e("error creating request body", e);
    }
    return requestParams;
  }

  /**
   * Returns null if the URL is malformed or the connection cannot be opened. authToken becomes the
   * whole Authorization header value, with no scheme prefix added.
   */
  public HttpsURLConnection openConnection(String url, String method, String authToken) {
    HttpsURLConnection conn = null;
    try {
      URL urlObj = new URL(url);
      conn = (HttpsURLConnection) urlObj.openConnection();
      conn.setRequestMethod(method);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Authorization", authToken);
      conn.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
      conn.setConnectTimeout(timeoutMillis);
      conn.setReadTimeout(timeoutMillis);

      // Output is enabled only for POST, which is what allows executeRequest to write a body
      // through getOutputStream.
      if (method.equals(methodPost)) {
        conn.setDoOutput(true);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return conn;
  }

  /**
   * The returned Callable is raw, so Future.get yields an Object that the caller must cast to
   * HeliumResponse. Nothing is sent until call() runs.
   */
  public Callable createPostCallable(String url, JSONObject body, String authToken) {
    return new Callable() {
      @Override
      public HeliumResponse call() {
        try {
          return executeRequest(url, body, methodPost, authToken);
        } catch (Exception e) {
          return null;
        }
      }
    };
  }

  /**
   * call() runs executeRequest with POST once, just as createPostCallable does.
   */
  public Callable createPostCallableRetry(String url, JSONObject body, String authToken) {
    return new Callable() {
      @Override
      public HeliumResponse call() {
        try {
          return executeRequest(url, body, methodPost, authToken);
        } catch (Exception e) {
          return null;
        }
      }
    };
  }

  /**
   * Sends a GET with no body; a null result from executeRequest passes straight through call().
   */
  public Callable createGetCallable(String url, String authToken) {
    return new Callable() {
      @Override
      public HeliumResponse call() {
        try {
          return executeRequest(url, null, methodGet, authToken);
        } catch (Exception e) {
          return null;
        }
      }
    };
  }

  /**
   * Sends the same request as createPostCallable: a POST with the given body.
   */
  public Callable createPostCallableWithBody(String url, JSONObject body, String authToken) {
    return new Callable() {
      @Override
      public HeliumResponse call() {
        try {
          return executeRequest(url, body, methodPost, authToken);
        } catch (Exception e) {
          return null;
        }
      }
    };
  }
}
