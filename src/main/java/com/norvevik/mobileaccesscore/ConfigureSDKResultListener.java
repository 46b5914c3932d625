/*
 * Callbacks reporting whether SDK configuration succeeded or failed.
 */
package com.norvevik.mobileaccesscore;

public interface ConfigureSDKResultListener {
  public void onSuccess();

  public void onError();
}
