package com.norvevik.mobile;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  /**
   * Kept as a no-op so callers need no Flipper check.
   */
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    // Flipper is not installed, so there is nothing to initialize.
  }
}
