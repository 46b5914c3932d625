package com.norvevik.mobileaccesscore;

import android.content.Context;

/**
 * Errors are shown and cleared per location update mode; logging is keyed by a string.
 */
interface ErrorReporter {

    void close();
    void showError(Context context, LocationTracker.LocationUpdateMode updateMode);
    void clearError(Context context, LocationTracker.LocationUpdateMode updateMode);
    void logError(String key, LocationTracker.LocationObserver observer);

}
