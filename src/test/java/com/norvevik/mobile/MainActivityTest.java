/*
 * Checks that MainActivity turns a tapped-push intent into an entry in the application's
 * notification queue and hands queued entries to the JavaScript listeners registered on
 * TitaniumNativeModule. The helper push builds such an intent from a type, a JSON content string
 * and an optional userOpal extra. Each test first empties the queue, because the notification
 * service is reached through MainApplication and outlives a single activity. Recorded.js runs an
 * action and returns the JS events emitted during it, and Recorded.promise stands in for the
 * bridge promise.
 */
package com.norvevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norvevik.mobile.enums.NotificationType;
import com.norvevik.mobile.models.TitaniumAppNotification;
import com.norvevik.mobile.titaniumnative.TitaniumNativeModule;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class MainActivityTest extends AppTestBase {
    /**
     * A null userOpal leaves the extra out entirely, so a test can send a push with no userOpal at
     * all, not one holding a null string.
     */
    private static Intent push(String type, String content, String userOpal) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("type", type).putExtra("content", content);
        return userOpal == null ? intent : intent.putExtra("userOpal", userOpal);
    }

    @Test
    public void tappedPushIsSentToEveryListenerFromTheSecondResumeOn() throws Exception {
        // Entries left by an earlier test in the shared application would otherwise be counted by
        // the size assertions below.
        MainApplication.getAppNotificationService().clearNotificationActionsQueue();
        ActivityController<MainActivity> activity =
                Robolectric.buildActivity(MainActivity.class, push("op_intercom_missed_call", "{\"androidTag\":3}", "opal-1")).setup();
        assertEquals(1, MainApplication.getAppNotificationService().getAppNotifications().size());

        TitaniumNativeModule module = (TitaniumNativeModule) Recorded.module("TitaniumNativeModule");
        module.setPushNotificationEventListener("a", Recorded.promise());
        module.setPushNotificationEventListener("b", Recorded.promise());
        // Only two events arrive on the next resume, so registering the name "a" a second time
        // adds no second listener for it.
        module.setPushNotificationEventListener("a", Recorded.promise());
        List<String> events = Recorded.js(() -> activity.pause().resume());
        assertEquals(2, events.size());
        // The tap is wrapped with eventType "tapped" and tappedActionType "open_app", and the
        // push's userOpal is merged into the inner data next to androidTag 3.
        assertTrue(events.get(0).startsWith("JS event a {\"type\":\"notificationAction\",\"content\":{\"data\":{\"data\":{\"androidTag\":3,\"userOpal\":\"opal-1\"},"
                + "\"tappedActionType\":\"open_app\",\"eventType\":\"tapped\",\"notificationType\":\"op_intercom_missed_call\"}}}"));
        assertTrue(events.get(1).startsWith("JS event b "));
        assertEquals(0, MainApplication.getAppNotificationService().getAppNotifications().size());

        module.removePushNotificationEventListener("a", Recorded.promise());
        module.removePushNotificationEventListener("b", Recorded.promise());
        TitaniumAppNotification parcelled = new TitaniumAppNotification(5, NotificationType.OP_INTERCOM_VOICE_MESSAGE, new JSONObject("{\"id\":5}"));
        // With every listener removed, the resume that carries a parcelled TitaniumAppNotification
        // emits nothing and leaves the entry queued, so flushing for the new listener "c" can
        // deliver it. Its content is its JSON as given, with no tapped wrapper.
        assertEquals(0, Recorded.js(() -> activity.pause().newIntent(new Intent().putExtra("titaniumAppNotification", parcelled)).resume()).size());
        assertEquals(1, MainApplication.getAppNotificationService().getAppNotifications().size());
        module.setPushNotificationEventListener("c", Recorded.promise());
        assertEquals("JS event c {\"type\":\"notificationAction\",\"content\":{\"data\":{\"id\":5}}}",
                Recorded.js(() -> module.flushEnqueuedNotifications(Recorded.promise())).get(0));
        module.removePushNotificationEventListener("c", Recorded.promise());
    }

    @Test
    public void unsupportedOrIncompleteTappedPushesAreDropped() {
        MainApplication.getAppNotificationService().clearNotificationActionsQueue();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, push("op_door_opened", "{\"androidTag\":3}", "opal-1")).setup();
        // An unknown type (op_door_opened), a missing userOpal, content without androidTag and the
        // type intercom_missed_call each queue nothing.
        activity.newIntent(push("op_intercom_missed_call", "{\"androidTag\":4}", null));
        activity.newIntent(push("op_intercom_missed_call", "{}", "opal-1"));
        activity.newIntent(push("intercom_missed_call", "{\"androidTag\":4}", "opal-1"));
        assertEquals(0, MainApplication.getAppNotificationService().getAppNotifications().size());
    }
}
