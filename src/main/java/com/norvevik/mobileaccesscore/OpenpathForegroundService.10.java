package com.norvevik.mobileaccesscore;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenpathForegroundService extends Service {
  private boolean started;
  private boolean alwaysScan;
  private final Object lock;
  private final String clientId;
  private final String clientSecret;
  private int credentialId;
  private int sdkEventId;
  private Runnable pendingTask;
  private HandlerThread handlerThread2;
  Handler handler;
  Handler backgroundHandler;
  Handler mainHandler;
  private MqttConnection.ConnectionListener batch;
  private long lastSyncTime;
  private BleDeviceStore bleManager;
  private ErrorReporter connectionMonitor;
  private NfcService permissionChecker;
  private MqttConnection mqttClient;
  BleApiClient bleApi;
  private ITitaniumNetworkService networkService;
  ITitaniumTelmetiaService telmetiaService;
  private GeofenceManager cloudApiTracker;
  private NotificationController actionFactory;
  private KpiTracker credentialStore2;
  String userAgent;
  String userOpal;
  private TitaniumSecurity credentialStore;
  private OpenpathLogging logging;
  HashMap bleRequests2;
  private HashMap cloudRequests;
  private HashMap batchRequests;
  private SparseArray dataMap;
  private SparseArray pendingNotificationTasks;
  int acuCount;
  SparseIntArray entryAcuIds;
  SparseIntArray acuIndexByReader;
  SparseArray entryGroups;
  SparseBooleanArray booleanFlags;
  private OpenpathMobileAccessCore.OpenpathSdkEventHandler sdkEventHandler;
  private OpenpathMobileAccessCore.OpenpathEventHandler eventHandler;

  private void verifyIds(SparseArray idPrefix) {
    for(int i = 0; i < idPrefix.size(); ++i) {
      int key = idPrefix.keyAt(i);
      ArrayList itemList = (ArrayList)idPrefix.get(key);

      for(int j = 0; j < itemList.size(); ++j) {
        int itemId = ((Integer)itemList.get(j)).intValue();
      }
    }
  }

  private static class ItemNameComparator implements Comparator {
    public int compareByName(OpenpathItem a, OpenpathItem b) {
      //compareTo returns a negative integer, zero, or a positive integer as this object is lexicographically "less than", equal to, or "greater than" the other string.
      return a.name.compareTo(b.name);
    }

    @Override
    public int compare(Object a, Object b) {
      return compareByName((OpenpathItem) a, (OpenpathItem) b);
    }
  }

  private static class LockdownPlanComparator implements Comparator {
    public int compareByName(OpenpathLockdownPlan a, OpenpathLockdownPlan b) {
      //compareTo returns a negative integer, zero, or a positive integer as this object is lexicographically "less than", equal to, or "greater than" the other string.
      return a.name.compareTo(b.name);
    }

    @Override
    public int compare(Object a, Object b) {
      return compareByName((OpenpathLockdownPlan) a, (OpenpathLockdownPlan) b);
    }
  }

  private class BleTimeoutTask implements Runnable {
    int requestId;

    BleTimeoutTask(int requestId) {
      this.requestId = requestId;
    }

    public void run() {
      BleRequest request = (BleRequest) bleRequests2.get(requestId);
      if (request != null) {
        OpenpathLogging.v("ble api " + request.requestId + " " + request.apiName + " timed out");
        // The entry is removed before the failure response is delivered, so a late reply finds no
        // pending request.
        bleRequests2.remove(requestId);
        BleCallback bleCallback = bleManager.getCallback(request.readerId);
        if (bleCallback != null) {
          bleCallback.cancelRequest(requestId);
        }
        // A timeout is reported as status -1 with a null body.
        handleApiResponse(request, "ble", -1, null);
      }
    }
  }

  private class CloudTimeoutTask implements Runnable {
    int requestId;

    CloudTimeoutTask(int requestId) {
      this.requestId = requestId;
    }

    public void run() {
      CloudRequest request = (CloudRequest)cloudRequests.get(this.requestId);
      if (request != null) {
        OpenpathLogging.v("cloud api " + request.requestId + " " + request.apiName + " timed out for entry");
        // The entry is removed before the failure response is delivered, so a late reply finds no
        // pending request.
        cloudRequests.remove(this.requestId);
        handleApiResponse(request, "cloud", -1, null);
      }
    }
  }

  class WifiRequest extends ApiRequest {
    int readerId;
    StateHolder state;

    WifiRequest(int readerId, int requestId, int timeout) {
      super(requestId, timeout);
      this.readerId = readerId;
      // The state starts as UNKNOWN until the request is processed.
      this.state = new StateHolder(WifiState.UNKNOWN);
    }
  }

  class BatchItem {
    final Object lock = new Object();
    ArrayList pendingRequests = new ArrayList<>();
    int id;
    String token;
    String address;
    int deviceId;

    BatchItem(int requestId, String itemToken, String itemAddress, int itemDeviceId) {
      this.id = requestId;
      this.token = itemToken;
      this.address = itemAddress;
      this.deviceId = itemDeviceId;
    }
  }

  class CloudRequest extends PendingRequest {
    String apiName;
    JSONObject payload;
    String path;
    StateHolder state = new StateHolder(MqttState.UNKNOWN);

    CloudRequest(int requestId, int timeout) {
      super(requestId, timeout);
    }

    void setRequestData(String path, String apiName, JSONObject payload) {
      this.path = path;
      this.apiName = apiName;
      this.payload = payload;
    }
  }

  private abstract class ApiRequest extends PendingRequest {
    String apiName;
    HashMap headers;
    String body;

    ApiRequest(int requestId, int timeout) {
      super(requestId, timeout);
    }

    void setRequestData(String s, HashMap hashMap, String body) {
      this.apiName = s;
      this.headers = hashMap;
      this.body = body;
    }
  }

  private class ApiResponse {
    private int statusCode;
    private String body;

    ApiResponse(int i, String s) {
      this.statusCode = i;
      this.body = s;
    }

    /**
     * Throws JSONException when the body is not a JSON object.
     */
    JSONObject toJson() throws JSONException {
      return new JSONObject(this.body);
    }

    String getBody() {
      return this.body;
    }

    int getStatusCode() {
      return this.statusCode;
    }
  }

  // Accepts only the expected host, and only if its certificate's CN matches the stored host name.
  private class CertificateHostVerifier implements HostnameVerifier {
    private int readerId;
    private String hostname;

    CertificateHostVerifier(int readerId, String hostname) {
      this.readerId = readerId;
      this.hostname = hostname;
    }

    public boolean verify(String hostname, SSLSession session) {
      // The requested host must match the one given at construction before the certificate is
      // checked.
      if (!hostname.equals(this.hostname)) {
        OpenpathLogging.v("could not verify [hostname] = " + hostname);
        return false;
      }
      try {
        String cn = "";
        // Only the first certificate in the peer chain is read, and the first CN found is compared
        // with the host name stored for readerId.
        Principal principal = session.getPeerCertificateChain()[0].getSubjectDN();
        for (String nameElement : principal.getName().split(",")) {
          if (nameElement.toLowerCase().startsWith("cn=")) {
            cn = nameElement.split("=")[1];
            break;
          }
        }

        return cn.equals(acuHostNames.get(readerId));
      } catch (SSLPeerUnverifiedException peerUnverifiedException) {
        OpenpathLogging.e("error verifying host name ", peerUnverifiedException);
        return false;
      }
    }
  }

  void refreshItemState(String itemType, int itemId) {
    try {
      OpenpathLogging.v("refreshing item state " + itemType + " " + itemId);
      if (this.networkService != null) {
        SparseIntArray itemIdToAcuId;
        if (itemType.equals("entry")) {
          itemIdToAcuId = this.entryAcuIds;
        } else {
          itemIdToAcuId = this.acuIndexByReader;
        }
        // SparseIntArray.get returns 0 for an id it does not hold.
        int acuIndex = itemIdToAcuId.get(itemId);
        // If the user id is not numeric, parseInt throws and the refresh is only logged.
        fetchAcuPermissions(itemType, itemId, Integer.parseInt(getUserId(userOpal)), getLastSegment(this.userOpal), acuIndex);
      }
    } catch (Exception exception) {
      OpenpathLogging.e("could not refresh item", exception);
    }
  }

  private void processShadowState(JSONObject msgJson, String itemType, int itemId, int prefId) {
    if (msgJson != null) {
      try {
        OpenpathLogging.v("received shadow state");
        // The size is recorded before parsing, so it is counted even if processing fails later.
        this.credentialStore2.recordShadowStateReceived(msgJson.toString().length());
        // Item states are built from the raw message before it is merged into the stored state.
        updateScheduleForItem(msgJson, itemType, itemId);
        // The message is merged over the state stored under prefId, and the result replaces it.
        JSONObject updatedState = JsonMerger.mergeJson(msgJson, (JSONObject)dataMap.get(prefId));
        updateIpAddress(prefId, updatedState);
        dataMap.put(prefId, updatedState);
      } catch (Exception e) {
        OpenpathLogging.e("error processing shadow state");
      }
    }
  }

  private void handleNotificationIntent(Intent data) {
    if (data.hasExtra("op-notification")) {
      Bundle notificationData = data.getBundleExtra("op-notification");
      String notificationType = notificationData.getString("notificationType");
      if (notificationType.equals("item")) {
        String itemType = notificationData.getString("itemType");
        int itemId = notificationData.getInt("itemId");
        int key;
        if (itemType.equals("entry")) {
          key = itemId;
        } else {
          // Entries use the positive id and other item types the negated id, so both share one
          // SparseArray without clashing: entry 5 maps to 5, reader 5 maps to -5.
          key = -itemId;
        }
        OpenpathLogging.v("received notification click for " + itemType + " " + itemId + " " + (eventHandler != null));
        // Any notification task still waiting on mainHandler for this item is cancelled, so it
        // cannot fire after the click has been handled.
        if (pendingNotificationTasks.get(key) != null) {
          mainHandler.removeCallbacks((Runnable) this.pendingNotificationTasks.get(key));
          this.pendingNotificationTasks.remove(key);
        }
        NotificationController actionFactory = this.actionFactory;
        if (actionFactory != null) {
          actionFactory.setStatus(itemId, itemType);
        }
      } else if (notificationType.equals("fixBle")) {
        this.bleManager.fixBle();
      }
    }
  }

  private void updateScheduleForItem(JSONObject data, String itemType, int itemId) {
    try {
      SparseIntArray map;
      if (itemType.equals("entry")) {
        map = this.entryAcuIds;
      } else {
        map = this.acuIndexByReader;
      }

      // An unmapped itemId yields acuId 0.
      int acuId = map.get(itemId);
      if (isEntryLockOffline(itemId)) {
        OpenpathLogging.d("offline wireless lock state is unknown");
        OpenpathItemState defaultState = new OpenpathItemState(itemId, itemType, null, null, null, null, null, null);
        notifyItemStatesUpdated(defaultState);
      } else {
        HashMap defaultStates = getDefaultEntryStates(acuId);
        HashMap itemStates = new HashMap();
        JSONObject permissions = getEntryStatePermissions();
        OpenpathItemState defaultState;
        if (data.has("state") && data.getJSONObject("state").getJSONObject("reported").has("entries")) {
          itemStates = parseItemStates(data, permissions);
        }
        Iterator defaultStitr = defaultStates.entrySet().iterator();
        // The defaults are applied only when the shadow did not report the requested item. put
        // then overwrites any parsed state for the same id.
        if (!itemStates.containsKey(itemId)) {
          while (defaultStitr.hasNext()) {
            Map.Entry pair = (Map.Entry) defaultStitr.next();
            int pairId = (int) pair.getKey();
            String pairType = (String) pair.getValue();
            OpenpathItemState state = buildItemState(pairId, pairType, permissions);
            if (state != null) {
              itemStates.put(pairId, state);
            }
          }
        }
        // For an entry, this may pass null when the entry has no state; notifyItemStatesUpdated
        // then only logs.
        if (itemType.equals("entry") && itemStates.size() > 0) {
          defaultState = (OpenpathItemState)itemStates.get(itemId);
          notifyItemStatesUpdated(defaultState);
        } else if (itemType.equals("reader") && itemStates.size() > 0) {
          defaultState = buildReaderState(itemStates, itemId);
          notifyItemStatesUpdated(defaultState);
        }
      }
    } catch (Exception e) {
      OpenpathLogging.e("error updating schedule for item", e);
    }

  }

  private void attachActivity(Activity activity) {
    // NFC foreground dispatch is attached only when permissionChecker exists.
    if (this.permissionChecker != null) {
      this.permissionChecker.enableForegroundDispatch(activity);
    }
  }

  private void broadcastBluetoothStatus() {
    try {
      boolean isBluetoothOn = this.permissionChecker.isBluetoothOn();
      // "Restarting" is reported only while Bluetooth is off.
      boolean isBluetoothRestarting = (this.bleManager.isRestarting() && !isBluetoothOn);
      boolean hasBluetoothPermissions = this.permissionChecker.hasBluetoothPermissions(getApplicationContext());
      String bluetoothPermissionSetting = this.permissionChecker.getBluetoothPermissionSetting(getApplicationContext());
      OpenpathLogging.v(String.format("isBluetoothOn: %s, isBluetoothRestarting: %s, hasBluetoothPermissions: %s, bluetoothPermissionSetting: %s", isBluetoothOn, isBluetoothRestarting, hasBluetoothPermissions, bluetoothPermissionSetting));
      if (!isBluetoothOn) {
        this.bleManager.setBluetoothEnabled(false);
      }
      // incJavascriptEvent is counted only when an event handler is set to receive the status.
      if (this.eventHandler != null) {
        this.credentialStore2.incJavascriptEvent();
        OpenpathBluetoothStatus bluetoothStatus = new OpenpathBluetoothStatus(isBluetoothOn, isBluetoothRestarting, hasBluetoothPermissions, bluetoothPermissionSetting);
        this.eventHandler.onBluetoothStatusChanged(bluetoothStatus);
      }
    } catch (Exception e) {
      OpenpathLogging.e("got error broadcasting Bluetooth status", e);
    }
  }

  private void notifyNotificationAction(NotificationAction action) {
    OpenpathLogging.d(action.getActionType() + " notification action is triggered");
    if (this.eventHandler != null) {
      this.eventHandler.onNotificationActionClicked(action.getActionType());
    }
  }

  private void saveUserAwsCredentials(String userOpal, String publicKey, String privateKey, String iotEndpoint) {
    OpenpathLogging.v("saveUserAwsCredentials " + userOpal);
    // Credentials are stored only for a non-empty userOpal; storage errors are logged and not
    // rethrown.
    if (userOpal != null && !userOpal.equals("")) {
      try {
        this.credentialStore.saveUserAwsCredentials(userOpal, publicKey, privateKey, iotEndpoint);
      } catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchProviderException | KeyStoreException | BadPaddingException | IllegalBlockSizeException | UnrecoverableKeyException e) {
        OpenpathLogging.e("error saving user aws credentials", e);
      }
    }
  }

  private void postWifiApi(WifiRequest request) {
    OpenpathLogging.v("wifiApi " + request.apiName + ", requestId: " + request.requestId);
    this.backgroundHandler.post(new WifiApiTask(request));
  }

  private HashMap parseItemStates(JSONObject data, JSONObject schedules) {
    HashMap states = new HashMap();
    try {
      JSONObject messageEntries = data.getJSONObject("state").getJSONObject("reported").getJSONObject("entries");
      Iterator<String> itr = messageEntries.keys();
      while (itr.hasNext()) {
        String strEntryId = itr.next();
        // Entry keys must be numeric. Any parse or lookup failure discards every state gathered so
        // far.
        int entryId = Integer.parseInt(strEntryId);
        JSONObject entry = messageEntries.getJSONObject(strEntryId);
        // Only entries that carry a schedule, and whose state name appears in schedules, produce a
        // state.
        if (entry.has("schedule")) {
          String state = getEntryState(entryId, data);
          if (schedules.has(state)) {
            boolean isScheduledUnlocked = false;
            boolean isScheduledNoAccess = false;
            boolean isScheduledRemoteUnlockAllowed = false;
            boolean isScheduledTouchAllowed = false;
            boolean isScheduledOverrideAllowed = false;
            JSONObject isEntryUnlockable = schedules.getJSONObject(state);
            if (isEntryUnlockable != null) {
              isScheduledUnlocked = isEntryUnlockable.getBoolean("isUnlocked");
            }
            if (isEntryUnlockable != null) {
              isScheduledNoAccess = isEntryUnlockable.getBoolean("isNoAccess");
            }
            if (isEntryUnlockable != null) {
              isScheduledRemoteUnlockAllowed = isEntryUnlockable.getBoolean("allowsRemoteUnlock");
            }
            if (isEntryUnlockable != null) {
              isScheduledTouchAllowed = isEntryUnlockable.getBoolean("allowsTouch");
            }
            if (isEntryUnlockable != null) {
              isScheduledOverrideAllowed = isEntryUnlockable.getBoolean("allowsOverride");
            }
            Boolean isUnlockable = isEntryUnlockable(entryId, data);
            // a missing value throws here, so the result falls back to an empty map
            isUnlockable.booleanValue();
            OpenpathItemState itemState = new OpenpathItemState(entryId, "entry", isScheduledUnlocked, isScheduledNoAccess, isScheduledRemoteUnlockAllowed, isScheduledTouchAllowed, isScheduledOverrideAllowed, isUnlockable);
            states.put(entryId, itemState);
          }
        }
      }
    } catch (Exception e) {
      OpenpathLogging.e("error getting item states from shadow state", e);
      states = new HashMap();
    }
    return states;
  }

  private void sendCloudApi(CloudRequest request) {
    OpenpathLogging.v("cloudApi " + request.apiName + ", requestId: " + request.requestId);
    // The request is registered and its timeout armed only on the first send; sending the same
    // requestId again keeps the original timer and startTime.
    if (!this.cloudRequests.containsKey(request.requestId)) {
      this.cloudRequests.put(request.requestId, request);
      CloudTimeoutTask timeoutTask = new CloudTimeoutTask(request.requestId);
      request.callback = timeoutTask;
      this.mainHandler.postDelayed(timeoutTask, request.timeout);
      request.startTime = getTimeSeconds();
    }
    // The state records the connection as seen before publishing, with delivery not yet confirmed.
    final boolean active = mqttClient.isConnected();
    request.state = new StateHolder(MqttState.state(active, false));
    if (this.mqttClient.isConnected()) {
      try {
        String userAwsCert = this.credentialStore.getCertificate(this.userOpal);
        ArrayList caCerts = this.credentialStore.getCaChain(this.userOpal);
        OpenpathLogging.v("cloud api " + (request.payload.toString()));
        JSONArray caChain = new JSONArray();
        for (String cert : (ArrayList<String>)caCerts) {
          JSONObject item = new JSONObject();
          item.put("pem", cert);
          caChain.put(item);
        }
        JSONObject json = new JSONObject();
        json.put("certificate", userAwsCert);
        json.put("caChain", caChain);
        json.put("data", request.payload);
        // The signature covers the payload text with every backslash removed, not the exact string
        // placed under "data"; a payload rendered as "a\/b" is signed as "a/b".
        String requestJson = request.payload.toString().replace("\\", "");
        json.put("auth", this.credentialStore.sign(this.userOpal, requestJson));
        JSONObject cmd = new JSONObject();
        cmd.put("command", (Object)request.apiName);
        cmd.put("data", (Object)json);
        // Only a confirmed publish clears request.active; a failed one updates the state but
        // leaves the request active.
        mqttClient.publish(request.path, cmd.toString(), connected -> {
          request.state = new StateHolder(MqttState.state(true, connected));
          if (connected) {
            request.active = false;
          }
        });
      } catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException | IOException | InvalidAlgorithmParameterException | KeyStoreException | InvalidKeyException | UnrecoverableKeyException | NoSuchPaddingException | SignatureException | JSONException exception) {
        OpenpathLogging.e("error cloud unlocking", exception);
      }
    } else {
      OpenpathLogging.v("mqtt is disconnected");
      this.connectIfNeeded();
    }
  }

  private OpenpathItemState buildItemState(int entryId, String state, JSONObject permissions) {
    OpenpathItemState itemState = null;
    try {
      ArrayList readers = this.getReaderIdsForEntry(entryId);
      boolean isReaderTouchAllowed = false;
      for (Integer readerId : (ArrayList<Integer>) readers) {
        // SparseBooleanArray.get returns false for unknown readers, so touch is allowed only if at
        // least one reader of the entry is flagged.
        if (this.booleanFlags.get(readerId)) {
          isReaderTouchAllowed = true;
        }
      }
      boolean entryGroupsBool = (this.entryGroups.get(entryId) != null) && (!((String)this.entryGroups.get(entryId)).isEmpty());
      // getJSONObject throws when the state name is missing, so the method returns null rather
      // than a default state.
      JSONObject entryStates = permissions.getJSONObject(state);
      boolean isScheduledUnlocked = false;
      boolean isScheduledNoAccess = false;
      boolean isScheduledRemoteUnlockAllowed = false;
      boolean isScheduledTouchAllowed = false;
      boolean isScheduledOverrideAllowed = false;
      boolean isEntryUnlockable;
      if (entryStates != null) {
        isScheduledUnlocked = entryStates.getBoolean("isUnlocked");
      }
      if (entryStates != null) {
        isScheduledNoAccess = entryStates.getBoolean("isNoAccess");
      }
      if (entryStates != null) {
        isScheduledRemoteUnlockAllowed = entryStates.getBoolean("allowsRemoteUnlock");
      }
      if (entryStates != null) {
        isScheduledTouchAllowed = entryStates.getBoolean("allowsTouch");
      }
      if (entryStates != null) {
        isScheduledOverrideAllowed = entryStates.getBoolean("allowsOverride");
      }
      // An entry is unlockable only when it has no non-empty group string.
      isEntryUnlockable = !entryGroupsBool;
      // Touch needs both the schedule and a flagged reader.
      itemState = new OpenpathItemState(entryId, "entry", isScheduledUnlocked, isScheduledNoAccess, isScheduledRemoteUnlockAllowed, isScheduledTouchAllowed && isReaderTouchAllowed, isScheduledOverrideAllowed, isEntryUnlockable);
    } catch (Exception e) {
      OpenpathLogging.e("error getting itemState");
    }
    return itemState;
  }

  private JSONObject buildRequestJson(int requestId, TreeMap data) throws JSONException {
    // The id is widened to long and masked to its low 32 bits, so it is sent unsigned: -1 goes out
    // as 4294967295, while 42 stays 42.
    data.put("requestId", requestId & 0xFFFFFFFFL);
    // The timestamp is in whole seconds, so the milliseconds are cut off: 1700000000999 ms becomes
    // 1700000000.
    data.put("timestamp", System.currentTimeMillis() / 1000L);
    // These four fields are put after the caller's entries, so any caller key with the same name
    // is overwritten.
    data.put("userAgent", this.userAgent);
    data.put("userOpal", this.userOpal);
    JSONObject json = new JSONObject();
    Set<String> keys = data.keySet();
    Iterator<String> itr = keys.iterator();
    while (itr.hasNext()) {
      String key = itr.next();
      json.put(key, data.get(key));
    }
    return json;
  }

  boolean hasPendingBleRequest(BleRequest request) {
    Collection<PendingRequest> itrRequests = this.bleRequests2.values();
    boolean hasPending = false;
    for (PendingRequest entry : itrRequests) {
      BleRequest pendingRequest = (BleRequest)entry;
      // Pending requests are matched by apiName and readerId only, so a new requestId for the same
      // call and reader still counts as pending.
      if (pendingRequest.apiName.equals(request.apiName) && pendingRequest.readerId == request.readerId) {
        hasPending = true;
      }
    }
    return hasPending;
  }

  void enqueueWifiApi(String apiName, HashMap headers, String body, int readerId, int requestId, int timeout) {
    sendDebugMessage("wifi api request " + apiName + " " + readerId + " " + requestId);
    WifiRequest request = new WifiRequest(readerId, requestId, timeout);
    request.setRequestData(apiName, headers, body);
    if (!isDuplicateWifiRequest(request)) {
      // A request belonging to a known batch is added to that batch's list under its lock, and it
      // is still posted on its own.
      if (this.batchRequests.containsKey(requestId)) {
        OpenpathForegroundService.BatchItem batchItem = (OpenpathForegroundService.BatchItem)this.batchRequests.get(requestId);
        synchronized (batchItem.lock) {
          batchItem.pendingRequests.add(request);
        }
      }
      this.postWifiApi(request);
    } else {
      OpenpathLogging.v("ignoring duplicate wifi api request " + requestId);
    }
  }

  private OpenpathItemState buildReaderState(HashMap itemState, int readerId) {
    OpenpathItemState itemStateToReturn = null;
    try {
      if (itemState == null || itemState.size() == 0) {
        throw new Exception("reader " + readerId + " does not have entries");
      }
      // Any entry id without a state makes existingState null; the exception then makes the method
      // return null.
      ArrayList entryIds = (ArrayList)this.entryIdsByAcu.get(readerId);
      for (int i = 0; i < entryIds.size(); i++) {
        OpenpathItemState existingState = (OpenpathItemState) itemState.get(entryIds.get(i));
        OpenpathLogging.d(existingState.toString());
        if (itemStateToReturn == null) {
          // A reader state is never unlockable itself, whatever its entries report.
          itemStateToReturn = new OpenpathItemState(readerId, "reader", existingState.isScheduledUnlocked, existingState.isScheduledNoAccess, existingState.isScheduledRemoteUnlockAllowed, existingState.isScheduledTouchAllowed, existingState.isScheduledOverrideAllowed, false);
        } else {
          // Unlocked and no-access hold only if every entry has them, while each "allows" flag
          // holds if any entry allows it. With two entries, unlocked true and false gives false,
          // and remote unlock false and true gives true.
          itemStateToReturn.isScheduledUnlocked &= existingState.isScheduledUnlocked;
          itemStateToReturn.isScheduledNoAccess &= existingState.isScheduledNoAccess;
          itemStateToReturn.isScheduledRemoteUnlockAllowed |= existingState.isScheduledRemoteUnlockAllowed;
          itemStateToReturn.isScheduledTouchAllowed |= existingState.isScheduledTouchAllowed;
          itemStateToReturn.isScheduledOverrideAllowed |= existingState.isScheduledOverrideAllowed;
        }
      }
      if (itemStateToReturn != null) {
        // Touch is finally masked by this reader's own flag, which is false if the reader is
        // unknown.
        itemStateToReturn.isScheduledTouchAllowed &= this.booleanFlags.get(readerId);
      }
    } catch (Exception e) {
      OpenpathLogging.e("error getting item state from shadow state for reader item", e);
      itemStateToReturn = null;
    }
    return itemStateToReturn;
  }

  private void detachActivity(Activity activity) {
    // Detaching is likewise skipped when permissionChecker is absent.
    if (this.permissionChecker != null) {
      this.permissionChecker.disableForegroundDispatch(activity);
    }
  }

  private boolean isTokenSent(int entryId) {
    try {
      if (this.accessTokens.indexOfKey(entryId) >= 0) {
        this.credentialStore2.incReadWriteUserData();
        // Both sides are compared as float; a default of 0 means no record was saved for this
        // entry.
        return getSharedPreferences(prefsName + "-" + this.userOpal, 0).getFloat("token-sent-" + entryId, 0) == (float)((JSONObject)this.accessTokens.get(entryId)).getJSONObject("token").getJSONObject("time").getDouble("issue");
      }
    } catch (JSONException e) {
      OpenpathLogging.e("json error", e);
    }
    return false;
  }

  private void broadcastBatteryOptimization() {
    boolean isUnrestricted = isBatteryUnrestricted();
    OpenpathLogging.v("isBatteryOptimizationDisabled " + isUnrestricted);
    if (this.eventHandler != null) {
      this.credentialStore2.incJavascriptEvent();
      this.eventHandler.onBatteryOptimizationStatusChanged(isUnrestricted);
    }
  }

  void sendDebugMessage(String message) {
    try {
      JSONObject msgJson = new JSONObject();
      msgJson.put("message", message);
      postTypedMessage("onDebug", msgJson);
    } catch (JSONException exception) {
      OpenpathLogging.e("json exception", exception);
    }
  }

  void notifyItemStatesUpdated(OpenpathItemState itemState) {
    // A null state raises no event and is only logged.
    if (itemState == null) {
      OpenpathLogging.v("update item states is not available");
    } else {
      if (this.eventHandler != null) {
        OpenpathLogging.v("update item state");
        this.credentialStore2.incJavascriptEvent();
        this.eventHandler.onItemStatesUpdated(itemState);
      }
    }
  }

  String addProxData(String message) {
    try {
      JSONObject request = new JSONObject(message);
      // "prox" is added only when keyStore is set, and only if the message has a "data" object.
      if (this.keyStore != null) {
        JSONObject data = request.getJSONObject("data");
        data.put("prox", new JSONArray(this.keyStore.getReaders()));
      }
      return request.toString();
    } catch (JSONException exception) {
      OpenpathLogging.e("json exception", exception);
      // On any JSON error, the message is returned unchanged.
      return message;
    }
  }

}
