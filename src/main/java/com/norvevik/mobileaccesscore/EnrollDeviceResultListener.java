/*
 * Callbacks for device enrollment: success with a key id, or error.
 */
package com.norvevik.mobileaccesscore;

public interface EnrollDeviceResultListener {
  public void onSuccess(String keyId);

  public void onError();
}
