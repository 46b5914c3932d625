/*
 * Geolocation contract covering lifecycle, a tag, a result observer, proximity values and an
 * accuracy-dependent proximity proof string.
 */
package com.norvevik.mobileaccesscore;

import java.util.ArrayList;

interface ITitaniumGeolocationService {

  void start();

  void close();

  String getTag();

  TitaniumLocationService.ResultListener getObserver();

  ArrayList<Double> getProximity();

  String getProximityProof(double accuracy);
}
