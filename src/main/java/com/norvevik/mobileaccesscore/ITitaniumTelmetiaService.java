package com.norvevik.mobileaccesscore;

import android.app.Application;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Vendor lock access. Most calls report back through a listener, while getTokens, isLockOffline
 * and shouldProvisionTelmetia return their answer directly.
 */
public interface ITitaniumTelmetiaService {
  void init();

  void clean();

  void close();

  void searchForDevice(String model, DeviceSearchListener listener);

  void authenticateWithMobileAccessSDK(
      String accountId,
      String accountAccessToken,
      String userId,
      String userAccessToken,
      EnrollDeviceResultListener listener);

  void fetchRights(FetchRightsResultListener listener);

  HashMap<String, String> getTokens(
      JSONObject config,
      String acuId,
      String externalVendorLockId,
      String telmetiaHalId,
      String vendorHalId,
      String openpathUserId);

  void configureMobileAccessSDK(
      Application application, String deviceSerialNumber, ConfigureSDKResultListener listener);

  void fetchAccessPayload(String hid, FetchCredentialResultListener listener);

  void cloudUnlock(
      String accountId,
      int readerId,
      int lockId,
      int organizationUserId,
      String hid,
      String payload,
      ITitaniumNetworkService networkService,
      CloudUnlockRequestListener listener);

  boolean isLockOffline(JSONObject accessPayload);

  boolean shouldProvisionTelmetia(JSONObject acu);

  /**
   * The result arrives only through the listener's onSuccess or onError.
   */
  void gainAccess(String organizationId, String organizationUserId, String lockId, final GainAccessRequestListener listener);

  void rehydrateRightsAndCredentials(String organizationId, RehydrateRightsAndCredentialsListener listener);
}
