// Stand-in for React Native's com.facebook.react.defaults.DefaultReactActivityDelegate (the Fabric
// switch chooses no renderer here).
package com.facebook.react.defaults;

import android.app.Activity;

import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
    public DefaultReactActivityDelegate(Activity activity, String mainComponentName, boolean fabricEnabled) {
        super(activity, mainComponentName);
    }
}
