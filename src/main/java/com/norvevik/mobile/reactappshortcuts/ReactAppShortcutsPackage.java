/*
 * Hands React Native one native module, a ReactAppShortcutsModule built on the application context
 * it passes in.
 */
package com.norvevik.mobile.reactappshortcuts;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers ReactAppShortcutsModule with the React Native host.
 */
public class ReactAppShortcutsPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module, and singletonList gives a fixed-size list the host cannot
        // add to.
        return Collections.<NativeModule>singletonList(new ReactAppShortcutsModule(reactContext));
    }
}
