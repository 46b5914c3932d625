/*
 * Callbacks for a cloud unlock: success, timeout, error, or an authorization error code.
 */
package com.norvevik.mobileaccesscore;

public interface CloudUnlockRequestListener {
  public void onSuccess();

  public void onTimeout();

  public void onError();

  public void onAuthorizationError(int code);
}
