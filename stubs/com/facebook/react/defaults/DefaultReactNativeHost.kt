// Stand-in for React Native's com.facebook.react.defaults.DefaultReactNativeHost: a ReactNativeHost
// with the new-architecture and Hermes switches (no engine runs here, so they choose nothing).
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
    protected open val isNewArchEnabled: Boolean
        get() = false

    protected open val isHermesEnabled: Boolean
        get() = true
}
