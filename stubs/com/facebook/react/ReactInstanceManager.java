// Stand-in for React Native's com.facebook.react.ReactInstanceManager. There is no JS engine on
// the JVM: creating the React context creates the host's native modules and marks the bridge up;
// the host activity's lifecycle is handed on to the context.
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final ReactNativeHost host;
    private ReactContext currentReactContext;

    ReactInstanceManager(ReactNativeHost host) {
        this.host = host;
    }

    public void createReactContextInBackground() {
        if (currentReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(host.getApplication());
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : host.getPackages()) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        context.initializeWithInstance(modules);
        currentReactContext = context;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void onHostResume(Activity activity) {
        if (currentReactContext != null) currentReactContext.onHostResume(activity);
    }

    public void onHostPause() {
        if (currentReactContext != null) currentReactContext.onHostPause();
    }

    public void onHostDestroy() {
        if (currentReactContext != null) currentReactContext.onHostDestroy();
    }
}
