package com.norvevik.mobileaccesscore;

import android.app.Application;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every operation does nothing and no listener is ever called back, so a caller waiting on a
 * listener gets no result.
 */
class NoOpTitaniumTelmetiaService implements ITitaniumTelmetiaService {
  @Override
  public void init() {

  }

  @Override
  public void close() {

  }

  @Override
  public void clean() {

  }

  @Override
  public boolean shouldProvisionTelmetia(JSONObject deviceData) {
    // Always false, so callers never take the provisioning path.
    return false;
  }

  @Override
  public boolean isLockOffline(JSONObject deviceData) {
    // Locks are never reported offline.
    return false;
  }

  @Override
  public void rehydrateRightsAndCredentials(String accessToken, RehydrateRightsAndCredentialsListener movedListener) {

  }

  @Override
  public void searchForDevice(String deviceId, DeviceSearchListener listener) {

  }

  @Override
  public void fetchAccessPayload(String credentialRecordId, FetchCredentialResultListener listener) {

  }

  @Override
  public void configureMobileAccessSDK(Application application, String applicationKey, ConfigureSDKResultListener listener) {

  }

  @Override
  public void authenticateWithMobileAccessSDK(String applicationKey, String siteId, String deviceId, String username, EnrollDeviceResultListener listener) {

  }

  @Override
  public void fetchRights(FetchRightsResultListener listener) {

  }

  @Override
  public void gainAccess(String rightRecordId, String lockId, String credentialRecordId, GainAccessRequestListener listener) {

  }

  @Override
  public void cloudUnlock(String uid, int pushRetries, int retries, int gracePeriod, String lockId, String rightId, ITitaniumNetworkService networkService, CloudUnlockRequestListener listener) {

  }

  @Override
  public HashMap<String, String> getTokens(JSONObject telmetiaLockData, String telmetiaAuthToken, String expiration, String organizationId, String refreshToken, String deviceId) {
    // Returns null, not an empty map, so callers must null-check before reading tokens.
    return null;
  }
}
