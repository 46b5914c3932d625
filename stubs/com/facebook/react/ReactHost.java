// Stand-in for React Native's com.facebook.react.ReactHost (the new-architecture host; this app
// runs on ReactNativeHost, so it has no members here).
package com.facebook.react;

public interface ReactHost {
}
