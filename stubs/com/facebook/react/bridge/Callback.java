// Stand-in for React Native's com.facebook.react.bridge.Callback: a JS function handed to a native
// method; invoke hands the arguments back to whoever supplied it.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
