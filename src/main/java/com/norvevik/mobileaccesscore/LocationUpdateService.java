package com.norvevik.mobileaccesscore;

import android.content.Context;

/**
 * Location updates are started and their interval changed per update mode; observers are keyed by a string.
 */
interface LocationUpdateService {

    void close();
    void changeInterval(Context context, LocationTracker.LocationUpdateMode updateMode);
    void start(Context context, LocationTracker.LocationUpdateMode updateMode);
    void setResultListener(String key, LocationTracker.LocationObserver observer);

}
