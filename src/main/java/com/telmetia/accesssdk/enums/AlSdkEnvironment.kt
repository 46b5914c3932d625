package com.telmetia.accesssdk.enums

/**
 * The hub environment the SDK talks to, with its host and the analytics settings for it.
 */
enum class AlSdkEnvironment(val hubHost: String, val appCenterAppId: String, val trackCrashes: Boolean) {
    QA("https://qa.api.telmetia.com/", "telmetia-mobileaccess-qa", true),
    PILOT("https://pilot.api.telmetia.com/", "telmetia-mobileaccess-pilot", true),
    DEV("https://dev.api.telmetia.com/", "telmetia-mobileaccess-dev", true),
    BETA("https://beta.api.telmetia.com/", "telmetia-mobileaccess-beta", true),
    PRODUCTION("https://api.telmetia.com/", "telmetia-mobileaccess", false);

    companion object {
        @Volatile
        var current: AlSdkEnvironment = PRODUCTION
            private set

        fun setCurrent(environment: AlSdkEnvironment) {
            current = environment
        }
    }
}
