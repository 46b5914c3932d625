/*
 * Bridges JavaScript calls from React Native to Android system settings, a private key-value
 * store, call control, Firebase Analytics and the access-control core singleton. Most methods
 * forward their arguments to OpenpathMobileAccessCore.getInstance() and settle the supplied
 * Promise with the result, an empty value or a rejection. Several debug and UDP features are
 * reached by looking up declared methods on the core's class by reflection and invoking them.
 * setDeviceToken runs getDeviceToken on a one-off executor thread, which reads the saved token or
 * asks Firebase, and then hands the token to the core. JSON returned by the core is turned into
 * bridge maps by the two recursive converters at the end.
 */
package com.norvevik.mobile.titaniumnative;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norvevik.mobile.MainApplication;
import com.norvevik.mobile.intercom.CallManager;
import com.norvevik.mobile.models.TitaniumAppNotification;
import com.norvevik.mobile.services.ITitaniumNativeStorageService;
import com.norvevik.mobile.services.TitaniumFirebaseService;
import com.norvevik.mobileaccesscore.OpenpathLogging;
import com.norvevik.mobileaccesscore.OpenpathMobileAccessCore;
import com.norvevik.mobileaccesscore.OpenpathServiceException;
import com.norvevik.mobileaccesscore.OpenpathTermsOfUseException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TitaniumNativeModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Builds the threads for setDeviceToken's executor; every thread gets the name given at
     * construction and maximum priority.
     */
    private class TitaniumNativeThreadFactory implements ThreadFactory {
        private final String name;

        public TitaniumNativeThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, name);
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }
    }

    /**
     * Name of the SharedPreferences file shared by getStorageItem, setStorageItem and
     * removeStorageItem; all three open it in MODE_PRIVATE, so only this app can read it.
     */
    private static final String REDUX_PERSIST_FILE = "redux-persist-storage";

    /**
     * The same object passed to the constructor, kept so getDeviceToken can hand a Context to the
     * storage service.
     */
    private final ReactContext context;
    /**
     * One CallManager per module instance; every call-control method below delegates to it.
     */
    private final CallManager callManager;

    /**
     * Links getDeviceToken to setDeviceToken; it receives either a non-empty token or an empty
     * string when none could be obtained.
     */
    private interface DeviceTokenListener {
        void onDeviceToken(String token);
    }

    TitaniumNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        callManager = new CallManager(reactContext);
        // Registers this module for host resume, pause and destroy; the three callbacks at the end
        // of the class are empty.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up in NativeModules by this name, so changing it breaks
        // every JS caller.
        return "TitaniumNativeModule";
    }

    @ReactMethod
    public void killProcess() {
    }

    @ReactMethod
    public void endCurrentCall() {
        callManager.endCurrentCall();
    }

    @ReactMethod
    public void endCall(Integer opvideoDeviceId) {
        callManager.endCall(opvideoDeviceId);
    }

    @ReactMethod
    public void micPermissionEnabled() {
        callManager.micPermissionEnabled();
    }

    /**
     * All four values reach CallManager unchanged; no checks are made here, and JS gets no result
     * back.
     */
    @ReactMethod
    public void answerOrStartOngoingCall(Integer opvideoDeviceId, Integer opvideoIntercomId, String opvideoIntercomName, String userOpal) {
        callManager.answerOrStartOngoingCall(opvideoDeviceId, opvideoIntercomId, opvideoIntercomName, userOpal);
    }

    /**
     * addListener and removeListeners accept the calls React Native's event emitter makes when JS
     * subscribes or unsubscribes; no state is kept for them here.
     */
    @ReactMethod
    public void addListener(String eventName) { }

    @ReactMethod
    public void removeListeners(Integer count) { }

    @ReactMethod
    public void getUserAgent(Promise promise) {
        // Resolves "Titanium/<versionName> (<versionCode>) <http.agent>". For example, versionName
        // 4.2.0 and code 512 give "Titanium/4.2.0 (512) " followed by the system agent. The
        // promise is rejected only when the app's own package cannot be found.
        try {
            String httpAgent = System.getProperty("http.agent");

            PackageInfo packageInfo = getReactApplicationContext().getPackageManager().getPackageInfo(getReactApplicationContext().getPackageName(), 0);
            String currentVersion = packageInfo.versionName + " (" + packageInfo.versionCode + ")";

            String totalAgent = "Titanium/" + currentVersion + " " + httpAgent;
            promise.resolve(totalAgent);
        } catch (PackageManager.NameNotFoundException exception) {
            OpenpathLogging.e("error getting user agent", exception);
            promise.reject(exception);
        }
    }

    @ReactMethod
    public void getAppVersion(Promise promise) {
        String versionName = "";
        try {
            PackageInfo packageInfo = getReactApplicationContext().getPackageManager().getPackageInfo(getReactApplicationContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Unlike getUserAgent, a failed lookup is only logged, and the promise still resolves
            // with an empty string.
            OpenpathLogging.e("error getting app version");
        }
        promise.resolve(versionName);
    }

    @ReactMethod
    public void getAppBuild(Promise promise) {
        String versionCode = "";
        try {
            PackageInfo packageInfo = getReactApplicationContext().getPackageManager().getPackageInfo(getReactApplicationContext().getPackageName(), 0);
            // versionCode is an int, and the "" prefix turns it into a string, so 512 becomes
            // "512" and JS always receives a string.
            versionCode = "" + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            OpenpathLogging.e("error getting app build");
        }
        promise.resolve(versionCode);
    }

    @ReactMethod
    public void showGlobalLocationSettingsPage() {
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Starting an activity from the application context rather than an Activity requires
        // FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK also clears any existing task of that activity before
        // it starts.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getReactApplicationContext().startActivity(i);
    }

    @ReactMethod
    public void showLocationSettingsPage() {
        Intent i;
        // Opens the system app-details screen for the package named in the URI, using the same
        // category and flags as the global location page.
        i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:com.norvevik.mobile"));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getReactApplicationContext().startActivity(i);
    }

    @ReactMethod
    public void showBatteryOptimizationSettingsPage() {
        final Intent intentSetting = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // setFlags replaces all flags with NEW_TASK alone, so unlike the other settings pages, no
        // CLEAR_TASK is applied.
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intentSetting);
    }

    @ReactMethod
    public void showNfcSettingsPage() {
        Intent i = new Intent(Settings.ACTION_NFC_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getReactApplicationContext().startActivity(i);
    }

    @ReactMethod
    public void getStorageItem(String key, Promise promise) {
        // A missing key resolves "" rather than null, so JS cannot tell an absent key from one
        // stored as an empty string.
        String value = getReactApplicationContext()
                .getSharedPreferences(REDUX_PERSIST_FILE, Context.MODE_PRIVATE)
                .getString(key, "");
        promise.resolve(value);
    }

    @ReactMethod
    public void setStorageItem(String key, String value, Promise promise) {
        // commit() writes synchronously on the calling thread, so the value is on disk before the
        // promise resolves.
        getReactApplicationContext()
                .getSharedPreferences(REDUX_PERSIST_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .commit();
        promise.resolve(null); 
    }

    @ReactMethod
    public void removeStorageItem(String key, Promise promise) {
        // Uses the same synchronous commit as setStorageItem; removing a key that is not present
        // changes nothing and still resolves null.
        getReactApplicationContext()
                .getSharedPreferences(REDUX_PERSIST_FILE, Context.MODE_PRIVATE)
                .edit()
                .remove(key)
                .commit();
        promise.resolve(null);
    }

    @ReactMethod
    public void setRssiThreshold(int enterThreshold, int signalSum) {
        // Currently noop.
    }

    @ReactMethod
    public void setTestMode(int type, int value) {
        // Currently noop.
    }

    @ReactMethod
    public void triggerLockdownPlan(int planId, int cached_seconds_to_lock, int accessible_seconds_after_unlocked) {
        // The plan id and both second counts are forwarded unchanged; no range checks are made on
        // this side.
        OpenpathMobileAccessCore.getInstance().triggerLockdownPlan(planId, cached_seconds_to_lock, accessible_seconds_after_unlocked);
    }

    @ReactMethod
    public void revertLockdownPlan(int planId, int cached_seconds_to_lock, int accessible_seconds_after_unlocked) {
        OpenpathMobileAccessCore.getInstance().revertLockdownPlan(planId, cached_seconds_to_lock, accessible_seconds_after_unlocked);
    }

    @ReactMethod
    public void enableNotificationsForItem(String itemType, int itemId, Promise promise) {
        // The enable and disable methods differ only in the boolean they pass; both resolve null
        // once the core call returns.
        OpenpathMobileAccessCore.getInstance().setNotificationsEnabled(true, itemType, itemId);
        promise.resolve(null);
    }

    @ReactMethod
    public void disableNotificationsForItem(String itemType, int itemId, Promise promise) {
        OpenpathMobileAccessCore.getInstance().setNotificationsEnabled(false, itemType, itemId);
        promise.resolve(null);
    }

    @ReactMethod
    public void setStopWithTask(boolean stop, Promise promise) {
        // The flag is inverted: stop=true disables the foreground service, and stop=false enables
        // it.
        OpenpathMobileAccessCore.getInstance().setForegroundServiceEnabled(!stop);
        promise.resolve(null);
    }

    @ReactMethod
    public void getIsForegroundServiceEnabled(Promise promise) {
        promise.resolve(OpenpathMobileAccessCore.getInstance().getIsForegroundServiceEnabled());
    }

    @ReactMethod
    public void batchUnlockItem(String itemType, int itemId, int opal, int lockAction, String unlockPlan) {
        // These batch methods take no Promise, so JS learns nothing about the outcome from the
        // call itself.
        OpenpathMobileAccessCore.getInstance().unlock(itemType, itemId, opal, lockAction);
    }

    @ReactMethod
    public void batchRevertState(int itemId, int opal, int lockAction, String revertPlan) {
        // The item type is fixed, so this path reverts only items of type "entry", whatever the
        // caller intends.
        final String itemType = "entry";
        OpenpathMobileAccessCore.getInstance().revert(itemType, itemId, opal, lockAction);
    }

    @ReactMethod
    public void batchOverrideItem(String itemType, int itemId, int opal, int lockAction, String unlockPlan) {
        OpenpathMobileAccessCore.getInstance().override(itemType, itemId, opal, lockAction);
    }

    @ReactMethod
    public void getActiveUserOpal(Promise promise) {
        promise.resolve(OpenpathMobileAccessCore.getInstance().getUserOpal());
    }

    @ReactMethod
    public void getUserApiTokens(Promise promise) {
        try {
            // Each token pair is copied into a bridge map and then wrapped, so JS receives
            // {apiTokens: {key: token, ...}}. An empty map from the core gives {apiTokens: {}}.
            HashMap<String, String> userApiTokens = OpenpathMobileAccessCore.getInstance().getUserApiTokens();
            WritableMap apiTokens = Arguments.createMap();
            for (String key : userApiTokens.keySet()) {
                apiTokens.putString(key, userApiTokens.get(key));
            }
            WritableMap tokensResult = Arguments.createMap();
            tokensResult.putMap("apiTokens", apiTokens);
            promise.resolve(tokensResult);
        } catch (Exception e) {
            // A service exception rejects with the core's own error code, so JS can branch on it;
            // any other exception rejects with a fixed message used as the code.
            if (e instanceof OpenpathServiceException) {
                OpenpathServiceException openpathException = (OpenpathServiceException) e;
                OpenpathLogging.e("error loading user api token, service not available", e);
                promise.reject(openpathException.getErrorCode(), e);
            } else {
                OpenpathLogging.e("error loading user api tokens", e);
                promise.reject("error loading user api tokens", e);
            }
        }
    }

    @ReactMethod
    public void logVerbose(String message) {
        OpenpathLogging.v(message);
    }

    @ReactMethod
    public void logDebug(String message) {
        OpenpathLogging.d(message);
    }

    @ReactMethod
    public void logInfo(String message) {
        OpenpathLogging.d(message);
    }

    @ReactMethod
    public void logWarning(String message) {
        OpenpathLogging.w(message);
    }

    @ReactMethod
    public void logError(String message) {
        OpenpathLogging.e(message);
    }

    @ReactMethod
    public void logSevere(String message) {
        OpenpathLogging.s(message);
    }

    @ReactMethod
    public void logGetLogFiles(Promise promise) {
        try {
            // Uses the same shape as getUserApiTokens, {logFiles: {key: value}}. Only IOException
            // is caught here, so other exceptions reach the bridge unhandled.
            HashMap<String, String> logFiles = OpenpathMobileAccessCore.getInstance().getLogFiles();
            WritableMap logFilesMap = Arguments.createMap();
            for (String key : logFiles.keySet()) {
                logFilesMap.putString(key, logFiles.get(key));
            }
            WritableMap result = Arguments.createMap();
            result.putMap("logFiles", logFilesMap);
            promise.resolve(result);
        } catch (IOException exception) {
            promise.reject("error getting log files", exception);
        }
    }

    @ReactMethod
    public void setLogLevel(String level, Promise promise) {
        OpenpathMobileAccessCore.getInstance().setLogLevel(level);
        promise.resolve(null);
    }

    @ReactMethod
    public void unlockItem(String itemType, String method, int itemId, int opal, int lockAction, String mobileCredential) {
        try {
            final String methodName = "debugUnlockByMethod";
            // Must match the argument order used in invoke below: itemType, itemId, method, opal,
            // lockAction, which differs from this method's own parameter order.
            final Class[] args = {String.class, int.class, String.class, int.class, int.class};
            // getDeclaredMethod finds only methods declared on the core's runtime class itself,
            // including non-public ones, so setAccessible is needed before invoke. A lookup
            // failure or an exception thrown inside the target is printed and otherwise dropped;
            // JS gets no result.
            Method method2Invoke = OpenpathMobileAccessCore.getInstance().getClass().getDeclaredMethod(methodName, args);
            if (method2Invoke == null) {
                return;
            }
            method2Invoke.setAccessible(true);
            method2Invoke.invoke(OpenpathMobileAccessCore.getInstance(), itemType, itemId, method, opal, lockAction);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void setDisableBatterySaving(boolean disableBatterySaving) {
        try {
            final String methodName = "debugSetDisableBatterySaving";
            // The lookup matches primitive boolean only; a target declared with a Boolean
            // parameter would not be found, and the call would end in the NoSuchMethodException
            // catch.
            final Class[] args = {boolean.class};
            Method method2Invoke = OpenpathMobileAccessCore.getInstance().getClass().getDeclaredMethod(methodName, args);
            if (method2Invoke == null) {
                return;
            }
            method2Invoke.setAccessible(true);
            method2Invoke.invoke(OpenpathMobileAccessCore.getInstance(), disableBatterySaving);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void getDisableBatterySaving(Promise promise) {
        try {
            final String methodName = "debugGetDisableBatterySaving";
            final Class[] args = {};
            Method method2Invoke = OpenpathMobileAccessCore.getInstance().getClass().getDeclaredMethod(methodName, args);
            if (method2Invoke != null) {
                method2Invoke.setAccessible(true);
                // invoke returns Object, and the cast unboxes it. The promise resolves only on
                // this path, and the return skips the reject below.
                promise.resolve((boolean) method2Invoke.invoke(OpenpathMobileAccessCore.getInstance()));
                return;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        // Reached only when the reflective call fails with one of the caught exceptions.
        promise.reject("error getting battery saving disabled");
    }

    @ReactMethod
    public void debugTriggerNearbyEntryNotification() {
        try {
            final String methodName = "debugTriggerNearbyEntryNotification";
            final Class[] args = {};
            Method method2Invoke = OpenpathMobileAccessCore.getInstance().getClass().getDeclaredMethod(methodName, args);
            method2Invoke.setAccessible(true);
            method2Invoke.invoke(OpenpathMobileAccessCore.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void setIsAutoAccountSwitchingEnabled(boolean enabled) {
        OpenpathMobileAccessCore.getInstance().setIsAutoAccountSwitchingEnabled(enabled);
    }

    @ReactMethod
    public void getIsAutoAccountSwitchingEnabled(Promise promise) {
        promise.resolve(OpenpathMobileAccessCore.getInstance().getIsAutoAccountSwitchingEnabled());
    }

    @ReactMethod
    public void restartBluetooth() {
        OpenpathMobileAccessCore.getInstance().restartBluetooth();
    }

    @ReactMethod
    public void getTimeZone(Promise promise) {
        promise.resolve(OpenpathMobileAccessCore.getInstance().getTimeZone());
    }

    @ReactMethod
    public void logFirebaseEvent(String eventName, ReadableArray params) {
        // A null event name or parameter array drops the event without logging.
        if (eventName == null || params == null) {
            return;
        }

        try {
            Bundle firebaseParams = new Bundle();

            // Each element must be a map with string "name" and "value" entries; for example,
            // [{name:"door", value:"12"}] gives a Bundle with door="12". The loop stops at the
            // first null element, so [a, null, b] sends only a.
            for (int i = 0; i < params.size(); i++) {
                ReadableMap param = params.getMap(i);
                if (param == null) {
                    break;
                }
                String name = param.getString("name");
                String value = param.getString("value");
                firebaseParams.putString(name, value);
            }
            // Any exception, from Firebase or from malformed parameters, is logged, and the event
            // is not sent.
            MainApplication.getFirebaseAnalytics().logEvent(eventName, firebaseParams);
        } catch (Exception exception) {
            OpenpathLogging.e("error sending Firebase analytics event", exception);
        }
    }

    @ReactMethod
    public void logFirebaseScreen(String screenName, ReadableArray params) {
        if (screenName == null || params == null) {
            return;
        }

        try {
            Bundle firebaseParams = new Bundle();
            // The screen name goes in first, so a params entry whose name is the SCREEN_NAME key
            // replaces it, because Bundle keys are unique.
            firebaseParams.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);

            for (int i = 0; i < params.size(); i++) {
                ReadableMap param = params.getMap(i);
                if (param == null) {
                    break;
                }
                String name = param.getString("name");
                String value = param.getString("value");
                firebaseParams.putString(name, value);
            }
            // Logged as the standard screen_view event rather than under a custom event name.
            MainApplication.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, firebaseParams);
        } catch (Exception exception) {
            OpenpathLogging.e("error sending Firebase analytics event", exception);
        }
    }

    @ReactMethod
    public void setFirebaseUserId(String userId) {
        try {
            // Errors here and in setFirebaseUserProperty are only logged; JS receives no result.
            MainApplication.getFirebaseAnalytics().setUserId(userId);
        } catch (Exception exception) {
            OpenpathLogging.e("error setting Firebase user id", exception);
        }
    }

    @ReactMethod
    public void setFirebaseUserProperty(String key, String value) {
        try {
            MainApplication.getFirebaseAnalytics().setUserProperty(key, value);
        } catch (Exception exception) {
            OpenpathLogging.e("error setting Firebase user property", exception);
        }
    }

    @ReactMethod
    public void getNfcStatus(Promise promise) {
        promise.resolve(OpenpathMobileAccessCore.getInstance().getNfcStatus());
    }

    /**
     * Uses the token saved in shared preferences when there is one. Only when it is missing or
     * empty does it ask the Firebase service, then save a non-empty answer and pass it on. Errors
     * on either path pass "" to the handler. A successful Firebase answer that is null or empty
     * returns early, and the handler is not called at all.
     */
    private void getDeviceToken(DeviceTokenListener handler) {
        try {
            final ITitaniumNativeStorageService storageService = MainApplication.getStorageService();
            String deviceToken = storageService.getDeviceToken(context, MainApplication.SHARED_PREFERENCES_NAME);
            if (deviceToken == null || deviceToken.isEmpty()) {
                MainApplication.getTitaniumFirebaseService().getDeviceToken(new TitaniumFirebaseService.DeviceTokenListener() {
                    @Override
                    public void onSuccess(String newDeviceToken) {
                        if (newDeviceToken == null || newDeviceToken.isEmpty()) {
                            return;
                        }
                        OpenpathLogging.d("got requested device token " + newDeviceToken.length());
                        // Saved before the handler is notified, so the next call takes the
                        // saved-token branch instead of asking Firebase again.
                        storageService.saveDeviceToken(context, MainApplication.SHARED_PREFERENCES_NAME, newDeviceToken);
                        handler.onDeviceToken(newDeviceToken);
                    }

                    @Override
                    public void onError(Exception exception) {
                        OpenpathLogging.e("got error getting device token", exception);
                        handler.onDeviceToken("");
                    }
                });
            } else {
                OpenpathLogging.d("got saved device token " + deviceToken.length());
                handler.onDeviceToken(deviceToken);
            }
        } catch (Exception exception) {
            // Covers failures while reading storage or starting the Firebase request; the handler
            // is still called, with "".
            OpenpathLogging.e("error", exception);
            handler.onDeviceToken("");
        }
    }

    @ReactMethod
    public void setDeviceToken() {
        try {
            // Each call creates a new single-thread executor, which is shut down after its task
            // completes.
            ExecutorService executor = Executors.newSingleThreadExecutor(new TitaniumNativeThreadFactory("titanium_native_module"));
            Future<Void> responseAsync = executor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception{
                    getDeviceToken(new DeviceTokenListener() {
                        @Override
                        public void onDeviceToken(String deviceToken) {
                            // deviceToken is not null on any path here, because getDeviceToken
                            // passes either a non-empty token or "".
                            OpenpathLogging.d("onDeviceToken = " + deviceToken.length());
                            OpenpathMobileAccessCore.getInstance().setDeviceToken(deviceToken);
                        }
                    });
                    return null;
                }
            });
            OpenpathLogging.d("responseAsync.get() is called");
            // Blocks the calling thread until call() returns. If getDeviceToken went to Firebase,
            // the listener, and so the core's setDeviceToken, may run after this returns.
            // Exceptions from the task surface here as ExecutionException and are logged below.
            responseAsync.get();
            executor.shutdown();
        } catch (Exception e) {
            OpenpathLogging.e("error setting Firebase device token", e);
        }
    }

    @ReactMethod
    public void flushEnqueuedNotifications(Promise promise) {
        // Only notifications the service reports as delivered to JS are dequeued; the rest stay
        // queued for a later flush. The promise resolves null either way.
        for (TitaniumAppNotification appNotification : MainApplication.getAppNotificationService().getAppNotifications()) {
            boolean success = MainApplication.getAppReactNativeService().checkSendEventToJs(appNotification.data, "notificationAction");
            if (success) {
                MainApplication.getAppNotificationService().dequeueAppNotification(appNotification.notificationId);
            }
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void setPushNotificationEventListener(String eventName, Promise promise) {
        try {
            // A failure is only logged, and the promise still resolves, so JS cannot tell whether
            // registration worked; removal below behaves the same way.
            MainApplication.getAppReactNativeService().addListener(eventName);
        } catch (Exception exception) {
            OpenpathLogging.e("error setting push notification event listener", exception);
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void removePushNotificationEventListener(String eventName, Promise promise) {
        try {
            MainApplication.getAppReactNativeService().removeListener(eventName);
        } catch (Exception exception) {
            OpenpathLogging.e("error removing push notification event listener", exception);
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void startUDPClient(String udpHost, int udpPort, Promise promise) {
        try {
            // Calls the core's method reflectively with the host and port. Any failure, including
            // a missing method, is logged, and the promise still resolves null; stopUDPClient
            // follows the same pattern.
            final String methodName = "startUDPClient";
            final Class[] args = {String.class, int.class};
            Method method2Invoke = OpenpathMobileAccessCore.getInstance().getClass().getDeclaredMethod(methodName, args);
            if (method2Invoke != null) {
                method2Invoke.setAccessible(true);
                method2Invoke.invoke(OpenpathMobileAccessCore.getInstance(), udpHost, udpPort);
            }
        } catch (Exception e) {
            OpenpathLogging.e("error starting UPD client");
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void stopUDPClient(Promise promise) {
        try {
            final String methodName = "stopUDPClient";
            final Class[] args = {};
            Method method2Invoke = OpenpathMobileAccessCore.getInstance().getClass().getDeclaredMethod(methodName, args);
            if (method2Invoke != null) {
                method2Invoke.setAccessible(true);
                method2Invoke.invoke(OpenpathMobileAccessCore.getInstance());
            }
        } catch (Exception e) {
            OpenpathLogging.e("error stopping UPD client");
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void getTermsOfUseStatus(int entryId, Promise promise) {
        JSONObject response;
        try {
            // The core's status object is turned into JSON and then into a bridge map by
            // convertJsonToMap. An uninitialised foreground service (IllegalStateException) and
            // terms-of-use errors reject the promise instead.
            response = OpenpathMobileAccessCore
                .getInstance()
                .getTermsOfUseStatus(entryId)
                .toJsonObject();
        } catch (IllegalStateException e) {
            promise.reject("Foreground service is not initialized", e);
            return;
        } catch (OpenpathTermsOfUseException e) {
            promise.reject(e.getMessage(), e);
            return;
        }

        try {
            promise.resolve(convertJsonToMap(response));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @ReactMethod
    public void signTermsOfUse(int entryId, Promise promise) {
        try {
            // Only IllegalStateException is handled here, rejecting with a fixed message;
            // unsignTermsOfUse also rejects with the message of an OpenpathTermsOfUseException.
            OpenpathMobileAccessCore.getInstance().signTermsOfUse(entryId);
        } catch (IllegalStateException e) {
            promise.reject("Foreground service is not initialized", e);
            return;
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void unsignTermsOfUse(int entryId, Promise promise) {
        try {
            OpenpathMobileAccessCore.getInstance().unsignTermsOfUse(entryId);
        } catch (IllegalStateException e) {
            promise.reject("Foreground service is not initialized", e);
            return;
        } catch (OpenpathTermsOfUseException e) {
            promise.reject(e.getMessage(), e);
            return;
        }
        promise.resolve(null);
    }

    /**
     * Walks the object's keys and copies each value by its runtime type, recursing into nested
     * objects and arrays. JSONObject.NULL is matched by identity. Types not listed, such as Long,
     * become strings: {"id":3000000000,"ok":true,"n":null} gives id="3000000000", ok=true and
     * n=null.
     */
    static WritableMap convertJsonToMap(JSONObject json) throws JSONException {
        WritableMap map = new WritableNativeMap();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value == JSONObject.NULL) {
                map.putNull(key);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Mirrors convertJsonToMap element by element and keeps the order; for example, [1, 2.5, "x",
     * null] becomes an int 1, a double 2.5, the string "x" and a null.
     */
    private static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Double) {
                array.pushDouble((Double) value);
            } else if (value instanceof String) {
                array.pushString((String) value);
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    /**
     * Required by LifecycleEventListener; no work is done on resume, pause or destroy.
     */
    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
    }
}
