/*
 * Two no-argument callbacks that report success or failure of a request, with no result or error
 * detail.
 */
package com.norvevik.mobileaccesscore;

public interface GainAccessRequestListener {
  void onSuccess();

  void onError();
}
