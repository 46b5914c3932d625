/*
 * Fixed on/off switches for library features, each set by its constructor argument; isEnabled only
 * reads that value back, so a flag changes only by editing its constant.
 */
package com.norvevik.mobileaccesscore;

enum FeatureFlag {
    //Service
    FOREGROUND_SERVICE_ACTION_BUTTONS(true),

    //Logging
    CLOUD_WATCH_LOGS(false),

    //Unprovisioning
    REMOTE_UNPROVISION(true),

    //ALNP
    ALNP_AWS(true),

    //Hardware Service
    AUDIO_FOCUS_LISTENER(false),

    //Debugging
    NO_TOUR_DEBUG(false),
    UDP_DEBUG(false),
    /**
     * Takes BuildConfig's constant instead of a literal.
     */
    SDK_FIREBASE_LOGS(BuildConfig.SDK_FIREBASE_LOGS_ENABLED);

    private boolean isEnabled;

    FeatureFlag(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    boolean isEnabled() {
        return this.isEnabled;
    }
}
