/*
 * Drives OpenpathMobileAccessCore as an app would: the singleton is initialised against a
 * foreground service that Robolectric has started and bound, and a proxy event handler records the
 * arguments of the last call to each handler method. Answers come from service threads, so await
 * advances the main looper and polls the record until the named event shows up. Tests cover the
 * notification settings, status queries and broadcasts, requests made with no user, stored
 * settings, log files, incoming intents and teardown. Every test ends by stopping the process
 * lifecycle and destroying the singleton, so the next test can init a fresh core.
 */
package com.norvevik.mobileaccesscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenpathMobileAccessCoreTest {
    /**
     * The user id is both the active user's value and the suffix of that user's own preferences
     * file.
     */
    private static final String OPAL = "op:user:7";
    private Application app;
    private ServiceController<OpenpathForegroundService> controller;
    private OpenpathMobileAccessCore core;
    // handler method name -> arguments of its last call
    private final Map<String, Object[]> events = new ConcurrentHashMap<>();

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // Destroying the singleton makes the next getInstance return a new core, as the last test
        // confirms.
        OpenpathMobileAccessCore.getInstance().destroy();
    }

    // Starts the service as the system would, then has the core bind to it through init.
    private void start(boolean withUser) {
        if (withUser) {
            // With no active user saved, the service starts with no user, which the no-user tests
            // depend on.
            app.getSharedPreferences("titanium-preferences", 0).edit().putString("activeUserOpal", OPAL).commit();
            app.getSharedPreferences("titanium-preferences-" + OPAL, 0).edit().putString("userOpal", OPAL)
                    .putString("env", "dev").putString("heliumEndpoint", "https://127.0.0.1:9").commit();
        }
        // create then startCommand is how the system starts the service, and start runs before the
        // core binds.
        controller = Robolectric.buildService(OpenpathForegroundService.class).create().startCommand(0, 1);
        // Robolectric hands this binder to any bindService call for the service's component, so
        // init connects to the instance this test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenpathForegroundService.class), controller.get().onBind(new Intent()));
        core = OpenpathMobileAccessCore.getInstance();
        core.init(app, (OpenpathMobileAccessCore.OpenpathEventHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {OpenpathMobileAccessCore.OpenpathEventHandler.class}, (proxy, method, args) -> {
                    events.put(method.getName(), args == null ? new Object[0] : args);
                    // Returning null from a method with a boolean or int return type would fail on
                    // unboxing, so those types get false and 0 instead.
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
                }));
        // Idling the main looper delivers the bind and init callbacks queued by init.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The service works on its own handler threads, so answers arrive a little later; the clock
    // that their delayed tasks wait for moves on with the main looper.
    private Object[] await(String event) throws InterruptedException {
        // Each turn waits 20 ms of real time and moves the looper clock by 100 ms, so with 100
        // turns the wait gives up after about 2 s of real time and 10 s of looper time.
        for (int i = 0; i < 100 && !events.containsKey(event); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(event + " not received", events.containsKey(event));
        return events.get(event);
    }

    private void moveToForeground() {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Test
    public void initStartsBindsPostsForegroundNotificationAndReportsInit() throws Exception {
        // configure comes before start, so the notification posted during init uses these
        // resources; the title is a string resource and the icon a drawable.
        OpenpathMobileAccessCore.getInstance().configure(new OpenpathConfig.Builder()
                .foregroundNotification(R.string.op_foreground_service_open_app_button, R.drawable.ic_notification_icon_trans).build());
        start(true);
        await("onInit");
        // The foreground notification is posted from a service thread, so the test polls for it
        // for up to 5 s.
        for (int i = 0; i < 100 && shadowOf(controller.get()).getLastForegroundNotification() == null; i++) {
            Thread.sleep(50);
        }
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(app.getString(R.string.op_foreground_service_open_app_button),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_notification_icon_trans, notification.getSmallIcon().getResId());
    }

    @Test
    public void statusCallsAnswerAndStateChangesReachTheHandler() throws Exception {
        start(false);
        assertNull(core.getNfcStatus().error);
        assertEquals("0.5.0", core.getSdkVersion().version);
        // Three authorization statuses are returned, and the error list is not empty for a device
        // with no user.
        assertEquals(3, core.getAuthorizationStatuses().size());
        assertFalse(core.getErrors().isEmpty());
        assertEquals(java.time.ZoneId.systemDefault().toString(), core.getTimeZone());
        core.requestAudioFocus();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Asking for "bluetooth" makes the core request a runtime permission from the given
        // activity.
        core.requestAuthorization(activity, "bluetooth");
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        app.sendBroadcast(new Intent(AudioManager.ACTION_MICROPHONE_MUTE_CHANGED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The four broadcasts and the move to foreground are followed by waits for five handler
        // events, one per status.
        moveToForeground();
        for (String event : new String[] {"onBluetoothStatusChanged", "onLocationStatusChanged", "onSoundStatusChanged",
                "onInternetStatusChanged", "onNotificationStatusChanged"}) {
            await(event);
        }
        // The microphone starts unmuted, so the first sound status reports it on. The old record
        // is then removed so await waits for the next status.
        assertTrue(((OpenpathSoundStatus) events.get("onSoundStatusChanged")[0]).isMicrophoneOn);
        events.remove("onSoundStatusChanged");
        app.getSystemService(AudioManager.class).setMicrophoneMute(true);
        app.sendBroadcast(new Intent(AudioManager.ACTION_MICROPHONE_MUTE_CHANGED));
        assertFalse(((OpenpathSoundStatus) await("onSoundStatusChanged")[0]).isMicrophoneOn);
    }

    @Test
    public void withoutUserRequestsAnswerWithOpCodeTexts() throws Exception {
        start(false);
        // With no user saved, each request answers with a non-200 code and texts taken from
        // OpCodeMessages for its error code.
        core.unlock("entry", 5, 11, 200);
        core.revert("entry", 5, 12, 200);
        core.override("entry", 6, 13, 200);
        assertOpCodeAnswers("onUnlockResponse", "onRevertResponse", "onOverrideResponse");
        // With the service not bound the core answers by itself.
        core.destroy();
        // Declaring the service unbindable makes the second init run without a bound service, so
        // the lockdown requests show the core answering by itself.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, OpenpathForegroundService.class));
        start(false);
        core.triggerLockdownPlan(9, 14, 200);
        core.revertLockdownPlan(9, 15, 200);
        assertOpCodeAnswers("onTriggerLockdownPlanResponse", "onRevertLockdownPlanResponse");
        // Asking for tokens with no bound service throws rather than returning a value.
        assertThrows(OpenpathServiceException.class, () -> core.getUserApiTokens());
    }

    private void assertOpCodeAnswers(String... names) throws Exception {
        for (String name : names) {
            OpenpathRequestResponse response = (OpenpathRequestResponse) await(name)[0];
            // The message must equal the result text for the error code, and the hint must equal
            // the tip text built for the same code.
            assertTrue(response.statusCode != 200);
            assertEquals(OpCodeMessages.getOpCodeResultText(response.errorCode, app, false), response.message);
            assertEquals(OpCodeMessages.getOpCodeTipText(response.errorCode, null, null, app, true), response.fullHint);
        }
    }

    @Test
    public void foregroundServiceAndAutoAccountSwitchingKeepWhatWasSet() {
        start(false);
        // Each setter is read back straight away through its getter, in both directions.
        core.setForegroundServiceEnabled(false);
        assertFalse(core.getIsForegroundServiceEnabled());
        core.setForegroundServiceEnabled(true);
        assertTrue(core.getIsForegroundServiceEnabled());
        core.setIsAutoAccountSwitchingEnabled(true);
        assertTrue(core.getIsAutoAccountSwitchingEnabled());
        core.setIsAutoAccountSwitchingEnabled(false);
        assertFalse(core.getIsAutoAccountSwitchingEnabled());
    }

    @Test
    public void itemSettingsAreStoredPerItemAndErrorNotificationsShowForFailedUnlocks() throws Exception {
        start(true);
        core.setNotificationsEnabled(false, "reader", 3);
        core.setNotificationsEnabled(true, "entry", 5);
        SharedPreferences prefs = app.getSharedPreferences("titanium-preferences-" + OPAL, 0);
        // Per-item settings are stored in the user's preferences under "<type>-notification-<id>";
        // for example, reader 3 becomes "reader-notification-3".
        assertFalse(prefs.getBoolean("reader-notification-3", true));
        assertTrue(prefs.getBoolean("entry-notification-5", false));
        core.enableErrorNotificationsForItem(true, "entry", 5);
        core.unlock("entry", 5, 21, 200);
        await("onUnlockResponse");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // With error notifications on for entry 5, a failed unlock posts notification 0 from a
        // service thread, so the test polls for up to 2 s.
        for (int i = 0; i < 40 && shadowOf(manager).getNotification(0) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(shadowOf(manager).getNotification(0));
        core.enableErrorNotificationsForItem(false, "entry", 5);
        manager.cancelAll();
        // The old record is removed so await waits for the second unlock's answer, not the first.
        events.remove("onUnlockResponse");
        core.unlock("entry", 5, 22, 200);
        await("onUnlockResponse");
        // The 200 ms wait gives a notification time to appear if one were still posted once error
        // notifications are off.
        Thread.sleep(200);
        assertNull(shadowOf(manager).getNotification(0));
    }

    @Test
    public void logLevelIsSetAndLogFilesAreReturned() throws Exception {
        start(false);
        core.setLogLevel("Info");
        String text = "";
        // The log level change is itself logged, and the test polls the file text for up to 2.5 s
        // until that line shows up.
        for (int i = 0; i < 50 && !text.contains("set log level to Info"); i++) {
            Thread.sleep(50);
            text = String.join("", core.getLogFiles().values());
        }
        assertTrue(text.contains("set log level to Info"));
    }

    @Test
    public void intentsPermissionResultsAndDestroy() throws Exception {
        Intent early = new Intent(NotificationAction.DISABLE_SERVICE.getIntentFilter()).putExtra("action", "disable_service");
        // An intent given before init is held and handled during init, which strips its "action"
        // extra.
        OpenpathMobileAccessCore.getInstance().onNewIntent(early);
        start(false);
        assertFalse(early.hasExtra("action"));
        moveToForeground();
        await("onBluetoothStatusChanged");
        core.onNewIntent(new Intent(NotificationAction.DISABLE_SERVICE.getIntentFilter()).putExtra("action", "disable_service"));
        // After the move to foreground, a disable-service intent reaches the handler as a
        // notification-action click carrying its action name.
        assertEquals("disable_service", await("onNotificationActionClicked")[0]);
        events.remove("onLocationStatusChanged");
        // A permission result for this request code, even with empty arrays, brings a new location
        // status.
        core.onRequestPermissionResult(51363, new String[0], new int[0]);
        await("onLocationStatusChanged");
        core.destroy();
        // destroy unbinds exactly the one connection made by init and replaces the singleton.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNotSame(core, OpenpathMobileAccessCore.getInstance());
    }
}
