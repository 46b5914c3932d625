/*
 * Declares the network calls behind the access features, with start and close bracketing the
 * service's use. Every request method takes an environment string first, and all except
 * ozoneSendLocation and downloadFile also take an auth token or a base64 certificate. Terms and
 * user calls return a HeliumResponse, the two config and token fetches return a PulsarResponse,
 * and the unlock returns its own response type. ozoneSendLocation returns nothing. downloadFile is
 * the only call declared to throw, and it needs an Android Context.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public interface ITitaniumNetworkService {
  void start();
  void close();
  /**
   * Only this method declares a checked exception, so callers must handle
   * OpenpathTermsOfUseException here and not in the other calls.
   */
  String downloadFile(Context context, URL url) throws OpenpathTermsOfUseException;
  HeliumResponse checkSignedTerms(String environment, int identityId, String token);
  HeliumResponse signTerms(String environment, int identityId, int termsVersionId, String token);
  HeliumResponse unsignTerms(String environment, int identityId, int termsVersionId, String token);
  HeliumResponse describeUserAcu(String environment, int orgId, String userId, int acuId, String token);
  HeliumResponse uprovisionUser(String environment, int orgId, int userId, int credentialId, int mobileId, String token);
  void ozoneSendLocation(String environment, int acuId, ArrayList<Double> proximity, String base64Certificate);
  /**
   * Both fetches share one parameter list: ids, a map of string revisions, the token and a raw
   * query string.
   */
  PulsarResponse pulsarGetPhoneConfigs(
      String environment, int orgId, int userId, int credentialId, HashMap<String, String> revisions, String token, String queryString);
  PulsarResponse pulsarGetEntryPermissionTokens(
      String environment, int orgId, int userId, int credentialId, HashMap<String, String> revisions, String token, String queryString);
  TitaniumNetworkOzoneResponse ozoneUnlock(String environment, int entryId, int userId, int mobileId, String base64ProxProof, String base64Certificate);
}
