/*
 * Declares the vendor lock integration, with init, clean and close as lifecycle calls around the
 * rest. Besides the listener-based calls, it covers SDK configuration with the Application and a
 * subscription key, authentication with user tokens, fetching rights and access payloads, device
 * search by lock id, and granting access for a right, payload and lock. cloudUnlock takes the same
 * unlock arguments as the network service's ozoneUnlock, plus an ITitaniumNetworkService instance
 * and a listener. Implementations therefore get the network service from the caller rather than
 * holding one.
 */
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

  void searchForDevice(String lockId, DeviceSearchListener listener);

  void authenticateWithMobileAccessSDK(
      String userOpal,
      String idToken,
      String accessToken,
      String integrationId,
      EnrollDeviceResultListener listener);

  void fetchRights(FetchRightsResultListener listener);

  /**
   * Takes the credential JSON along with five key-name strings chosen by the caller, and returns a
   * string-to-string map.
   */
  HashMap<String, String> getTokens(
      JSONObject credential,
      String idTokenKey,
      String accessRightsTokenKey,
      String credentialIdExtKey,
      String subscriptionKeyKey,
      String integrationIdKey);

  void configureMobileAccessSDK(
      Application application, String subscriptionKeyUUID, ConfigureSDKResultListener listener);

  void fetchAccessPayload(String bleRightId, FetchCredentialResultListener listener);

  /**
   * The first six parameters match ITitaniumNetworkService.ozoneUnlock one for one, and the
   * network service to use is passed in per call.
   */
  void cloudUnlock(
      String environment,
      int entryId,
      int userId,
      int mobileId,
      String base64ProxProof,
      String base64Certificate,
      ITitaniumNetworkService networkService,
      CloudUnlockRequestListener listener);

  /**
   * Answers synchronously from the entry JSON alone, with no listener.
   */
  boolean isLockOffline(JSONObject entry);

  boolean shouldProvisionTelmetia(JSONObject credential);

  /**
   * Reports its outcome through the no-argument success and error callbacks, so failures carry no
   * detail.
   */
  void gainAccess(String rightId, String payload, String lockId, final GainAccessRequestListener listener);

  void rehydrateRightsAndCredentials(String accessToken, RehydrateRightsAndCredentialsListener listener);
}
