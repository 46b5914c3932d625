/*
 * Callbacks for a multi-device search: the number found, or an error.
 */
package com.norvevik.mobileaccesscore;

public interface DevicesSearchListener {
  public void onDevicesFound(int deviceCount);

  public void onError();
}
