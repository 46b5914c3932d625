/*
 * Robolectric shadows for FirebaseAnalytics, FirebaseCrashlytics and OpenpathMobileAccessCore
 * replace the real methods with ones that append a line per call to the shared static calls list,
 * and tests then compare that list with expected strings. promise() sends a React promise's
 * settlement into the same list. js() captures the "JS event" lines printed to standard output
 * while a block runs. module() fetches a native module from the running MainApplication's React
 * context. add only appends, so entries stay until something outside this class clears the list.
 */
package com.norvevik.mobile;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norvevik.mobileaccesscore.OpenpathMobileAccessCore;
import com.norvevik.mobileaccesscore.OpenpathNfcStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Test helpers: shadows that record what the app hands to Firebase and to the access core, and the JS side. */
public class Recorded {
    /**
     * Shared by every shadow below and by promise(), with entries in call order; it is a plain
     * ArrayList with no synchronization.
     */
    public static final List<String> calls = new ArrayList<>();

    /**
     * Turns each part into text with String.valueOf and joins the parts with single spaces, so
     * add("unlock", "entry", 31, 1, 10000) records "unlock entry 31 1 10000" and a null part
     * appears as "null".
     */
    static void add(Object... parts) {
        calls.add(Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(" ")));
    }

    /** The lines "JS event <name> <payload>" that the React Native stand-in prints while r runs. */
    public static List<String> js(Runnable r) {
        // The original stream is kept so the finally block can restore it even when r throws; the
        // exception still propagates in that case and nothing is returned.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, so each println lands in the buffer as it is written.
        System.setOut(new PrintStream(bytes, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        // Splitting on "\n" leaves any carriage return at the end of a line. Only lines starting
        // with "JS event" are kept, in the order they were printed.
        return Arrays.stream(bytes.toString().split("\n")).filter(l -> l.startsWith("JS event")).collect(Collectors.toList());
    }

    /** A promise as JS holds it: what it settles with is added to the calls. */
    public static PromiseImpl promise() {
        // Only the first argument of each settlement is recorded, giving "resolve <value>" or
        // "reject <first argument>"; a settlement with no arguments would fail on v[0].
        return new PromiseImpl(v -> add("resolve", v[0]), v -> add("reject", v[0]));
    }

    /**
     * Needs the application under test to be MainApplication and its React instance to have
     * created a context already; name is the module's registered name.
     */
    public static NativeModule module(String name) {
        return ((MainApplication) org.robolectric.RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getNativeModule(name);
    }

    /**
     * While this shadow is active, analytics calls are recorded instead of reaching Firebase, and
     * the Bundle is recorded through its toString.
     */
    @Implements(FirebaseAnalytics.class)
    public static class Analytics {
        @Implementation public void logEvent(String name, Bundle params) { add("logEvent", name, params); }
        @Implementation public void setUserProperty(String name, String value) { add("setUserProperty", name, value); }
        @Implementation public void setUserId(String id) { add("setUserId", id); }
    }

    @Implements(FirebaseCrashlytics.class)
    public static class Crashlytics {
        @Implementation public void log(String message) { add("log", message); }
        /**
         * Only the message is kept, so an exception without one records "recordException null".
         */
        @Implementation public void recordException(Throwable e) { add("recordException", e.getMessage()); }
    }

    @Implements(OpenpathMobileAccessCore.class)
    public static class Core {
        /**
         * Every getNfcStatus call returns this same instance.
         */
        static final OpenpathNfcStatus NFC = new OpenpathNfcStatus(true, true, false);
        @Implementation public OpenpathNfcStatus getNfcStatus() { return NFC; }
        /**
         * Each request method records its name followed by its arguments in declaration order, so
         * triggerLockdownPlan(41, 5, 10000) becomes "triggerLockdownPlan 41 5 10000".
         */
        @Implementation public void unlock(String type, int id, int batchId, int retry) { add("unlock", type, id, batchId, retry); }
        @Implementation public void revert(String type, int id, int batchId, int retry) { add("revert", type, id, batchId, retry); }
        @Implementation public void override(String type, int id, int batchId, int retry) { add("override", type, id, batchId, retry); }
        @Implementation public void triggerLockdownPlan(int plan, int batchId, int retry) { add("triggerLockdownPlan", plan, batchId, retry); }
        @Implementation public void revertLockdownPlan(int plan, int batchId, int retry) { add("revertLockdownPlan", plan, batchId, retry); }
        @Implementation public void setNotificationsEnabled(boolean on, String type, int id) { add("setNotificationsEnabled", on, type, id); }
        @Implementation public void setForegroundServiceEnabled(boolean on) { add("setForegroundServiceEnabled", on); }
        @Implementation public void setIsAutoAccountSwitchingEnabled(boolean on) { add("setIsAutoAccountSwitchingEnabled", on); }
        @Implementation public void restartBluetooth() { add("restartBluetooth"); }
        @Implementation public void setLogLevel(String level) { add("setLogLevel", level); }
        @Implementation public void setDeviceToken(String token) { add("setDeviceToken", token); }
        /**
         * Records only the first permission and the first result, so empty arrays would throw
         * here.
         */
        @Implementation public void onRequestPermissionResult(int code, String[] permissions, int[] results) { add("permissions", code, permissions[0], results[0]); }
        /**
         * Records just the intent's action; a null intent would throw.
         */
        @Implementation public void onNewIntent(Intent intent) { add("onNewIntent", intent.getAction()); }
        @Implementation protected void debugUnlockByMethod(String type, int id, String method, int batchId, int retry) { add("debugUnlockByMethod", type, id, method, batchId, retry); }
        @Implementation protected void debugSetDisableBatterySaving(boolean disable) { add("debugSetDisableBatterySaving", disable); }
        /**
         * Returns a fixed true; an earlier debugSetDisableBatterySaving call is only recorded and
         * does not change this answer.
         */
        @Implementation protected boolean debugGetDisableBatterySaving() { return true; }
        @Implementation protected void debugTriggerNearbyEntryNotification() { add("debugTriggerNearbyEntryNotification"); }
        @Implementation protected void startUDPClient(String host, int port) { add("startUDPClient", host, port); }
        @Implementation protected void stopUDPClient() { add("stopUDPClient"); }
        /**
         * Returns a fixed user opal, which tests can match against.
         */
        @Implementation public String getUserOpal() { return "opal-1"; }
    }
}
