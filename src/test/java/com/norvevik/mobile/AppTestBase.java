package com.norvevik.mobile;

import com.norvevik.mobile.start.Start;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's test classes: MainApplication from the manifest, the shared shadows (one Robolectric sandbox for all). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Recorded.Core.class, Recorded.Analytics.class, Recorded.Crashlytics.class, Start.Telecom.class})
public abstract class AppTestBase {
    /**
     * Android's runtime keeps a default handler for uncaught exceptions under the one that Crashlytics installs when the app
     * starts; the JVM has none, and Crashlytics then calls System.exit, which would end the whole test run. As on a device,
     * an uncaught exception is printed instead.
     */
    @Before
    public void deviceUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }
}
