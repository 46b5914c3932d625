/*
 * Callbacks for fetching rights: a token on success, or an error.
 */
package com.norvevik.mobileaccesscore;

public interface FetchRightsResultListener {
  public void onSuccess(String token);

  public void onError();
}
