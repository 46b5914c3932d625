/*
 * Callbacks for a credential fetch: credential id and reader token, or error.
 */
package com.norvevik.mobileaccesscore;

public interface FetchCredentialResultListener {
  public void onSuccess(String credentialId, String readerToken);

  public void onError();
}
