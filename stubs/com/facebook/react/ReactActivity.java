// Stand-in for React Native's com.facebook.react.ReactActivity, on android.app.Activity: hands its
// lifecycle to the ReactActivityDelegate.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Back presses and key events get plain Activity handling here; React Native's ReactActivity
 * passes them to its delegate.
 */
public abstract class ReactActivity extends Activity {
    private final ReactActivityDelegate delegate;

    protected ReactActivity() {
        delegate = createReactActivityDelegate();
    }

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate.onDestroy();
    }
}
