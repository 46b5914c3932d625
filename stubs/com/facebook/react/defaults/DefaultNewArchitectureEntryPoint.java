// Stand-in for React Native's com.facebook.react.defaults.DefaultNewArchitectureEntryPoint: the
// new architecture is not loaded, so Fabric is off.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
    public static boolean getFabricEnabled() {
        return false;
    }
}
