package com.norvevik.mobileaccesscore;

/**
 * The update modes and the observer of the location updates that LocationService runs.
 */
interface LocationTracker {
  //region: LocationUpdateMode declaration
  enum LocationUpdateMode {
    FOREGROUND,
    BACKGROUND,
    BACKGROUND_IN_GEOFENCE,
    BACKGROUND_NO_MOTION,
    BACKGROUND_SELF_REGULATED,
  }
  //endregion

  //region: LocationObserver declaration
  interface LocationObserver {
    void onLocationChanged(TimestampedLocation lastLocation);
  }
  //endregion
}
