/*
 * Callbacks for a single device search: found, not found, or error.
 */
package com.norvevik.mobileaccesscore;

public interface DeviceSearchListener {
  public void onDeviceFound();

  public void onDeviceNotFound();

  public void onError();
}
