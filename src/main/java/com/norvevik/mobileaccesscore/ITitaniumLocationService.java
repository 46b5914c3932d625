/*
 * Location contract with result listeners registered per module name, start and interval changes
 * driven by a proximity proof type, and close.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;

interface ITitaniumLocationService {

  void setResultListener(String moduleName,
                         TitaniumLocationService.ResultListener resultListener);

  void start(Context context, TitaniumLocationService.ProximityProofType proximityProofType);

  void changeInterval(Context context, TitaniumLocationService.ProximityProofType proximityProofType);

  void close();
}
