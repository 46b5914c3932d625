/*
 * Implements the Telmetia service interface with no behavior. Every method returns immediately,
 * listeners passed in are never called, both checks report false and getTokens returns null.
 */
package com.norvevik.mobileaccesscore;

import android.app.Application;

import java.util.HashMap;

import org.json.JSONObject;

class NoOpTitaniumTelmetiaService implements ITitaniumTelmetiaService {
  /**
   * The lifecycle calls do nothing, so init, close and clean may be called in any order or
   * repeatedly.
   */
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
  public boolean shouldProvisionTelmetia(JSONObject credential) {
    // Always false, so no credential is treated as needing provisioning.
    return false;
  }

  @Override
  public boolean isLockOffline(JSONObject entry) {
    // Always false, so no entry is reported as offline.
    return false;
  }

  /**
   * The listener is never invoked here or in the asynchronous methods below, so a caller waiting
   * on a callback gets none.
   */
  @Override
  public void rehydrateRightsAndCredentials(String accessToken, RehydrateRightsAndCredentialsListener listener) {

  }

  @Override
  public void searchForDevice(String lockId, DeviceSearchListener listener) {

  }

  @Override
  public void fetchAccessPayload(String bleRightId, FetchCredentialResultListener listener) {

  }

  @Override
  public void configureMobileAccessSDK(Application application, String subscriptionKeyUUID, ConfigureSDKResultListener listener) {

  }

  @Override
  public void authenticateWithMobileAccessSDK(String userOpal, String idToken, String accessToken, String integrationId, EnrollDeviceResultListener listener) {

  }

  @Override
  public void fetchRights(FetchRightsResultListener listener) {

  }

  @Override
  public void gainAccess(String rightId, String payload, String lockId, GainAccessRequestListener listener) {

  }

  @Override
  public void cloudUnlock(String environment, int entryId, int userId, int mobileId, String base64ProxProof, String base64Certificate, ITitaniumNetworkService networkService, CloudUnlockRequestListener listener) {

  }

  @Override
  public HashMap<String, String> getTokens(JSONObject credential, String idTokenKey, String accessRightsTokenKey, String credentialIdExtKey, String subscriptionKeyKey, String integrationIdKey) {
    // Returns null rather than an empty map, so callers must check the result before reading
    // tokens.
    return null;
  }
}
