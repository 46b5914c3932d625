// Stand-in for React Native's com.facebook.react.bridge.Arguments: creates bridge maps.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
