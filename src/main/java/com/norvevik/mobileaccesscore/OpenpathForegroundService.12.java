package com.norvevik.mobileaccesscore;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenpathForegroundService extends Service {
  static String PREFS_NAME;
  private static String notificationChannelId;
  private PermissionChecker permissionChecker;
  private ITitaniumNetworkService titaniumNetworkService;
  private int mCredentialId;
  StateTracker stateTracker;
  Handler workHandler;
  StateTracker secondaryStateTracker;
  private Runnable pendingTask;
  private OpenpathMobileAccessCore.OpenpathEventHandler mEventHandler;
  private OpenpathMobileAccessCore.OpenpathSdkEventHandler sdkEventHandler;
  private OpenpathLogging logging;
  private TitaniumSecurity mCredentialStore;
  private ServiceState serviceState;
  private BleManager bleManager;
  private CoreCoordinator coreCoordinator;
  private KpiTracker mKpi;
  private DeviceManager deviceManager;
  private final String mClientId;
  private final String mClientSecret;
  private boolean mStarted;
  int mFavoriteId;
  String userOpal;
  SparseIntArray acuIndexByReader;
  SparseArray entryIdsByAcu;
  private SparseArray entryCameraIds;
  private SparseArray accessTokens;
  HashMap bleRequests2;
  private HashMap cloudRequests;
  private HashMap apiResults;
  private boolean mAlwaysScan;
  private long lastUpdateTime;
  private boolean mConfigured;
  private final Runnable reloadConfigsTask;
  private Runnable refreshTask;
  private final BroadcastReceiver broadcastReceiver;
  private BackgroundMonitorDetectorThread mBackgroundScanDetector;
  private BleManager.HttpConfig httpConfig;
  private CloudClient.Listener cloudListener;
  private final Object lock;

  class BatchItem {
    /**
     * Per-item lock, separate from the service-wide lock field.
     */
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

  private void showUnlockFailedNotification(String lastReaderAddress, int readerId, int statusCode) {
    // getIdentifier returns 0 when the package has no mipmap named ic_notification.
    int appIconResId =
        getResources().getIdentifier("ic_notification", "mipmap", getPackageName());
    Notification.Builder builder = new Notification.Builder(OpenpathForegroundService.this)
                                       .setContentTitle(getString(R.string.op_unlock_failed_notification_title_text))
                                       .setContentText(ErrorMessages.getMessage(statusCode, lastReaderAddress,
                                           null, getApplicationContext(), false))
                                       .setSmallIcon(appIconResId)
                                       .setStyle(new Notification.BigTextStyle().bigText(
                                           ErrorMessages.getMessage(statusCode, lastReaderAddress, isTokenExpired(), getApplicationContext(), true)))
                                       .setAutoCancel(true)
                                       .setPriority(Notification.PRIORITY_DEFAULT);
    builder.setChannelId(notificationChannelId);
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      // The fixed id 0 makes each failure replace the previous unlock-failed notification instead
      // of stacking.
      notificationManager.cancel(0);
      notificationManager.notify(0, builder.build());
    }
  }

  /**
   * Any keystore or crypto error is logged and reported as absent. Targets other than USER and AWS
   * also report absent.
   */
  boolean isCaChainPresent(TitaniumSecurity.ChainTarget target) {
    boolean isPresent = false;
    try {
      switch (target) {
        case USER:
          isPresent =
              mCredentialStore.getUserCaChain(userOpal).length > 0;
          break;
        case AWS:
          isPresent =
              mCredentialStore.getAwsCaChain(userOpal).length > 0;
      }
    } catch (KeyStoreException | IOException | CertificateException
        | UnrecoverableKeyException | NoSuchAlgorithmException | NoSuchProviderException
        | NoSuchPaddingException | InvalidAlgorithmParameterException
        | InvalidKeyException e) {
      OpenpathLogging.e("error checking ca chain present", e);
    }

    return isPresent;
  }

  private void bindActivity(Activity activity) {
    if (permissionChecker != null) {
      permissionChecker.enableReaderMode(activity);
    }
  }

  private void storeTokenIssueTime(BleCallback ble, String token) {
    try {
      // An unmapped reader reads as ACU 0 here, since SparseIntArray.get defaults to 0.
      int acuNumber = acuIndexByReader.get(ble.getReaderId());
      JSONObject tokenData = new JSONObject(token);
      // Expects the token JSON at token.time.issue. A missing level throws JSONException, and then
      // nothing is counted or stored.
      float issueTime = (float) tokenData.getJSONObject("token").getJSONObject("time").getDouble("issue");
      mKpi.incReadWriteUserData();
      // Preferences are kept per user. The issue time goes under "token-sent-<acu>", e.g.
      // "token-sent-3". commit() writes synchronously on the calling thread.
      getSharedPreferences(PREFS_NAME + "-" + userOpal, 0)
          .edit()
          .putFloat("token-sent-" + acuNumber, issueTime)
          .commit();
      OpenpathLogging.v("token updated for acu " + acuNumber);
    } catch (JSONException e) {
      OpenpathLogging.e("json error", e);
    }
  }

  private void sendTokenToReader(BleCallback ble) {
    if (ble != null) {
      for (Integer batchId : (Set<Integer>) bleRequests2.keySet()) {
        BleRequest request = (BleRequest) bleRequests2.get(batchId);
        // A queued BLE request for this reader goes first, and the token send waits for a later
        // call. readerId -1 marks a request not bound to any reader.
        if (request.readerId != -1 && request.readerId == ble.getReaderId()) {
          submitBleRequest(request);
          return;
        }
      }

      // SparseIntArray.get returns 0 for a reader with no mapping, so such a reader is treated as
      // ACU 0.
      int acuId = acuIndexByReader.get(ble.getReaderId());
      boolean hasToken = accessTokens.indexOfKey(acuId) >= 0;
      boolean tokenSent = isTokenSent(acuId);
      boolean readerBusy = ble.isBusy();
      boolean callingApi = ble.hasPendingRequest();

      // The token goes out only while this ACU has one that is not yet marked sent, and only to a
      // reader that is neither busy nor waiting on a request.
      if (hasToken && !tokenSent && !readerBusy && !callingApi) {
        OpenpathLogging.v("sending token for acu " + acuIndexByReader.get(ble.getReaderId()) + " to reader " + ble.getReaderId());
        // Clearing the sign bit keeps ids non-negative: a nextInt() of -1 gives 2147483647.
        int requestId = 0x7fffffff & (new Random().nextInt());
        int timeoutMs = 8000;
        submitBleApiRequest("/tokens/addOne", null,
            accessTokens.get(acuIndexByReader.get(ble.getReaderId())).toString(), ble.getReaderId(),
            requestId, timeoutMs);
      } else {
        OpenpathLogging.v("skipping sending token for acu " + acuIndexByReader.get(ble.getReaderId()) +
            " to reader " + ble.getReaderId() + " " +
            hasToken + " " + tokenSent + " " + readerBusy + " " + callingApi);
      }
    }
  }

  /**
   * The parameter is a reader id. True when any entry id listed under it appears as an entryOpal
   * in the token of that reader's ACU.
   */
  private boolean hasPendingCommand(int ble) {
    int acuId = acuIndexByReader.get(ble);
    if (entryIdsByAcu.indexOfKey(ble) < 0) {
      return false;
    }
    ArrayList<Integer> commandIds = (ArrayList<Integer>) entryIdsByAcu.get(ble);
    for (int cmdId : commandIds) {
      if (entryMatchesOpal(acuId, cmdId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares cmdId with the numeric last segment of each command's entryOpal. A missing token or
   * malformed JSON counts as no match.
   */
  boolean entryMatchesOpal(int acu, int cmdId) {
    if (accessTokens.get(acu) == null) {
      return false;
    }
    try {
      JSONArray tokenCommands = ((JSONObject) accessTokens.get(acu)).getJSONObject("token").getJSONArray("command");
      for (int i = 0; i < tokenCommands.length(); i++) {
        if (tokenCommands.getJSONObject(i).has("entryOpal")) {
          int id = Integer.parseInt(getLastSegment(tokenCommands.getJSONObject(i).getString("entryOpal")));

          if (cmdId == id) {
            return true;
          }
        }
      }
    } catch (JSONException e) {
      OpenpathLogging.e("json exception", e);
    }

    return false;
  }

  /**
   * Dispatched shape: {"type": type, "content": {"data": message}}.
   */
  private void postTypedMessage(String type, JSONObject message) {
    try {
      JSONObject webMsg = new JSONObject();
      webMsg.put("type", type);
      JSONObject content = new JSONObject();
      content.put("data", message);
      webMsg.put("content", content);
      dispatchEvent(webMsg);
    } catch (JSONException e) {
      OpenpathLogging.e("json exception", e);
    }
  }

  void setEventHandler(OpenpathMobileAccessCore.OpenpathEventHandler handler) {
    OpenpathLogging.v("set event handler " + handler);
    mEventHandler = handler;
  }

  void setSdkEventHandler(OpenpathMobileAccessCore.OpenpathSdkEventHandler handler) {
    OpenpathLogging.v("set SDK event handler " + handler);
    // Null is ignored, so once set the SDK handler cannot be cleared here, unlike setEventHandler.
    if (handler != null) {
      sdkEventHandler = handler;
    }
  }

  void sendSdkEvent(String eventName, Bundle data) {
    if (sdkEventHandler == null) {
      OpenpathLogging.d("sdk event handler is null");
      return;
    }
    // Events are dropped silently while the feature flag is off or no handler is set.
    if (CoreFeatureFlag.SDK_FIREBASE_LOGS.isEnabled()) {
      OpenpathLogging.v("sending SDK event " + eventName);
      sdkEventHandler.onSdkEvent(eventName, data);
    }
  }

  void sendSdkError(String errorMessage, String userOpal, Throwable error) {
    if (sdkEventHandler == null) {
      OpenpathLogging.d("sdk event handler is null");
      return;
    }
    if (CoreFeatureFlag.SDK_FIREBASE_LOGS.isEnabled()) {
      OpenpathLogging.v("logging SDK error: " + errorMessage);
      Map<String, String> errorData = new HashMap<>();
      // userId is the last segment of the opal. With a null opal the map is sent empty.
      if (userOpal != null) {
        errorData.put("userId", getLastSegment(userOpal));
        errorData.put("userOpal", userOpal);
      }
      errorMessage = "[sdk] " + errorMessage;
      sdkEventHandler.onSdkErrorMessage(errorMessage, errorData, error);
    }
  }

  private class ApiResponse {
    private int mStatusCode;
    private String mContent;

    ApiResponse(int statusCode, String content) {
      mStatusCode = statusCode;
      mContent = content;
    }

    JSONObject toJson() throws JSONException {
      return new JSONObject(mContent);
    }

    String getBody() {
      return mContent;
    }

    int getStatusCode() {
      return mStatusCode;
    }
  }

  private ApiResponse callHeliumApi(String baseUrl, String uri, HashMap params) throws IOException {
    String endpoint = baseUrl + uri;
    OpenpathLogging.v("calling helium api " + endpoint);
    URL targetUrl = new URL(endpoint);
    HttpsURLConnection connection = (HttpsURLConnection) targetUrl.openConnection();
    // Reads "method", an optional "apiToken" sent as the raw Authorization value, and an optional
    // "body".
    connection.setRequestMethod((String) params.get("method"));
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
    if (params.containsKey("apiToken")) {
      connection.setRequestProperty("Authorization", (String) params.get("apiToken"));
    }

    connection.setConnectTimeout(30000);
    connection.setReadTimeout(30000);

    if (params.containsKey("body")) {
      // Opening the output stream connects implicitly. The else branch connects explicitly when
      // there is no body.
      BufferedOutputStream bufferedStream = new BufferedOutputStream(connection.getOutputStream());
      bufferedStream.write(((String) params.get("body")).getBytes());
      bufferedStream.flush();
      bufferedStream.close();
    } else {
      connection.connect();
    }

    int statusCode = connection.getResponseCode();
    // Status 400 and above carries its body on the error stream.
    InputStream responseStream = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
    BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
    String line;
    StringBuilder response = new StringBuilder();
    // readLine strips line breaks, so a multi-line body comes back joined on one line.
    while ((line = reader.readLine()) != null) {
      response.append(line);
    }
    reader.close();
    return new ApiResponse(statusCode, response.toString());
  }

  ArrayList getQueuedRequests(int readerId, boolean append) {
    // With append set and a list already present, returns the stored list itself so callers add to
    // it. Otherwise returns a fresh list that is not stored.
    if (entryCameraIds.get(readerId) != null && append) {
      return (ArrayList) entryCameraIds.get(readerId);
    } else {
      return new ArrayList<>();
    }
  }

  private void handleReaderUpdate(BatchItem item) {

  }

  // Accepts the peer only when it is the reader's address and its certificate CN matches the stored host name.
  private class CertificateHostVerifier implements HostnameVerifier {
    private int readerId;
    private String ip;

    CertificateHostVerifier(int readerId, String ip) {
      this.readerId = readerId;
      this.ip = ip;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
      // Only the exact address the URL was built from is accepted.
      if (!hostname.equals(ip)) {
        OpenpathLogging.v("could not verify [hostname] = " + hostname);
        return false;
      }
      try {
        // Takes the leaf certificate and the value of the first CN= part of its subject;
        // "CN=abc,O=x" gives "abc". With no CN part the name stays empty and cannot match.
        String[] nameParts = session.getPeerCertificateChain()[0].getSubjectDN().getName().split(",");
        String commonName = "";
        for (String part : nameParts) {
          if (part.toLowerCase().startsWith("cn=")) {
            commonName = part.split("=")[1];

            break;
          }
        }
        Object storedHostName = acuHostNames.get(readerId);

        // A reader with no stored host name yields null here, and equals(null) is false, so the
        // peer is rejected.
        return commonName.equals(storedHostName);
      } catch (SSLPeerUnverifiedException e) {
        OpenpathLogging.e("error verifying host name ", e);
        return false;
      }
    }
  }

  private class WifiApiTask implements Runnable {
    WifiRequest request;

    WifiApiTask(WifiRequest request) {
      this.request = request;
    }

    @Override
    public void run() {
      if (!mqttApiCalls.containsKey(request.requestId)) {
        request.callback = new WifiTimeoutTask(request.requestId);
        mqttApiCalls.put(request.requestId, request);
        // First run only: registers the request and schedules its timeout. itemId holds the
        // timeout in milliseconds, so 8000 fires WifiTimeoutTask 8 s later. A repeated run keeps
        // the original deadline and does not reschedule.
        mainHandler.postDelayed(request.callback, request.itemId);
        request.endTime = getTimeSeconds();
      }
      String ipAddress =
          ipAddresses.containsKey(request.readerId) ? (String) ipAddresses.get(request.readerId)
                                                    : null;
      OpenpathLogging.v("wifi api with ip " + ipAddress);
      boolean nfcActive = permissionChecker.isNfcListening(getApplicationContext());
      // Records the state before any early return. False from isNfcListening gives
      // wifi_connection_is_not_available; a missing address gives ip_address_is_not_available.
      request.state = new StateHolder(WifiState.state(nfcActive, ipAddress != null));

      // No response is delivered on this early return. The request stays in mqttApiCalls, so the
      // scheduled timeout later reports it with status -1.
      if (ipAddress == null || !nfcActive) {
        return;
      }

      SSLContext sslContext = httpConfig.getSslContext();
      if (sslContext == null) {
        OpenpathLogging.e("unable to create ssl context");
        handleApiResponse(request, "wifi", -1, null);
        return;
      }
      try {
        // Marked inactive before the connection is attempted, and it stays inactive even if the
        // attempt throws.
        request.active = false;
        String requestUrl = "https://" + (ipAddress.indexOf(':') < 0 ? ipAddress : "[" + ipAddress + "]") + request.apiName;
        HttpsURLConnection connection = (HttpsURLConnection) new URL(requestUrl).openConnection();
        // The same value bounds connecting and reading separately, so one attempt can take up to
        // twice itemId.
        connection.setConnectTimeout(request.itemId);
        connection.setReadTimeout(request.itemId);
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setHostnameVerifier(new CertificateHostVerifier(request.readerId, ipAddress));
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Content-Type", "application/json");
        HashMap headers = request.headers;
        if (headers != null) {
          for (Object key : headers.keySet()) {
            connection.setRequestProperty((String) key, (String) request.headers.get(key));
          }
        }
        OpenpathLogging.v("wifi api request " + request.requestId + ":");
        OpenpathLogging.v(requestUrl);

        String[] bodyLines = request.body.split("\n");
        for (String line : bodyLines) {
          OpenpathLogging.v(line);
        }
        BufferedOutputStream outputStream =
            new BufferedOutputStream(connection.getOutputStream());
        outputStream.write(request.body.getBytes());
        outputStream.flush();
        outputStream.close();
        int responseCode = connection.getResponseCode();
        InputStream responseStream = responseCode >= 400 ? connection.getErrorStream()
            : connection.getInputStream();

        BufferedReader verification = new BufferedReader(new InputStreamReader(responseStream));
        String readLine;
        StringBuilder recov = new StringBuilder();
        while ((readLine = verification.readLine()) != null) {
          recov.append(readLine);
        }
        verification.close();
        OpenpathLogging.v("wifi api response:");
        String[] responseBody = recov.toString().split("\n");
        for (String line : responseBody) {
          OpenpathLogging.v(line);
        }
        // Removed before handling so the pending WifiTimeoutTask finds nothing and the response is
        // not reported twice.
        mqttApiCalls.remove(request.requestId);
        handleApiResponse(request, "wifi", responseCode, recov.toString());
        return;
      } catch (IOException e) {
        // No result is reported here. The entry is still registered, so the timeout delivers the
        // -1 result.
        OpenpathLogging.e("wifi api failed", e);
      }
    }
  }

  private class WifiTimeoutTask implements Runnable {
    private int requestId;

    WifiTimeoutTask(int requestId) {
      this.requestId = requestId;
    }

    @Override
    public void run() {
      WifiRequest request = (WifiRequest) mqttApiCalls.get(this.requestId);
      if (request != null) {
        OpenpathLogging.v("wifi api " + request.requestId + " " + request.apiName + " timed out");
        mqttApiCalls.remove(this.requestId);
        handleApiResponse(request, "wifi", -1, null);
      }
    }
  }

  private class CloudTimeoutTask implements Runnable {
    int requestId;

    CloudTimeoutTask(int requestId) {
      this.requestId = requestId;
    }

    @Override
    public void run() {
      // A missing entry means the request was already completed or timed out. It is removed before
      // handling so it is reported once.
      CloudRequest request = (CloudRequest) cloudRequests.get(this.requestId);
      if (request != null) {
        OpenpathLogging.v("cloud api " + request.requestId + " " + request.apiName + " timed out for entry");
        cloudRequests.remove(this.requestId);
        handleApiResponse(request, "cloud", -1, null);
      }
    }
  }

  private class BleTimeoutTask implements Runnable {
    int requestId;

    BleTimeoutTask(int requestId) {
      this.requestId = requestId;
    }

    @Override
    public void run() {
      // A missing entry means the request already finished. It is removed before handling so it is
      // reported once.
      BleRequest request = (BleRequest) bleRequests2.get(this.requestId);
      if (request != null) {
        OpenpathLogging.v("ble api " + request.requestId + " " + request.apiName + " timed out");
        bleRequests2.remove(this.requestId);
        BleCallback ble = bleManager.getReader(request.readerId);
        if (ble != null) {
          // Also cancels the request on the reader while the reader is still known.
          ble.cancelRequest(this.requestId);
        }
        handleApiResponse(request, "ble", -1, null);
      }
    }
  }

  private abstract class ApiRequest extends PendingRequest {
    String apiName;
    HashMap headers;
    String body;

    ApiRequest(int requestId, int timeoutMs) {
      super(requestId, timeoutMs);
    }

    void setRequestData(String apiName, HashMap headers, String body) {
      this.apiName = apiName;
      this.headers = headers;
      this.body = body;
    }
  }

  abstract class PendingRequest {
    int itemId;
    int requestId;
    boolean active;
    int successCount;
    int attempts;
    double lastLatency;
    double endTime;
    Runnable callback;

    PendingRequest(int requestId, int timeoutMs) {
      this.requestId = requestId;
      // itemId holds the timeout in milliseconds, not an item id.
      this.itemId = timeoutMs;
      this.active = true;
      this.successCount = 0;
      this.attempts = 0;
      this.lastLatency = 0.0;
      this.endTime = 0.0;
    }
  }

  class StateHolder {
    private Object enumValue;

    public StateHolder(Object enumValue) {
      this.enumValue = enumValue;
    }

    @Override
    public String toString() {
      return enumValue.toString();
    }
  }

  class CloudRequest extends PendingRequest {
    StateHolder state;
    String path;
    String apiName;
    JSONObject payload;

    CloudRequest(int requestId, int timeoutMs) {
      super(requestId, timeoutMs);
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

    WifiRequest(int readerId, int requestId, int timeoutMs) {
      super(requestId, timeoutMs);
      this.readerId = readerId;
      this.state = new StateHolder(WifiState.UNKNOWN);
    }
  }

  enum WifiState {
    WIFI_SET_PROPERLY,
    WIFI_CONNECTION_IS_NOT_AVAILABLE,
    IP_ADDRESS_IS_NOT_AVAILABLE,
    UNKNOWN;

    public static WifiState state(boolean wifi, boolean ipAddress) {
      if (!wifi) {
        return WIFI_CONNECTION_IS_NOT_AVAILABLE;
      } else if (!ipAddress) {
        return IP_ADDRESS_IS_NOT_AVAILABLE;
      } else {
        return WIFI_SET_PROPERLY;
      }
    }

    /**
     * Prints lowercase names, e.g. WIFI_SET_PROPERLY prints as "wifi_set_properly".
     */
    @Override public String toString() { return name().toLowerCase(); }
  }

  class BleRequest extends ApiRequest {
    int readerId;
    StateHolder state;

    BleRequest(int readerId, int requestId, int timeoutMs) {
      super(requestId, timeoutMs);
      this.readerId = readerId;
      this.state = new StateHolder(ReaderState.UNKNOWN);
    }
  }

  enum ReaderState {
    BLE_SET_PROPERLY,
    READER_IS_NOT_CONNECTED,
    READER_SOURCE_PORT_IS_NOT_SET,
    READER_IS_NOT_TLS_CONNECTED,
    READER_IS_CALLING_API,
    UNKNOWN;

    public static ReaderState state(BleCallback ble) {
      // Checks run in link-setup order, and the first unmet one is reported. A null callback
      // counts as not connected.
      if (ble == null || !ble.isConnected()) {
        return READER_IS_NOT_CONNECTED;
      } else if (!ble.hasSourcePort()) {
        return READER_SOURCE_PORT_IS_NOT_SET;
      } else if (!ble.isTlsConnected()) {
        return READER_IS_NOT_TLS_CONNECTED;
      } else if (ble.isCallingApi()) {
        return READER_IS_CALLING_API;
      } else {
        return BLE_SET_PROPERLY;
      }
    }

    @Override public String toString() { return name().toLowerCase(); }
  }
}
