package com.norvevik.mobileaccesscore;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;
import android.util.SparseIntArray;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.operator.OperatorCreationException;

public class OpenpathForegroundService extends Service {
  private static final int LOCATION_FEATURE_REQUEST_CODE = 51363;
  private static final int BLUETOOTH_FEATURE_REQUEST_CODE = 21765;
  private static final int NOTIFICATION_FEATURE_REQUEST_CODE = 21766;
  private static final int MICROPHONE_FEATURE_REQUEST_CODE = 21764;

  boolean foreground;
  Handler mainHandler;
  int retryCount;
  int acuCount;
  SparseIntArray acuIndexByReader;

  private boolean alwaysScan;
  private final String clientId;
  private final String clientSecret;
  private boolean telmetiaEnabled;

  Handler handler;
  Handler backgroundHandler;
  private HandlerThread handlerThread;
  private HandlerThread handlerThread2;

  private com.norvevik.mobileaccesscore.KpiTracker credentialStore2;
  private MqttConnection mqttClient;
  private com.norvevik.mobileaccesscore.GeofenceManager cloudApiTracker;
  private BluetoothController bleController;
  private BleDeviceStore bleManager;

  private long lastSyncTime;

  private boolean started;
  private LinkedList pendingQueue;
  private HashMap ipAddresses;
  private HashMap batchRequests;
  private SparseArray acuConfigs;
  HashMap bleRequests2;

  private PermissionChecker permissionChecker;

  private ErrorReporter errorReporter;
  private ResourceChecker helper;

  byte[] keyBytes;
  private String lastReaderMapping;
  private int credentialId;
  private TitaniumSecurity credentialStore;

  private NotificationController actionFactory;

  private final BroadcastReceiver systemReceiver;
  private final BroadcastReceiver actionReceiver;

  static String prefsName;
  private static String foregroundChannelId;
  String userOpal;

  private static class LockdownPlanComparator implements Comparator {
    /**
     * Plan names must be non-null; a null name on the left throws.
     */
    public int compareByName(OpenpathLockdownPlan object1, OpenpathLockdownPlan object2) {
      return object1.name.compareTo(object2.name);
    }

    @Override
    public int compare(Object object1, Object object2) {
      return compareByName((OpenpathLockdownPlan) object1, (OpenpathLockdownPlan) object2);
    }
  }

  /**
   * With readerId -1, returns the first ACU whose config status is "A", or -1 if there is none.
   * Otherwise returns the ACU mapped to the reader. SparseIntArray.get yields 0, not -1, for a
   * reader with no mapping.
   */
  private int findActiveAcuId(ArrayList acuIds, int readerId) {
    int activeAcuId = -1;
    if (readerId == -1) {
      Iterator it = acuIds.iterator();
      while (it.hasNext()) {
        int i = (int) it.next();
        JSONObject acuConfig = (JSONObject) acuConfigs.get(i);
        if (acuConfig != null) {
          String acuStatus = acuConfig.optString("status");
          if (acuStatus.equals("A")) {
            activeAcuId = i;
            break;
          }
        }
      }
    } else {
      activeAcuId = acuIndexByReader.get(readerId);
    }
    return activeAcuId;
  }

  /**
   * Sends one revert over every path available for the plan, all under one batch id, so the first
   * decisive answer ends it for every path.
   */
  void batchRevertLockdownPlan(final int planId, final int batchId, final int retryDuration) {
    ArrayList entries = getEntriesForReader(planId);
    ArrayList acuIds = getEntryIdsForReader(planId);
    int bleReaderId = findFirstReadyReader(entries);
    int wifiAcuId = findActiveAcuId(acuIds, bleReaderId);
    OpenpathLogging.d("batchRevertLockdownPlan " + planId + " " + batchId + " " + bleReaderId + " " + wifiAcuId);

    // Registered before any submit, because the submit methods only add requests to a batch
    // already in batchRequests.
    BatchItem batchRequest = new BatchItem(batchId, null, null, -1);
    batchRequests.put(batchId, batchRequest);

    try {
      String apiName = "/lockdownPlans/" + planId + "/revert";
      TreeMap body = new TreeMap();
      HashMap headers = new HashMap();
      // Unix time in seconds.
      headers.put("X-OP-UNLOCK-TIMESTAMP", "" + (System.currentTimeMillis() / 1000L));

      // The BLE request goes out even when no ACU is found. The return below skips only the Wi-Fi
      // and cloud paths.
      if (bleReaderId != -1) {
        submitBleApiRequest(apiName, headers, buildRequestBody(batchId, body), bleReaderId, batchId, retryDuration);
      }
      if (wifiAcuId == -1) {
        OpenpathLogging.d("could not find acu id");
        return;
      }

      enqueueWifiApi(apiName, headers, buildRequestBody(batchId, body), wifiAcuId, batchId, retryDuration);
      // The plan id is put into the map only after both request bodies have been built. The cloud
      // call names the plan through this argument.
      body.put("lockdownPlanId", planId);
      submitCloudApiRequest("revertLockdownPlan", body, wifiAcuId, batchId, retryDuration);
    } catch (JSONException e) {
      OpenpathLogging.e("json exception", e);
    }
  }

  void updateForegroundNotification(String appName, int iconId, Resources resources, String packageName, String resourceName) {
    try {
      OpenpathLogging.v("updating foreground notification");
      // A missing helper or drawable leaves the current notification as it is. The error is
      // logged, not thrown.
      if (helper == null || !helper.isResourcePresent(resources, packageName, "drawable", resourceName)) {
        throw new Exception("could not verify resource");
      }
      showForegroundNotification(appName, iconId);
    } catch (Exception ex) {
      OpenpathLogging.e("could not update foreground notification", ex);
    }
  }

  Notification buildForegroundNotification(String title, int iconId) {
    Intent notificationIntent = new Intent();
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
    PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this)
      .setContentTitle(title)
      .setContentText("Tap to open")
      .setSmallIcon(iconId)
      .setContentIntent(intent)
      .setPriority(Notification.PRIORITY_MIN)
      .setOngoing(true);
    // On Android 8 and later, a notification without a valid channel is not shown.
    builder.setChannelId(foregroundChannelId);
    return builder.build();
  }

  String generateCsr(String alias, String subject) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException, OperatorCreationException {
    OpenpathLogging.v("generateCsr " + subject);
    return credentialStore.generateCsr(alias, subject);
  }

  /**
   * commit writes synchronously, so the profile is stored before startIfActive runs. Settings are
   * kept per user in a file named prefsName-userOpal.
   */
  void saveUserInfo(String env, String userOpal, int credentialId, int mobileId, String heliumEndpoint, long provisionedAt) {
    OpenpathLogging.v("save user info " + env + " " + userOpal + " " + credentialId + " " + mobileId + " " + provisionedAt);
    credentialStore2.incReadWriteUserData();
    getSharedPreferences(prefsName + "-" + userOpal, 0)
      .edit()
      .putString("env", env)
      .putString("userOpal", userOpal)
      .putInt("credentialId", credentialId)
      .putInt("mobileId", mobileId)
      .putString("heliumEndpoint", heliumEndpoint)
      .putLong("provisionedAt", provisionedAt)
      .commit();
    OpenpathLogging.v("saved user info");
    if (!readStopWithTaskSetting()) {
      startIfActive();
    }
    bleManager.refresh();
  }

  void saveUserCredentials(String alias, String credential, String certificateChain) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    OpenpathLogging.v("saveUserCredentials");
    // The certificate is imported before the chain and credential are saved under the same alias.
    credentialStore.importCertificate(alias, certificateChain);
    credentialStore.saveCertificateChain(alias, certificateChain, TitaniumSecurity.ChainTarget.USER);
    credentialStore.saveCredential(alias, credential);
  }

  void setAlwaysScan(boolean enabled) {
    // The field is set before checkScanning, which runs at once, while apply writes in the
    // background.
    alwaysScan = enabled;
    credentialStore2.incReadWriteUserData();
    getSharedPreferences(prefsName + "-" + userOpal, 0)
      .edit()
      .putBoolean("alwaysScan", enabled)
      .apply();
    checkScanning();
  }

  /**
   * Request codes not listed here are ignored.
   */
  void handleActivityRequest(int requestId, String[] permissions, int[] grantResults) {
    switch (requestId) {
      case LOCATION_FEATURE_REQUEST_CODE: {
        broadcastLocationStatus();
        // After a location permission result, the error is cleared for the current mode, updates
        // restart and scanning is re-evaluated.
        errorReporter.clearError(this, foreground ? LocationService.LocationUpdateMode.FOREGROUND : LocationService.LocationUpdateMode.BACKGROUND);
        cloudApiTracker.startLocationUpdates();
        refreshLocationStatus();
        checkScanning();
        break;
      }
      case BLUETOOTH_FEATURE_REQUEST_CODE: {
        broadcastBluetoothStatus();
        break;
      }
      case NOTIFICATION_FEATURE_REQUEST_CODE: {
        notifyNotificationStatus();
        break;
      }
      case MICROPHONE_FEATURE_REQUEST_CODE: {
        notifyMicrophoneStatus();
        break;
      }

    }
  }

  /**
   * A null intent is ignored. Notification intents take precedence over action intents.
   */
  void handleIntent(Intent intent) {
    if (intent == null) {
      return;
    } else if (intent.hasExtra("op-notification")) {
      handleNotificationIntent(intent);
    } else if (intent.hasExtra("action")) {
      String actionType = intent.getAction();
      String defaultValue = NotificationAction.DISABLE_SERVICE.getActionType();
      if (actionType.equals(NotificationAction.DISABLE_SERVICE.getIntentFilter())) {
        String action = intent.getStringExtra("action");
        if (action.equals(defaultValue)) {
          // The extra is removed so that the same intent, if handled again, does not repeat the
          // action.
          intent.removeExtra("action");
          // In the foreground the action is handled now. Otherwise it goes to actionFactory, and
          // it is dropped when actionFactory is null.
          if (foreground) {
            notifyNotificationAction(NotificationAction.DISABLE_SERVICE);
          } else if (actionFactory != null) {
            actionFactory.setCallback(NotificationAction.DISABLE_SERVICE);
          }
        }
      }
    }

  }

  /**
   * Prefers ipv4Address and falls back to ipv6Address. When both are empty, the address already
   * stored for this ACU stays in place.
   */
  private void saveAcuIpAddress(int cloudID, JSONObject configJS) {
    try {
      OpenpathLogging.v("on phone config [acuId] " + cloudID);
      String ipAddress;
      String ipv4Address = configJS.optString("ipv4Address");
      if (ipv4Address.isEmpty()) {
        ipAddress = configJS.optString("ipv6Address");
      } else {
        ipAddress = configJS.optString("ipv4Address");
      }

      if (!ipAddress.isEmpty()) {
        ipAddresses.put(cloudID, ipAddress);
      }
    } catch (Exception e) {
      OpenpathLogging.e("error getting ip address");
    }
  }

  private void dispatchFeatureState(LocationService.LocationUpdateMode mode) {
    // Does nothing until errorReporter is set.
    if (errorReporter == null) {
      return;
    }
    errorReporter.showError(this, mode);
    refreshLocationStatus();
  }

  /**
   * Registers a request once per requestId, then tries to send it. A call with an id already
   * registered only retries the send.
   */
  private void submitBleRequest(final BleRequest request) {
    if (!bleRequests2.keySet().contains(request.requestId)) {
      bleRequests2.put(request.requestId, request);
      // itemId is used as the timeout delay in milliseconds. With 0 or less, no timeout is
      // scheduled.
      if (request.itemId > 0) {
        request.callback = new BleTimeoutTask(request.requestId);
        mainHandler.postDelayed(request.callback, (long) request.itemId);
      }
      // Set only on first registration, so a resend keeps the first value.
      request.endTime = getTimeSeconds();
    }

    // If BLE is off, permissions are missing or the reader is not ready, the request stays
    // registered. When it has a timeout, it ends there with status -1.
    if (bleManager.isEnabled()) {
      if (permissionChecker.hasBlePermissions(getApplicationContext())) {
        OpenpathLogging.v("bleApi " + request.apiName + ", requestId: " + request.requestId);
        prepareReaderMapping();
        checkScanning();
        BleCallback bleCallback = bleManager.getCallback(request.readerId);

        if (bleCallback != null) {
          OpenpathLogging.v("reader state " + bleCallback.isConnected() + " " + bleCallback.isReady());
          // Records the reader state at send time, whether or not the reader can take the request.
          request.state = new StateHolder(ReaderState.state(bleCallback));

          if (bleCallback.isReady()) {
            request.active = false;
            bleCallback.sendRequest(request.apiName, request.headers, request.body, request.requestId, request.itemId);
          }
        }
      }
    }
  }

  void submitBleApiRequest(String api, HashMap headers, String body,
      final int newReaderId, final int requestId, final int requestTimeout) {

    sendDebugMessage("ble api request " + api + " " + newReaderId + " " + requestId);

    try {
      // A missing reader callback throws here and is caught. The request still goes out, just
      // without proximity data.
      if (bleManager.getCallback(newReaderId).supportsProximity() && foreground) {
        body = addProxData(body);
      }
    } catch (Exception e) {
      OpenpathLogging.d("failed to add proximity data, [error] " + e);
    }

    BleRequest request = new BleRequest(newReaderId, requestId, requestTimeout);
    String userId = getUserId(userOpal);

    // For user id "302", the last location is added as "longitude,latitude", for example
    // "-122.4,37.7".
    if (userId.equals("302")) {
      Location lastLoc = cloudApiTracker.getLastLocation();
      if (lastLoc != null) {
        if (headers == null) {
          headers = new HashMap();
        }
        headers.put("X-OP-UNLOCK-GEOHASH-RAW", lastLoc.getLongitude() + "," + lastLoc.getLatitude());
      }
    }

    request.setRequestData(api, headers, body);

    // Duplicates are checked before joining the batch, so a repeated request is neither counted in
    // the batch nor sent.
    if (!hasPendingBleRequest(request)) {
      if (batchRequests.containsKey(requestId)) {
        BatchItem batchRequest = (BatchItem) batchRequests.get(requestId);
        synchronized (batchRequest.lock) {
          batchRequest.pendingRequests.add(request);
        }
      }
      submitBleRequest(request);
    } else {
      OpenpathLogging.v("ignoring duplicate ble api request " + requestId);
    }
  }

  /**
   * A Wi-Fi request is a duplicate when a pending one has the same api name and reader, whatever
   * its request id.
   */
  boolean isDuplicateWifiRequest(WifiRequest requestData) {
    boolean isDuplicate = false;
    for (PendingRequest r : (Collection<PendingRequest>) mqttApiCalls.values()) {
      WifiRequest mRequest = (WifiRequest) r;
      if (mRequest.apiName.equals(requestData.apiName) && mRequest.readerId == requestData.readerId) {
        isDuplicate = true;
      }
    }
    return isDuplicate;
  }

  /**
   * A cloud request is a duplicate when a pending one has the same method and the same readerId,
   * entryId or lockdownPlanId. If none of these keys is present in both payloads, it is never a
   * duplicate.
   */
  boolean isDuplicateCloudRequest(CloudRequest requestData) throws JSONException {
    boolean isDuplicate = false;
    for (PendingRequest r : (Collection<PendingRequest>) cloudRequests.values()) {
      CloudRequest mRequest = (CloudRequest) r;
      if (mRequest.apiName.equals(requestData.apiName)) {
        if (mRequest.payload.has("readerId") && requestData.payload.has("readerId")) {
          if (mRequest.payload.getInt("readerId") == requestData.payload.getInt("readerId")) {
            isDuplicate = true;
          }
        }
        if (mRequest.payload.has("entryId") && requestData.payload.has("entryId")) {
          if (mRequest.payload.getInt("entryId") == requestData.payload.getInt("entryId")) {
            isDuplicate = true;
          }
        }
        if (mRequest.payload.has("lockdownPlanId") && requestData.payload.has("lockdownPlanId")) {
          if (mRequest.payload.getInt("lockdownPlanId") == requestData.payload.getInt("lockdownPlanId")) {
            isDuplicate = true;
          }
        }
      }
    }
    return isDuplicate;

  }

  void submitCloudApiRequest(String methodName, TreeMap args, int acuId, int requestID, int requestTimeOut) throws JSONException {
    sendDebugMessage("cloud api request " + methodName + " " + acuId + " " + requestID);
    CloudRequest newCloudRequest = new CloudRequest(requestID, requestTimeOut);
    // Topic example: account "a", org 5 and ACU 9 give "opal/a/helium/alpha/5/acu/9/notify".
    int heliumOrgId = acuOrgIds.get(acuId);
    String topic = "opal/" + accountId + "/helium/alpha/" + heliumOrgId + "/acu/" + acuId + "/notify";
    newCloudRequest.setRequestData(topic, methodName, buildRequestJson(requestID, args));

    if (!isDuplicateCloudRequest(newCloudRequest)) {
      if (batchRequests.containsKey(requestID)) {
        BatchItem batchRequest = (BatchItem) batchRequests.get(requestID);
        synchronized (batchRequest.lock) {
          batchRequest.pendingRequests.add(newCloudRequest);
        }
      }
      sendCloudApi(newCloudRequest);
    } else {
      OpenpathLogging.v("ignoring duplicate cloud api request " + requestID);
    }

  }

  private void cancelApiRequest(PendingRequest requestData) {
    if (requestData instanceof BleRequest) {
      BleRequest request = (BleRequest) requestData;
      OpenpathLogging.v("canceling ble api " + request.apiName + " " + request.requestId);
      bleRequests2.remove(request.requestId);
      if (request.callback != null) {
        mainHandler.removeCallbacks(request.callback);
      }
    } else if (requestData instanceof WifiRequest) {
      WifiRequest request = (WifiRequest) requestData;
      OpenpathLogging.v("canceling wifi api " + request.apiName + " " + request.requestId);
      mqttApiCalls.remove(request.requestId);
      if (request.callback != null) {
        mainHandler.removeCallbacks(request.callback);
      }
    } else if (requestData instanceof CloudRequest) {
      CloudRequest request = (CloudRequest) requestData;
      OpenpathLogging.v("canceling cloud api " + request.apiName + " " + request.requestId);
      cloudRequests.remove(request.requestId);
      if (request.callback != null) {
        mainHandler.removeCallbacks(request.callback);
      }
    }
  }

  // First result code other than -1 and 473; else 473 if any request returned it, else -1
  private int batchResponseCode(BatchItem batch) {
    int batchResponse = -1;
    boolean and473 = false;
    for (PendingRequest response : (ArrayList<PendingRequest>) batch.pendingRequests) {
      if (response.successCount == batchResponse || response.successCount == 473) {
        boolean success = response.successCount == 473;
        if (success) {
          and473 = true;
        }
        continue;
      } else {
        return response.successCount;
      }
    }

    if (and473) {
      batchResponse = 473;
    }
    return batchResponse;
  }

  /**
   * Synchronized so that responses and the timeout tasks posted on mainHandler update batches one
   * at a time.
   */
  private synchronized void handleApiResponse(PendingRequest request, String mode, int statusCode,
      String response) {

    String apiMethod = request instanceof ApiRequest ? ((ApiRequest) request).apiName : ((CloudRequest) request).apiName;
    int extractedCode = getIntCode(response);
    sendDebugMessage("**" + mode + " api " + apiMethod + " finished with response " + statusCode + " " + extractedCode + " **");
    OpenpathLogging.v(mode + " api for request " + request.requestId + " response finished with " + statusCode + " " + extractedCode);

    BatchItem batchRequest = (BatchItem) batchRequests.get(request.requestId);
    if (batchRequest != null) {
      synchronized (batchRequest.lock) {
        // These codes end the batch at once, like a 200 does
        boolean success = statusCode == 200 || (
            extractedCode == 476 ||
                extractedCode == 492 ||
                extractedCode == 474 ||
                extractedCode == 486 ||
                extractedCode == 487);

        // The HTTP status is stored in attempts and the extracted code in successCount. The loop
        // below treats a request whose attempts is still 0 as outstanding. Timeouts store -1 here,
        // so a timed-out request counts as answered.
        request.attempts = statusCode;
        request.successCount = extractedCode;
        request.lastLatency = getTimeSeconds();

        // The batch ends when no request is left with attempts 0, or at once on a success code.
        boolean isBatchFinished = true;
        Iterator it = batchRequest.pendingRequests.iterator();
        while (it.hasNext()) {
          PendingRequest o = (PendingRequest) it.next();
          if (o.attempts == 0) {
            isBatchFinished = false;
          }
        }

        if (success || isBatchFinished) {
          OpenpathLogging.d("batch api finished for request " + request.requestId + ", sending event to js");

          // -1 and 473 do not decide a batch on their own, so the code is taken from the whole
          // batch. Responses 473 and 401 give 401; responses -1 and 473 give 473.
          if (extractedCode == -1 || extractedCode == 473) {
            extractedCode = batchResponseCode(batchRequest);
          }

          // Stays true only while every request in the batch still has successCount -1.
          boolean batchIsNotRun = true;

          it = batchRequest.pendingRequests.iterator();
          while (it.hasNext()) {
            PendingRequest o = (PendingRequest) it.next();
            if (o.successCount != -1) {
              batchIsNotRun = false;
            }
          }

          boolean batchIsRun = false;

          // batchIsRun ends true only when some request returned 473 and none returned anything
          // but -1 or 473. Such a batch is not handled as an unlock below.
          if (!batchIsNotRun) {
            batchIsRun = true;

            Iterator pendingIterator = batchRequest.pendingRequests.iterator();
            while (pendingIterator.hasNext()) {
              PendingRequest pending = (PendingRequest) pendingIterator.next();
              if (pending.successCount != -1 && pending.successCount != 473) {
                batchIsRun = false;
              }
            }
          }

          boolean isUnlockRequest = apiMethod.endsWith("/unlock") || apiMethod.equals("unlock");
          if (batchIsRun || !isUnlockRequest) {
            isUnlockRequest = false;
          }

          if (isUnlockRequest) {
            handleReaderUpdate(batchRequest);
          }

          // The batch is removed before its requests are cancelled. A late response or timeout for
          // this id then finds no batch and does nothing.
          batchRequests.remove(request.requestId);
          it = batchRequest.pendingRequests.iterator();

          while (it.hasNext()) {
            PendingRequest o = (PendingRequest) it.next();
            // Cancelling removes each request from its pending map and drops its timeout callback,
            // including the request that just answered.
            cancelApiRequest(o);
          }

          if (EventTriggerType.isLoggable(batchRequest.token) && sdkEventHandler != null && alarmHelper != null) {
            String eventName = statusCode == 200 ? "sdk_unlock_response" : "sdk_unlock_response_error";
            sendSdkEvent(eventName, alarmHelper.createBundle(batchRequest, mode, foreground, statusCode, extractedCode));
          }

          if (eventHandler != null) {
            OpenpathLogging.v("sending response to js " + batchIsNotRun + " " + batchIsRun);
            boolean tokenExpired = isTokenExpired();
            OpenpathRequestResponse fullData = new OpenpathRequestResponse(request.requestId, statusCode,
                    extractedCode, batchRequest.deviceId,
                    batchRequest.address, OpCodeMessages.getOpCodeResultText(extractedCode, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeResultText(extractedCode, getApplicationContext(), true),
                    OpCodeMessages.getOpCodeDescriptionText(extractedCode, batchRequest.token, tokenExpired, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeDescriptionText(extractedCode, batchRequest.token, tokenExpired, getApplicationContext(), true),
                    OpCodeMessages.getOpCodeTipText(extractedCode, batchRequest.token, tokenExpired, getApplicationContext(), false),
                    OpCodeMessages.getOpCodeTipText(extractedCode, batchRequest.token, tokenExpired, getApplicationContext(), true),
                    OpCodeMessages.getHelpUrl(extractedCode, null, tokenExpired));

            if (isUnlockRequest) {
              credentialStore2.incJavascriptEvent();
              if (batchRequest.token != null && batchRequest.token.equals("override")) {
                eventHandler.onOverrideResponse(fullData);
              } else {
                eventHandler.onUnlockResponse(fullData);
              }
            } else if (!apiMethod.equals("revert_state") && !apiMethod.endsWith("/revertState")) {
              // && binds tighter than ||. This matches the cloud method name, or a BLE or Wi-Fi
              // path such as "/lockdownPlans/7/trigger".
              if (apiMethod.equals("triggerLockdownPlan") || apiMethod.startsWith("/lockdownPlans") && apiMethod.endsWith("trigger")) {
                credentialStore2.incJavascriptEvent();
                eventHandler.onTriggerLockdownPlanResponse(fullData);
              } else if (apiMethod.equals("revertLockdownPlan") || apiMethod.startsWith("/lockdownPlans") && apiMethod.endsWith("revert")) {
                credentialStore2.incJavascriptEvent();
                eventHandler.onRevertLockdownPlanResponse(fullData);
              }
            } else {
              credentialStore2.incJavascriptEvent();
              eventHandler.onRevertResponse(fullData);
            }
          }

          // The failure notification is shown only for unlock batches that carry a token, and only
          // while the service is not in the foreground.
          if (statusCode != 200 && batchRequest.token != null && isUnlockRequest && !this.foreground
              && isBatchRetryable(batchRequest)) {
            this.showUnlockFailedNotification(batchRequest.token, statusCode, extractedCode);
          }

          if (statusCode == 200 && batchRequest.token != null) {
            // The success notification is limited to the "dev" account or user id "302", and to
            // the "touch" and "auto" tokens.
            if (this.accountId.equals("dev") || this.getUserId(this.userOpal).equals("302")) {
              if (batchRequest.token.equals("touch") || batchRequest.token.equals("auto")) {
                this.showUnlockNotification(batchRequest.token);
              }
            }
          }
        }
      }
    }

  }

  private class CloudTimeoutTask implements Runnable {

    int requestId;

    CloudTimeoutTask(int requestId) {
      this.requestId = requestId;
    }

    public void run() {
      // Only a request still pending times out. One already answered or cancelled is gone from the
      // map, and the task does nothing.
      CloudRequest request = (CloudRequest) cloudRequests.get(requestId);
      if (request != null) {
        OpenpathLogging.v("cloud api " + request.requestId + " " + request.apiName + " timed out for entry");
        cloudRequests.remove(requestId);
        // A timeout is reported as status -1 with no body.
        handleApiResponse(request, "cloud", -1, null);
      }
    }
  }

  class CloudRequest extends PendingRequest {

    String apiName;
    JSONObject payload;
    StateHolder state;
    String path;

    CloudRequest(int requestId, int attempts) {
      super(requestId, attempts);
      state = new StateHolder(MqttState.UNKNOWN);
    }

    void setRequestData(String path, String apiName, JSONObject payload) {
      this.path = path;
      this.apiName = apiName;
      this.payload = payload;
    }
  }

  enum ReaderState {
    BLE_SET_PROPERLY,
    READER_IS_NOT_CONNECTED,
    READER_SOURCE_PORT_IS_NOT_SET,
    READER_IS_NOT_TLS_CONNECTED,
    READER_IS_CALLING_API,
    UNKNOWN;

    /**
     * Checks run in order: connection, source port, TLS, then a call in progress. A null callback
     * counts as not connected.
     */
    public static ReaderState state(BleCallback bleCallback) {
      boolean isConnected = bleCallback != null && bleCallback.isConnected();
      if (isConnected) {
        if (!bleCallback.hasSourcePort()) {
          return READER_SOURCE_PORT_IS_NOT_SET;
        } else if (!bleCallback.isTlsConnected()) {
          return READER_IS_NOT_TLS_CONNECTED;
        } else if (bleCallback.isCallingApi()) {
          return READER_IS_CALLING_API;
        } else {
          return BLE_SET_PROPERLY;
        }
      } else {
        return READER_IS_NOT_CONNECTED;
      }
    }

    /**
     * Names print in lower case, for example "reader_is_not_connected".
     */
    public String toString() {
      return name().toLowerCase();
    }
  }

  class BleRequest extends ApiRequest {

    int readerId;
    StateHolder state;

    BleRequest(int readerId, int requestId, int attempts) {
      super(requestId, attempts);
      this.readerId = readerId;
      state = new StateHolder(ReaderState.UNKNOWN);
    }
  }

  /**
   * Groups the requests sent over different paths for one action. lock guards pendingRequests.
   */
  class BatchItem {

    int id;
    String token;
    String address;
    int deviceId;
    ArrayList pendingRequests;
    final Object lock;

    /**
     * Callers without a device pass null token and address and deviceId -1.
     */
    BatchItem(int id, String token, String address, int deviceId) {
      lock = new Object();
      pendingRequests = new ArrayList();
      this.id = id;
      this.token = token;
      this.address = address;
      this.deviceId = deviceId;
    }
  }

  private class BleTimeoutTask implements Runnable {

    int requestId;

    BleTimeoutTask(int requestId) {
      this.requestId = requestId;
    }

    @Override
    public void run() {
      BleRequest request = (BleRequest) bleRequests2.get(requestId);
      if (request != null) {
        OpenpathLogging.v("ble api " + request.requestId + " " + request.apiName + " timed out");
        bleRequests2.remove(requestId);
        BleCallback callback = bleManager.getCallback(request.readerId);
        // The reader is asked to cancel the request as well.
        if (callback != null) {
          callback.cancelRequest(requestId);
        }
        handleApiResponse(request, "ble", -1, null);
      }
    }
  }

  private class WifiTimeoutTask implements Runnable {

    private int requestId;

    WifiTimeoutTask(int requestId) {
      this.requestId = requestId;
    }

    public void run() {
      WifiRequest request = (WifiRequest) mqttApiCalls.get(requestId);
      if (request != null) {
        OpenpathLogging.v("wifi api " + request.requestId + " " + request.apiName + " timed out");
        mqttApiCalls.remove(requestId);
        handleApiResponse(request, "wifi", -1, null);
      }
    }
  }

  private abstract class ApiRequest extends PendingRequest {

    String apiName;
    HashMap headers;
    String body;

    ApiRequest(int requestId, int attempts) {
      super(requestId, attempts);
    }

    void setRequestData(String apiName, HashMap headers, String body) {
      this.apiName = apiName;
      this.headers = headers;
      this.body = body;
    }
  }
  private class CancelNotificationTask implements Runnable {

    int id;

    CancelNotificationTask(int id) {
      this.id = id;

    }

    public void run() {
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        notificationManager.cancel(id);
      }
    }
  }
}
