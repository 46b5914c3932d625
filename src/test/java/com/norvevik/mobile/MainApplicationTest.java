/*
 * Checks what MainApplication sets up. The first test looks at the notification channels and at
 * the React host wired to the resumed MainActivity, and the second at removal of the old call
 * channel. The third fetches the handler that OpenpathMobileAccessCore calls with SDK events and
 * checks how each callback is split between the analytics and crash-log calls noted by the
 * Recorded shadows and the events and breadcrumbs Sentry builds. Sentry's hooks collect events and
 * breadcrumbs locally and return null, so nothing is sent.
 */
package com.norvevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;
import com.norvevik.mobileaccesscore.OpenpathMobileAccessCore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MainApplicationTest extends AppTestBase {
    @Test
    public void startUpCreatesChannelsAndTheReactHostWithTheAppModules() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel call = manager.getNotificationChannel("op_call_notification_channel_v2");
        assertEquals("android.resource://com.norvevik.mobile/" + R.raw.ring, call.getSound().toString());
        assertNotNull(manager.getNotificationChannel("op_voicemail_notification_channel"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactContext context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        // The React context's current activity is the one just built, which the resume in setup
        // brings about.
        assertSame(activity, context.getCurrentActivity());
        assertNotNull(context.getNativeModule("TitaniumNativeModule"));
        assertNotNull(context.getNativeModule("ReactAppShortcuts"));
    }

    @Test
    public void theOldCallChannelIsDeleted() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The channel is created first so that createNotificationChannels has something to remove,
        // and the shadow then reports it deleted.
        manager.createNotificationChannel(new NotificationChannel("op_call_notification_channel", "old", NotificationManager.IMPORTANCE_HIGH));
        MainApplication.getAppNotificationService().createNotificationChannels(RuntimeEnvironment.getApplication());
        assertTrue(shadowOf(manager).isChannelDeleted("op_call_notification_channel"));
    }

    @Test
    public void sdkEventsReachAnalyticsTheCrashLogAndSentry() {
        List<SentryEvent> events = new ArrayList<>();
        List<Breadcrumb> crumbs = new ArrayList<>();
        Sentry.init(options -> {
            options.setDsn("http://key@127.0.0.1:9/1");
            // Returning null from both hooks drops each event and breadcrumb after the test has
            // kept a copy of it.
            options.setBeforeSend((event, hint) -> { events.add(event); return null; });
            options.setBeforeBreadcrumb((crumb, hint) -> { crumbs.add(crumb); return null; });
        });
        // Start-up may already have written entries, and the expected list below begins with the
        // first SDK callback.
        Recorded.calls.clear();
        OpenpathMobileAccessCore.OpenpathSdkEventHandler handler =
                ReflectionHelpers.getStaticField(OpenpathMobileAccessCore.class, "sdkEventHandler");
        Bundle params = new Bundle();
        params.putString("door", "front");
        handler.onSdkEvent("unlock", params);
        handler.setUserProperty("org", "7");
        handler.onSdkLog("scan started");
        handler.onSdkBreadcrumb("connected");
        handler.onSdkError(new IllegalStateException("boom"));
        HashMap<String, String> extras = new HashMap<>();
        extras.put("userId", "42");
        extras.put("userOpal", "opal-1");
        handler.onSdkErrorMessage("sync failed", extras, new Exception("timeout"));
        Sentry.close();

        // onSdkLog writes a log line and also records an exception with the message "handled SDK
        // log". onSdkBreadcrumb writes only a log line to the crash log and becomes a Sentry
        // breadcrumb. onSdkError is recorded both here and as a Sentry event, while
        // onSdkErrorMessage appears only in Sentry.
        assertEquals(Arrays.asList("logEvent unlock Bundle[{door=front}]", "setUserProperty org 7", "log scan started",
                "recordException handled SDK log", "log connected", "recordException boom"), Recorded.calls);
        assertEquals("connected", crumbs.get(0).getMessage());
        assertEquals("boom", events.get(0).getThrowable().getMessage());
        assertEquals("sync failed", events.get(1).getMessage().getMessage());
        assertEquals("42", events.get(1).getUser().getId());
        assertEquals("opal-1", events.get(1).getExtra("userOpal"));
        // The userId extra becomes the Sentry user id and is left out of the event's extras, while
        // userOpal stays an extra.
        assertNull(events.get(1).getExtra("userId"));
    }
}
