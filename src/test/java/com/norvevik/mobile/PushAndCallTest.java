/*
 * Covers how push messages and intercom calls pass through TitaniumFirebaseMessagingService,
 * TitaniumCallConnectionService, MainActivity and the JS listener "push", using Robolectric's
 * notification and telecom shadows. setUp grants the notification and microphone permissions,
 * starts the activity and both services, and points the shadow TelecomManager at the connection
 * service. message builds a RemoteMessage, ring plays the system's side of an incoming call, and
 * deliverCommands runs the service intents queued by the app. Because Robolectric only records
 * started services, a test has to call deliverCommands after any step that asks the connection
 * service to act.
 */
package com.norvevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.google.firebase.messaging.RemoteMessage;
import com.norvevik.mobile.intercom.TitaniumCallConnectionService;
import com.norvevik.mobile.services.TitaniumFirebaseMessagingService;
import com.norvevik.mobile.titaniumnative.TitaniumNativeModule;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PushAndCallTest extends AppTestBase {
    /**
     * The intercom id 9 is also the id of the incoming-call notification checked below, and device
     * id 41 comes back in the timeout event.
     */
    private static final String LOBBY = "{\"opvideoDeviceId\":41,\"opvideoIntercomId\":9,\"opvideoIntercomName\":\"Lobby\",\"entryIds\":[12],\"userOpal\":\"opal-1\"}";
    private Application app;
    private NotificationManager notifications;
    private ActivityController<MainActivity> activity;
    private TitaniumFirebaseMessagingService messaging;
    private TitaniumCallConnectionService calls;
    private TitaniumNativeModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        notifications = app.getSystemService(NotificationManager.class);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        messaging = Robolectric.setupService(TitaniumFirebaseMessagingService.class);
        calls = Robolectric.setupService(TitaniumCallConnectionService.class);
        // Without this, allowIncomingCall in ring would have no connection service to ask for the
        // Connection.
        shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setConnectionService(calls);
        module = (TitaniumNativeModule) Recorded.module("TitaniumNativeModule");
        // Every test listens under the name that prefixes the expected JS events.
        module.setPushNotificationEventListener("push", Recorded.promise());
    }

    private static RemoteMessage message(String type, String key, String value, String... notification) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString(key, value);
        bundle.putString("userOpal", "opal-1");
        // Extra arguments are read as key/value pairs and stored under "gcm.n." keys with
        // "gcm.n.e" set, which RemoteMessage treats as a notification payload. Calling message
        // with none yields a data-only message.
        for (int i = 0; i < notification.length; i += 2) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n." + notification[i], notification[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** Telecom's part: the incoming call is allowed, tracked by the service and shown. */
    private Connection ring(String encoded) {
        messaging.onMessageReceived(message("op_intercom_incoming_call", "encoded", encoded));
        ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
        ShadowTelecomManager.IncomingCallRecord record = telecom.getLastIncomingCall();
        Connection connection = telecom.allowIncomingCall(record);
        // The service's addConnection is called by reflection with id "call" plus the connection's
        // hash, so the service tracks the connection as the telecom framework would.
        ReflectionHelpers.callInstanceMethod(calls, "addConnection", ClassParameter.from(PhoneAccountHandle.class, record.phoneAccount),
                ClassParameter.from(String.class, "call" + connection.hashCode()), ClassParameter.from(Connection.class, connection));
        // Showing the incoming-call UI is what posts the ringing notification checked by the call
        // tests.
        connection.onShowIncomingCallUi();
        return connection;
    }

    private List<String> deliverCommands() {
        return Recorded.js(() -> {
            // Each queued intent is passed to onStartCommand until the queue is empty, so commands
            // started while handling one are run too.
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) calls.onStartCommand(intent, 0, 1);
        });
    }

    @Test
    public void notificationPushIsShownQueuedAndSentToJs() {
        List<String> events = Recorded.js(() -> messaging.onMessageReceived(message("op_intercom_voice_message", "content",
                "{\"androidTag\":7}", "title", "Voicemail", "body", "New voice message", "tag", "7")));
        // The notification id comes from the tag "7", and even a voice message is posted on the
        // call channel.
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("op_call_notification_channel_v2", shown.getChannelId());
        assertEquals("New voice message", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Collections.singletonList("JS event push {\"type\":\"notificationAction\",\"content\":{\"data\":{\"data\":{\"androidTag\":7,"
                + "\"userOpal\":\"opal-1\"},\"tappedActionType\":\"open_app\",\"eventType\":\"appeared\",\"notificationType\":\"op_intercom_voice_message\"}}}"), events);

        // A new FCM token is stored under the preference file and key read here.
        messaging.onNewToken("token-1");
        assertEquals("token-1", app.getSharedPreferences("titanium-native-preferences", Context.MODE_PRIVATE).getString("titanium-native-device-token", null));
    }

    @Test
    public void unsupportedOrIncompletePushesAreDropped() {
        messaging.onMessageReceived(message("op_door_opened", "content", "{\"androidTag\":7}", "tag", "7"));
        messaging.onMessageReceived(message("op_intercom_voice_message", "content", "", "tag", "8"));
        // An incoming call whose encoded JSON holds only the device id starts no call, and none of
        // the three messages shows a notification or queues an entry.
        messaging.onMessageReceived(message("op_intercom_incoming_call", "encoded", "{\"opvideoDeviceId\":41}"));
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(0, shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).getAllIncomingCalls().size());
        assertEquals(0, MainApplication.getAppNotificationService().getAppNotifications().size());
    }

    @Test
    public void intercomCallRingsFullScreenIsAnsweredAndEnded() throws Exception {
        Connection call = ring(LOBBY);
        // Id 9 matches LOBBY's intercom id, and the two actions are Decline then Answer, which the
        // declined case below relies on.
        Notification incoming = shadowOf(notifications).getNotification(9);
        assertEquals(Connection.STATE_RINGING, call.getState());
        assertEquals(Arrays.asList("Decline", "Answer"), Arrays.asList(incoming.actions[0].title.toString(), incoming.actions[1].title.toString()));

        // Sending the full-screen intent only records the started activity, so it is handed to the
        // activity as a new intent to take effect.
        incoming.fullScreenIntent.send();
        activity.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(activity.get()).getShowWhenLocked());
        assertTrue(shadowOf(activity.get()).getTurnScreenOn());

        // Answering takes effect only when the queued command is run. It makes the call active,
        // removes the ringing notification and posts a foreground notification on
        // ongoing_call_channel.
        module.answerOrStartOngoingCall(41, 9, "Lobby", "opal-1");
        deliverCommands();
        assertEquals(Connection.STATE_ACTIVE, call.getState());
        assertNull(shadowOf(notifications).getNotification(9));
        Notification ongoing = shadowOf(calls).getLastForegroundNotification();
        assertEquals("ongoing_call_channel", ongoing.getChannelId());
        module.micPermissionEnabled();
        deliverCommands();
        // Granting the microphone posts a different foreground notification object.
        assertTrue(ongoing != shadowOf(calls).getLastForegroundNotification());

        module.endCurrentCall();
        // Ending the call emits no JS event, disconnects the call, stops the foreground service
        // and clears show-when-locked on the activity.
        assertEquals(Collections.emptyList(), deliverCommands());
        assertEquals(Connection.STATE_DISCONNECTED, call.getState());
        assertTrue(shadowOf(calls).isForegroundStopped());
        assertFalse(shadowOf(activity.get()).getShowWhenLocked());
    }

    @Test
    public void callAnsweredByTheSystemStopsRinging() {
        Connection call = ring(LOBBY);
        call.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, call.getState());
        assertNull(shadowOf(notifications).getNotification(9));
    }

    @Test
    public void missedDeclinedAndAnsweredElsewhereCallsEnd() throws Exception {
        Connection missed = ring(LOBBY);
        // After 30 seconds of main-looper time the unanswered call has ended, and JS gets one
        // rejected-or-timeout event with device 41.
        List<String> events = Recorded.js(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)));
        assertEquals(Connection.STATE_DISCONNECTED, missed.getState());
        assertNull(shadowOf(notifications).getNotification(9));
        String timeout = "JS event push {\"type\":\"onCallUpdateRequest\",\"content\":{\"data\":{\"actionType\":\"op_intercom_incoming_call_rejected_or_timeout\",\"nativeCallDeviceId\":41}}}";
        assertEquals(Collections.singletonList(timeout), events);

        Connection declined = ring(LOBBY);
        // The first action is Decline, and its intent only queues a command, so deliverCommands
        // both runs it and collects the same event as a timeout.
        shadowOf(notifications).getNotification(9).actions[0].actionIntent.send();
        assertEquals(Collections.singletonList(timeout), deliverCommands());
        assertEquals(Connection.STATE_DISCONNECTED, declined.getState());

        Connection elsewhere = ring(LOBBY);
        // A call answered on another device ends without any JS event.
        messaging.onMessageReceived(message("op_intercom_someone_else_answered_call", "encoded", LOBBY));
        assertEquals(Collections.emptyList(), deliverCommands());
        assertEquals(Connection.STATE_DISCONNECTED, elsewhere.getState());
    }
}
