// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule: holds the
// JS module interface through which native code emits device events.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
