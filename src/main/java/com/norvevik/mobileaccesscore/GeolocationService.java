/*
 * Contract for a location component with start/close, a tag, an observer and proximity data.
 */
package com.norvevik.mobileaccesscore;

import java.util.ArrayList;

interface GeolocationService {

    void start();
    void close();
    String getTag();
    LocationTracker.LocationObserver getObserver();
    ArrayList getProximity();
    String getProximityProof(double scaleFactor);

}
