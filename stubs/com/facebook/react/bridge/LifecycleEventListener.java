// Stand-in for React Native's com.facebook.react.bridge.LifecycleEventListener: host activity
// lifecycle as the React context reports it to modules.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();
    void onHostPause();
    void onHostDestroy();
}
