// Stand-in for React Native's com.facebook.react.ReactActivityDelegate: starts the React
// application for the activity's main component and hands the activity lifecycle to the host.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Shows no root view and leaves the component name unused; React Native renders that
        // component here.
        getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
    }

    protected void onResume() {
        getReactNativeHost().getReactInstanceManager().onHostResume(activity);
    }

    protected void onPause() {
        getReactNativeHost().getReactInstanceManager().onHostPause();
    }

    protected void onDestroy() {
        getReactNativeHost().getReactInstanceManager().onHostDestroy();
    }
}
