/*
 * Drives the bridge methods of TitaniumNativeModule and ReactAppShortcutsModule against the
 * shadows configured in AppTestBase and checks each effect through Recorded.calls. That list gets
 * one entry per core, analytics or crash-log call, plus "resolve" or "reject" entries from
 * Recorded.promise, in call order. setUp launches MainActivity with a shortcut intent so that the
 * shortcuts module has a launch action to report, then empties the list so each test's expected
 * list starts with its own first call. startedActivity runs a settings-page method and turns the
 * activity it started into "action [data]".
 */
package com.norvevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.provider.Settings;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.norvevik.mobile.reactappshortcuts.ReactAppShortcutsModule;
import com.norvevik.mobile.titaniumnative.TitaniumNativeModule;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ModulesTest extends AppTestBase {
    private Application app;
    private ActivityController<MainActivity> activity;
    private TitaniumNativeModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Shortcut id 5 with type unlock and userInfo entryId 12 is the launch action that
        // popInitialAction returns in the shortcuts test.
        activity = Robolectric.buildActivity(MainActivity.class, shortcut(5)).setup();
        module = (TitaniumNativeModule) Recorded.module("TitaniumNativeModule");
        // Launching the activity already records calls, and each expected list assumes it starts
        // empty.
        Recorded.calls.clear();
    }

    private Intent shortcut(long id) {
        return new Intent(app, MainActivity.class).putExtra("SHORTCUT_ID", id).putExtra("SHORTCUT_TYPE", "unlock")
                .putExtra("SHORTCUT_USER_INFO", "{\"entryId\":12}");
    }

    private String startedActivity(Runnable r) {
        r.run();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The data URI is appended only when present, so pages started without one compare as the
        // bare action.
        return intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "");
    }

    @Test
    public void appInfoStorageAndSettingsPages() {
        module.getAppVersion(Recorded.promise());
        module.getAppBuild(Recorded.promise());
        module.getUserAgent(Recorded.promise());
        module.setStorageItem("theme", "dark", Recorded.promise());
        module.getStorageItem("theme", Recorded.promise());
        module.removeStorageItem("theme", Recorded.promise());
        module.getStorageItem("theme", Recorded.promise());
        // Version "1.0.0" and build "1" form the user agent "Titanium/1.0.0 (1) " followed by the
        // JVM's http.agent. A set resolves null and a get after the set resolves "dark". After
        // removal, the get resolves an empty string rather than null.
        assertEquals(Arrays.asList("resolve 1.0.0", "resolve 1", "resolve Titanium/1.0.0 (1) " + System.getProperty("http.agent"),
                "resolve null", "resolve dark", "resolve null", "resolve "), Recorded.calls);

        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.norvevik.mobile", startedActivity(module::showLocationSettingsPage));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, startedActivity(module::showGlobalLocationSettingsPage));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, startedActivity(module::showBatteryOptimizationSettingsPage));
        assertEquals(Settings.ACTION_NFC_SETTINGS, startedActivity(module::showNfcSettingsPage));
    }

    @Test
    public void callsReachTheCoreWithTheArgumentsItMeans() {
        // The trailing empty-string argument leaves no trace in the recorded core call, so each
        // entry shows only type, id and the three numbers.
        module.batchUnlockItem("entry", 12, 3, 1, "");
        // batchRevertState takes no type, yet the core call carries "entry".
        module.batchRevertState(12, 3, 1, "");
        module.batchOverrideItem("reader", 7, 3, 1, "");
        module.triggerLockdownPlan(4, 3, 1);
        module.revertLockdownPlan(4, 3, 1);
        module.enableNotificationsForItem("entry", 12, Recorded.promise());
        module.disableNotificationsForItem("reader", 7, Recorded.promise());
        // setStopWithTask(true) reaches the core inverted, as setForegroundServiceEnabled false.
        module.setStopWithTask(true, Recorded.promise());
        module.setIsAutoAccountSwitchingEnabled(true);
        module.restartBluetooth();
        module.setLogLevel("debug", Recorded.promise());
        // The core receives the method name "cloud" after the id, not before it.
        module.unlockItem("entry", "cloud", 12, 3, 1, "");
        module.setDisableBatterySaving(true);
        module.getDisableBatterySaving(Recorded.promise());
        module.debugTriggerNearbyEntryNotification();
        module.startUDPClient("127.0.0.1", 9000, Recorded.promise());
        module.stopUDPClient(Recorded.promise());
        module.getActiveUserOpal(Recorded.promise());
        // setDeviceToken takes no argument and passes the core the token stored here, so the save
        // has to come first.
        MainApplication.getStorageService().saveDeviceToken(app, MainApplication.SHARED_PREFERENCES_NAME, "token-1");
        module.setDeviceToken();
        activity.get().onRequestPermissionsResult(1, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{0});
        activity.newIntent(new Intent("op_notification_tap"));
        // The entries follow the order of the calls above. Methods given a promise add a "resolve"
        // right after their core call, while setIsAutoAccountSwitchingEnabled, restartBluetooth
        // and setDisableBatterySaving add none.
        assertEquals(Arrays.asList("unlock entry 12 3 1", "revert entry 12 3 1", "override reader 7 3 1", "triggerLockdownPlan 4 3 1",
                "revertLockdownPlan 4 3 1", "setNotificationsEnabled true entry 12", "resolve null", "setNotificationsEnabled false reader 7",
                "resolve null", "setForegroundServiceEnabled false", "resolve null", "setIsAutoAccountSwitchingEnabled true", "restartBluetooth",
                "setLogLevel debug", "resolve null", "debugUnlockByMethod entry 12 cloud 3 1", "debugSetDisableBatterySaving true", "resolve true",
                "debugTriggerNearbyEntryNotification", "startUDPClient 127.0.0.1 9000", "resolve null", "stopUDPClient", "resolve null",
                "resolve opal-1", "setDeviceToken token-1", "permissions 1 android.permission.ACCESS_FINE_LOCATION 0", "onNewIntent op_notification_tap"), Recorded.calls);
    }

    @Test
    public void analyticsNfcStatusAndCoreErrors() {
        WritableNativeArray params = new WritableNativeArray();
        WritableNativeMap param = new WritableNativeMap();
        param.putString("name", "door");
        param.putString("value", "front");
        params.pushMap(param);
        // Each name/value map in the array becomes one bundle entry, so door=front.
        module.logFirebaseEvent("door_opened", params);
        // A screen is logged as the event screen_view, with screen_name set to the given name next
        // to the same parameters.
        module.logFirebaseScreen("Doors", params);
        module.setFirebaseUserId("user-1");
        module.setFirebaseUserProperty("org", "7");
        // A PromiseImpl is used here instead of Recorded.promise, so the NFC result is checked for
        // identity with the core's value and adds nothing to Recorded.calls.
        module.getNfcStatus(new PromiseImpl(v -> assertSame(Recorded.Core.NFC, v[0]), v -> fail()));
        // No foreground service is running in this test, so both terms-of-use calls reject with
        // the same JSON code and message.
        module.getTermsOfUseStatus(3, Recorded.promise());
        module.signTermsOfUse(3, Recorded.promise());
        assertEquals(Arrays.asList("logEvent door_opened Bundle[{door=front}]", "logEvent screen_view Bundle[{screen_name=Doors, door=front}]",
                "setUserId user-1", "setUserProperty org 7",
                "reject {\"code\":\"Foreground service is not initialized\",\"message\":\"Foreground service is null\"}",
                "reject {\"code\":\"Foreground service is not initialized\",\"message\":\"Foreground service is null\"}"), Recorded.calls);
    }

    @Test
    public void shortcutsAreSetClearedAndReported() {
        ReactAppShortcutsModule shortcuts = (ReactAppShortcutsModule) Recorded.module("ReactAppShortcuts");
        // The first pop returns the launch shortcut's type and userInfo, with null title and icon
        // because the launch intent had none. The second pop resolves null, since the action is
        // handed out once.
        shortcuts.popInitialAction(Recorded.promise());
        shortcuts.popInitialAction(Recorded.promise());
        shortcuts.isSupported(args -> Recorded.add("callback", args[0], args[1]));
        assertEquals(Arrays.asList("resolve {\"type\":\"unlock\",\"title\":null,\"icon\":null,\"userInfo\":{\"entryId\":12}}", "resolve null", "callback null true"), Recorded.calls);

        WritableNativeMap item = new WritableNativeMap();
        item.putString("type", "unlock");
        item.putString("title", "Front door");
        item.putString("icon", "shortcut_lock_icon");
        item.putMap("userInfo", new WritableNativeMap());
        WritableNativeArray items = new WritableNativeArray();
        items.pushMap(item);
        WritableNativeMap withoutUserInfo = new WritableNativeMap();
        withoutUserInfo.putString("type", "lock");
        withoutUserInfo.putString("title", "Back door");
        withoutUserInfo.putString("icon", "shortcut_lock_icon");
        items.pushMap(withoutUserInfo);
        // The second item has no userInfo, and its shortcut intent still gets "{}" as
        // SHORTCUT_USER_INFO.
        shortcuts.setShortcutItems(items);
        List<ShortcutInfo> set = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals("Front door", set.get(0).getShortLabel());
        assertEquals("{}", set.get(1).getIntent().getStringExtra("SHORTCUT_USER_INFO"));
        assertEquals("unlock", set.get(0).getIntent().getStringExtra("SHORTCUT_TYPE"));
        shortcuts.clearShortcutItems();
        assertTrue(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());

        // After start, a new shortcut intent reaches JS as a quickActionShortcut event with the
        // same map that popInitialAction returned.
        shortcuts.start();
        assertEquals(Collections.singletonList("JS event quickActionShortcut {\"type\":\"unlock\",\"title\":null,\"icon\":null,\"userInfo\":{\"entryId\":12}}"),
                Recorded.js(() -> activity.newIntent(shortcut(6))));
    }
}
