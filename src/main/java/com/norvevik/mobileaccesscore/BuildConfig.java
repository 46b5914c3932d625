package com.norvevik.mobileaccesscore;

/**
 * Build settings of the access core library.
 */
final class BuildConfig {
    /**
     * SDK events, errors and breadcrumbs go to the app's OpenpathSdkEventHandler.
     */
    static final boolean SDK_FIREBASE_LOGS_ENABLED = true;
}
