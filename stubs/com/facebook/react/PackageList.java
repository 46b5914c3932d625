// Stand-in for React Native's com.facebook.react.PackageList, the list that autolinking generates
// from the app's npm dependencies: here the React Native libraries that have native packages the
// app refers to (react-native-quick-actions).
package com.facebook.react;

import com.reactNativeQuickActions.AppShortcutsPackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(new AppShortcutsPackage()));
    }
}
