/*
 * Forwards log lines and caught exceptions to Firebase Crashlytics. It fetches the shared instance
 * on each call and does nothing when none is returned.
 */
package com.norvevik.mobile.services;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class TitaniumCrashlyticsService implements ITitaniumCrashlyticsService {
    @Override
    public void logMessage(String message) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (crashlytics != null) {
            crashlytics.log(message);
        }
    }

    @Override
    public void logException(Exception e) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (crashlytics != null) {
            // This records a non-fatal report, and the exception is not rethrown.
            crashlytics.recordException(e);
        }
    }
}
