// Stand-in for react-native-quick-actions' com.reactNativeQuickActions.AppShortcutsPackage, which
// autolinking lists; MainApplication replaces it with the app's own ReactAppShortcutsPackage.
package com.reactNativeQuickActions;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class AppShortcutsPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
