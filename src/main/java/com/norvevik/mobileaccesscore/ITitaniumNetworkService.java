package com.norvevik.mobileaccesscore;

import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Server calls return response objects. Only downloadFile declares a checked exception,
 * OpenpathTermsOfUseException.
 */
public interface ITitaniumNetworkService {
  void start();
  void close();
  String downloadFile(Context context, URL url) throws OpenpathTermsOfUseException;
  HeliumResponse checkSignedTerms(String orgId, int versionId, String token);
  HeliumResponse signTerms(String orgId, int versionId, int orgUserId, String token);
  HeliumResponse unsignTerms(String orgId, int versionId, int orgUserId, String token);
  HeliumResponse describeUserAcu(String orgId, int orgUserId, String networkToken, int readerId, String stringHid);
  HeliumResponse uprovisionUser(String orgId, int orgUserId, int readerId, int halId, int halVendorEnum, String networkToken);
  /**
   * The location values are passed as a list of doubles, and the method returns nothing.
   */
  void ozoneSendLocation(String orgId, int acuMajorId, ArrayList<Double> values, String envUrlTag);
  PulsarResponse pulsarGetPhoneConfigs(
      String mobId, int haId, int maj, int exterId, HashMap<String, String> parameters, String token, String envUrlTag);
  PulsarResponse pulsarGetEntryPermissionTokens(
      String mobId, int haId, int maj, int exterId, HashMap<String, String> parameters, String token, String envUrlTag);
  TitaniumNetworkOzoneResponse ozoneUnlock(String telmetiaHid, int vendorId, int organizationUserId, int entryId, String networkToken, String environmentUrlTag);
}
