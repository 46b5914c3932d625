/*
 * Runs the app under Robolectric from a text file of steps. Each line is expanded by the cloud
 * object, split into a kind and its arguments, and handed to step, which plays a device-side
 * event: a JS or core call, a push message, an intent, a notification tap, a location, or a reader
 * coming near. After each step, settle runs the main looper and passes on what the app asked
 * Android for, such as started services and activities, incoming calls and permission requests. It
 * then prints notifications, reader requests and shortcut changes. The readers, advertising,
 * services, shown and shortcuts fields carry state across steps, so each settle prints only what
 * changed.
 */
package com.norvevik.mobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.norvevik.mobile.MainActivity;
import com.norvevik.mobile.MainApplication;
import com.norvevik.mobile.intercom.TitaniumCallConnectionService;
import com.norvevik.mobile.services.TitaniumFirebaseMessagingService;
import com.norvevik.mobileaccesscore.OpenpathConfig;
import com.norvevik.mobileaccesscore.OpenpathMobileAccessCore;
import com.norvevik.standin.CloudState;
import com.norvevik.standin.StandInCloud;
import com.norvevik.standin.StandInReader;

import androidkeystore.AndroidKeyStoreProvider;
import androidx.startup.InitializationProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: the app runs under Robolectric (MainApplication from the manifest, MainActivity
 * created and resumed), and this plays the host's part for the steps file named by -Dsteps
 * (see examples/app.steps), printing each result. JS events are printed by the React Native
 * stand-in as they are emitted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Telecom.class)
public class Start {
    /** Telecom, as the device's: it permits the app's self-managed incoming calls. */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        @Implementation
        protected boolean isIncomingCallPermitted(PhoneAccountHandle phoneAccountHandle) {
            return true;
        }
    }

    private Application app;
    private ActivityController<MainActivity> activity;
    /**
     * The one call connection service: run registers it with the telecom shadow, and settle hands
     * it started-service intents and new connections instead of creating another instance.
     */
    private TitaniumCallConnectionService callService;
    private TitaniumFirebaseMessagingService messagingService;
    /**
     * Other services, created once per class by service() and reused on every later start. State
     * kept in them, such as the location service read by the location step, therefore lives across
     * steps.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Notifications printed so far, keyed by id as a string. printNotifications compares against
     * it by identity, and tap looks up its id here.
     */
    private final Map<String, Notification> shown = new HashMap<>();
    /**
     * Short labels of the dynamic shortcuts last printed; settle prints the list again only when
     * it differs.
     */
    private List<String> shortcuts = new ArrayList<>();
    /**
     * How many records of the telecom shadow's incoming-call list settle has handled. The list
     * only grows, so this is the index of the next unhandled call; it also numbers the calls
     * call1, call2 and so on.
     */
    private int callsTaken;
    /**
     * Incremented before each onStartCommand, so the first start gets id 1.
     */
    private int startId;
    // the stand-in readers near the device, with the RSSI and touch request id (-1: none) they advertise
    private final Map<Integer, StandInReader> readers = new HashMap<>();
    /**
     * Only readers put here by a ble step advertise. A wifi reader sits in readers but not here,
     * and gone removes an id from both maps.
     */
    private final Map<Integer, int[]> advertising = new HashMap<>();
    /**
     * The last permission request already answered by settle. It is compared by identity, so each
     * request is granted only once.
     */
    private ShadowActivity.PermissionsRequest permissionRequest;

    /**
     * Used by describe for objects without a readable toString. Throwables print as their
     * toString, and org.json values are reparsed so they appear as JSON and not as their internal
     * fields.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Throwable.class, (JsonSerializer<Throwable>) (e, type, c) -> new JsonPrimitive(e.toString()))
            .registerTypeAdapter(JSONObject.class, (JsonSerializer<JSONObject>) (j, type, c) -> JsonParser.parseString(j.toString()))
            .registerTypeAdapter(JSONArray.class, (JsonSerializer<JSONArray>) (j, type, c) -> JsonParser.parseString(j.toString()))
            .create();
    private StandInCloud cloud;

    @Test
    public void run() throws Exception {
        // Android's runtime: the default handler under the app's own (Crashlytics) prints an uncaught exception; on the JVM
        // there is none and Crashlytics would end the run with System.exit.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.out.println("  FATAL EXCEPTION in thread " + thread.getName() + " (a device would end the app here):");
            e.printStackTrace(System.out);
        });
        // Installed before the services and the activity are set up, so their startup code already
        // runs with it in place.
        AndroidKeyStoreProvider.install();
        cloud = new StandInCloud("dev", 1);
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the app's permission checks at start pass without a request; later
        // requests are answered in settle.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The default adapter reports Bluetooth on, so code that checks the adapter state before
        // scanning goes ahead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Android creates the manifest's content providers at process start (Robolectric's tests do not): androidx.startup's
        // sets up ProcessLifecycleOwner, which tells the core whether the app is in the foreground.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // setConnectionService on the next line needs this created instance, and the same instance
        // is used later by settle.
        callService = Robolectric.setupService(TitaniumCallConnectionService.class);
        shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setConnectionService(callService);
        messagingService = Robolectric.setupService(TitaniumFirebaseMessagingService.class);
        // setup() takes the activity through create, start and resume, the state the foreground
        // and background steps move it from.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("app started: MainApplication created, MainActivity created and resumed");
        // Lets work posted during startup run, and prints what it produced, before the first step.
        settle();
        // Without -Dsteps, the file examples/app.steps relative to the working directory is read.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps", "examples/app.steps")))) {
            // expand runs first, so a line whose expansion is empty or starts with # is skipped as
            // well.
            line = cloud.expand(line.trim());
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits at the first whitespace run only, so "js Mod.call [1, "a b"]" gives kind js
            // and the rest unchanged.
            String[] parts = line.split("\\s+", 2);
            try {
                step(parts[0], parts.length > 1 ? parts[1] : "");
            } catch (Exception e) {
                // A failing step is printed and the run goes on. When the method ran by
                // reflection, the cause is the exception the invoked method threw.
                System.out.println("  error: " + (e.getCause() != null ? e.getCause() : e));
            }
            // Runs after failed steps too, so work a step started before failing is still handed
            // on.
            settle();
        }
        // Readers still near the device are stopped before the cloud is closed.
        readers.values().forEach(StandInReader::stop);
        cloud.close();
    }

    private void step(String kind, String args) throws Exception {
        switch (kind) {
            // Arguments are "Module.method [json args]". The module is looked up by name in the
            // current React context, and a missing JSON array means no arguments; an unknown
            // module comes back null and invoke reports it.
            case "js": {
                String[] call = args.split("\\s+", 2);
                String[] name = call[0].split("\\.");
                NativeModule module = ((MainApplication) app).getReactNativeHost().getReactInstanceManager()
                        .getCurrentReactContext().getNativeModule(name[0]);
                invoke(module, name[1], new JSONArray(call.length > 1 ? call[1] : "[]"));
                break;
            }
            case "core": {
                String[] call = args.split("\\s+", 2);
                // init first creates and binds the core's foreground service, so when init binds
                // to it the shadow returns that service's binder.
                if (call[0].equals("init")) bindForegroundService();
                invoke(OpenpathMobileAccessCore.getInstance(), call[0], new JSONArray(call.length > 1 ? call[1] : "[]"));
                break;
            }
            case "fcm": {
                // The JSON {data, notification} is turned into the Bundle that a RemoteMessage is
                // built from: data values as strings under their own keys, and notification keys
                // under the gcm.n. prefix next to gcm.n.e set to 1.
                JSONObject message = new JSONObject(args);
                Bundle bundle = new Bundle();
                JSONObject data = message.optJSONObject("data");
                // A missing data object gives an empty iterator, so only notification entries are
                // set.
                for (Iterator<String> keys = data == null ? new ArrayList<String>().iterator() : data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    bundle.putString(key, data.getString(key));
                }
                JSONObject notification = message.optJSONObject("notification");
                if (notification != null) {
                    bundle.putString("gcm.n.e", "1");
                    for (Iterator<String> keys = notification.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        bundle.putString("gcm.n." + key, notification.getString(key));
                    }
                }
                messagingService.onMessageReceived(new RemoteMessage(bundle));
                break;
            }
            case "token":
                messagingService.onNewToken(args);
                break;
            case "intent":
                // Started with NEW_TASK, as from outside an activity. settle then delivers it to
                // the existing MainActivity as a new intent.
                app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtras(toBundle(new JSONObject(args.isEmpty() ? "{}" : args))));
                break;
            case "call": {
                String[] call = args.split("\\s+", 2);
                // The first word goes as the "command" extra, and the optional JSON object adds
                // further extras. settle delivers the start to callService.
                app.startService(new Intent(app, TitaniumCallConnectionService.class).putExtra("command", call[0])
                        .putExtras(toBundle(new JSONObject(call.length > 1 ? call[1] : "{}"))));
                break;
            }
            case "tap": {
                // "ID [action title]": the content intent is sent unless an action's title matches
                // the second word, ignoring case. With several matches the last one wins.
                String[] tap = args.split("\\s+", 2);
                Notification n = shown.get(tap[0]);
                PendingIntent intent = n.contentIntent;
                for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                    if (tap.length > 1 && action.title.toString().equalsIgnoreCase(tap[1])) intent = action.actionIntent;
                }
                intent.send();
                break;
            }
            case "permissions": {
                // "[requestCode, permission...]": every result is 0,
                // PackageManager.PERMISSION_GRANTED. For example, [5, "a", "b"] passes code 5, two
                // permissions and two granted results.
                JSONArray a = new JSONArray(args);
                String[] permissions = new String[a.length() - 1];
                int[] results = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) permissions[i] = a.getString(i + 1);
                activity.get().onRequestPermissionsResult(a.getInt(0), permissions, results);
                break;
            }
            case "cloud":
                cloud.step(args);
                break;
            case "wait":
                // The main looper's clock moves on in steps of 100 ms; background threads get a tenth of it in real time.
                for (long ms = 0; ms < Double.parseDouble(args) * 1000; ms += 100) {
                    // Each tick also sends one advertisement per nearby reader. "wait 0.25" runs
                    // three ticks (ms 0, 100, 200 are below 250), which is 300 ms of looper time.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    advertise();
                    Thread.sleep(10);
                }
                break;
            case "reader":
                reader(args.split("\\s+"));
                break;
            case "background":
                // pause then stop, the lifecycle of an app leaving the screen.
                activity.pause().stop();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the process is in background once no activity is started for 700 ms
                break;
            case "foreground":
                // restart then resume, from the stopped state that the background step leaves.
                activity.restart().resume();
                break;
            case "location": {
                // The device's location provider: a fix to the callback that the core's location service registered.
                String[] fix = args.split("\\s+");
                Location location = new Location("fused");
                location.setLatitude(Double.parseDouble(fix[0]));
                location.setLongitude(Double.parseDouble(fix[1]));
                // Accuracy is 10 when no third value is given, so "location 52.1 4.3" gives
                // accuracy 10.
                location.setAccuracy(fix.length > 2 ? Float.parseFloat(fix[2]) : 10);
                location.setTime(System.currentTimeMillis());
                // Both the wall-clock and the elapsed-realtime stamps are set, so code that checks
                // a location's age sees a current one.
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                // The location service, its callback and its handler are private fields read by
                // reflection. They are found only once the core's foreground service exists and
                // has asked for updates.
                Object locations = ReflectionHelpers.getField(services.get(Class.forName("com.norvevik.mobileaccesscore.OpenpathForegroundService")), "locationService");
                LocationCallback callback = locations == null ? null : ReflectionHelpers.getField(locations, "locationCallback");
                Handler handler = locations == null ? null : ReflectionHelpers.getField(locations, "handler");
                if (callback == null || handler == null) throw new IllegalStateException("no location updates requested");
                // Posted on the handler the updates were requested with, so the callback runs on
                // that handler's looper at the next idle, as a real provider would deliver it.
                handler.post(() -> callback.onLocationResult(LocationResult.create(List.of(location))));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + kind);
        }
    }

    /**
     * A stand-in reader of the cloud near the device: "ID ble RSSI [touch REQUEST_ID]" (it advertises at that RSSI, with
     * a touch), "ID wifi" (its HTTPS endpoint on this machine, and the device's network on wifi), "ID gone".
     */
    private void reader(String[] r) throws Exception {
        int id = Integer.parseInt(r[0]);
        // gone removes the id from advertising and readers and stops its reader; an unknown id
        // changes nothing.
        if (r[1].equals("gone")) {
            advertising.remove(id);
            StandInReader gone = readers.remove(id);
            if (gone != null) gone.stop();
            return;
        }
        StandInReader reader = readers.get(id);
        // A reader is made once per id, from the cloud state: the host name is built from the ACU
        // whose readers include the id, the org id and the environment. An id that no ACU lists is
        // rejected.
        if (reader == null) {
            for (CloudState.Acu acu : cloud.state.acus.values()) {
                if (acu.readers.values().stream().anyMatch(x -> x.id == id)) {
                    String host = "acu" + acu.id + ".org" + cloud.state.orgId + "." + cloud.state.env + ".openpath.local";
                    reader = new StandInReader(id, host, cloud.state.env.charAt(0)); // the environment's letter ('d' for dev)
                }
            }
            if (reader == null) throw new IllegalArgumentException("the cloud has no reader " + id);
            readers.put(id, reader);
        }
        // wifi starts the reader's HTTPS endpoint and reports a connected wifi network as active;
        // it adds no advertising.
        if (r[1].equals("wifi")) {
            reader.startWifi();
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        } else {
            // Any word other than gone or wifi lands here. r[2] is the RSSI and r[4] the request
            // id, so "reader 5 ble -60 touch 12" stores [-60, 12]; without the touch words the id
            // is -1.
            advertising.put(id, new int[] {Integer.parseInt(r[2]), r.length > 4 ? Integer.parseInt(r[4]) : -1});
        }
    }

    /** One advertisement of each reader near the device to the running scans. */
    private void advertise() {
        // Called on every wait tick and in each settle round, so readers keep advertising while
        // time passes. Every advertising id also has an entry in readers, because reader() puts it
        // there first.
        advertising.forEach((id, a) -> readers.get(id).advertise(a[0], true, a[1]));
    }

    /** Calls a method by name with JSON arguments; a Promise or Callback parameter prints what it receives. */
    private void invoke(Object target, String name, JSONArray json) throws Exception {
        if (target == null) throw new IllegalArgumentException("no such module");
        // getMethods lists public methods, inherited ones included. The first whose name matches
        // and whose JSON-filled parameter count equals the array length is called.
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // given counts only the parameters filled from JSON; promises, callbacks, Application,
            // Activity and the app's own interfaces are supplied here. For example, a method
            // taking (String, Promise) matches a one-element array.
            long given = Arrays.stream(types).filter(t -> t != com.facebook.react.bridge.Promise.class && t != Callback.class
                    && t != Application.class && t != Activity.class && !(t.isInterface() && t.getName().startsWith("com.norvevik"))).count();
            if (!method.getName().equals(name) || given != json.length()) continue;
            // On a native module only @ReactMethod methods count, the ones JS could call.
            if (target instanceof NativeModule && !method.isAnnotationPresent(ReactMethod.class)) continue;
            Object[] args = new Object[types.length];
            for (int i = 0, j = 0; i < types.length; i++) {
                Class<?> t = types[i];
                if (t == com.facebook.react.bridge.Promise.class) {
                    // Prints the first value passed to resolve, or the first argument passed to
                    // reject.
                    args[i] = new PromiseImpl(v -> System.out.println("  resolve: " + describe(v[0])), v -> System.out.println("  reject: " + v[0]));
                } else if (t == Callback.class) {
                    args[i] = (Callback) v -> System.out.println("  callback: " + Arrays.toString(v));
                } else if (t == Application.class) {
                    args[i] = app;
                } else if (t == Activity.class) {
                    args[i] = activity.get();
                } else if (t.isInterface() && t.getName().startsWith("com.norvevik")) {
                    // An interface from the app's own packages gets a proxy that prints each call
                    // with its arguments and returns null. equals, hashCode and toString from
                    // Object answer by identity, with 0, and with the interface's simple name.
                    args[i] = Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[]{t}, (p, m, a) -> {
                        if (m.getDeclaringClass() == Object.class) {
                            return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : t.getSimpleName();
                        }
                        System.out.println("  " + t.getSimpleName() + "." + m.getName() + " " + (a == null ? "" : describe(a)));
                        return null;
                    });
                } else {
                    // j moves through the JSON array only for parameters taken from it, so JSON
                    // values fill those parameters in order, skipping the supplied ones.
                    args[i] = convert(json.get(j++), t);
                }
            }
            Object result = method.invoke(target, args);
            // Void methods print nothing beyond what their promises, callbacks or proxies print.
            if (method.getReturnType() != void.class) System.out.println("  returns: " + describe(result));
            return;
        }
        // Reached when no method matched both the name and the argument count.
        throw new IllegalArgumentException("no method " + name + " taking " + json.length() + " arguments");
    }

    private Object convert(Object value, Class<?> type) throws Exception {
        // JSON null becomes Java null whatever the parameter type.
        if (value == JSONObject.NULL) return null;
        if (type == OpenpathConfig.class) {
            // [title, icon]: resource ids, or names such as "string/app_name"
            JSONArray res = (JSONArray) value;
            int[] ids = new int[2];
            for (int i = 0; i < 2; i++) {
                // getIdentifier with a null type accepts a "type/name" string and answers 0 when
                // nothing in the app's package matches.
                ids[i] = res.get(i) instanceof Number ? res.getInt(i) : app.getResources().getIdentifier(res.getString(i), null, app.getPackageName());
            }
            return new OpenpathConfig.Builder().foregroundNotification(ids[0], ids[1]).build();
        }
        // Numbers narrow through Number, so 3.7 for an int parameter gives 3.
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == boolean.class || type == Boolean.class) return value;
        if (type == ReadableMap.class || type == ReadableArray.class) return toBridge(value);
        // Anything else, a nested object for a String parameter included, is passed as its
        // toString.
        return value.toString();
    }

    /**
     * Converts org.json values recursively into React Native writable maps and arrays. Every
     * number becomes a double, as on the JS bridge, so 2 arrives as 2.0.
     */
    private static Object toBridge(Object value) throws Exception {
        if (value instanceof JSONObject) {
            WritableNativeMap map = new WritableNativeMap();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object v = toBridge(((JSONObject) value).get(key));
                if (v == null) map.putNull(key);
                else if (v instanceof Boolean) map.putBoolean(key, (Boolean) v);
                else if (v instanceof Number) map.putDouble(key, ((Number) v).doubleValue());
                else if (v instanceof String) map.putString(key, (String) v);
                else if (v instanceof ReadableMap) map.putMap(key, (ReadableMap) v);
                else map.putArray(key, (ReadableArray) v);
            }
            return map;
        }
        if (value instanceof JSONArray) {
            WritableNativeArray array = new WritableNativeArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                Object v = toBridge(((JSONArray) value).get(i));
                if (v == null) array.pushNull();
                else if (v instanceof Boolean) array.pushBoolean((Boolean) v);
                else if (v instanceof Number) array.pushDouble(((Number) v).doubleValue());
                else if (v instanceof String) array.pushString((String) v);
                else if (v instanceof ReadableMap) array.pushMap((ReadableMap) v);
                else array.pushArray((ReadableArray) v);
            }
            return array;
        }
        // Scalars pass through unchanged, and JSON null becomes null, so the caller puts a null
        // entry.
        return value == JSONObject.NULL ? null : value;
    }

    /** Intent extras from JSON: numbers as int (long when larger), objects as bundles, arrays as integer lists. */
    private static Bundle toBundle(JSONObject json) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object v = json.get(key);
            // Nested objects become nested bundles by recursion.
            if (v instanceof JSONObject) bundle.putBundle(key, toBundle((JSONObject) v));
            else if (v instanceof JSONArray) {
                ArrayList<Integer> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(((JSONArray) v).getInt(i));
                bundle.putIntegerArrayList(key, list);
            } else if (v instanceof Boolean) bundle.putBoolean(key, (Boolean) v);
            else if (v instanceof Integer) bundle.putInt(key, (Integer) v);
            else if (v instanceof Long) bundle.putLong(key, (Long) v);
            else if (v instanceof Number) bundle.putDouble(key, ((Number) v).doubleValue());
            else bundle.putString(key, v.toString());
        }
        return bundle;
    }

    /**
     * Arrays are joined element by element with ", ". Plain values, JSON objects, bundles and
     * bridge types use their own toString, and other objects go through GSON, falling back to
     * toString when Gson throws.
     */
    private static String describe(Object value) {
        if (value instanceof Object[]) {
            List<String> parts = new ArrayList<>();
            for (Object v : (Object[]) value) parts.add(describe(v));
            return String.join(", ", parts);
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof Bundle || value instanceof ReadableMap || value instanceof ReadableArray) {
            return String.valueOf(value);
        }
        try {
            return GSON.toJson(value);
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }

    /** Android's part for the access core: its foreground service is created, started and bound. */
    private void bindForegroundService() throws Exception {
        // The service is created through service(), so settle reuses this same instance when the
        // app starts it. The binder from onBind is what a later bindService to this component
        // receives.
        Class<?> type = Class.forName("com.norvevik.mobileaccesscore.OpenpathForegroundService");
        Service service = service(type, new Intent(app, type));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
    }

    /**
     * One instance per class: created with onCreate only on first need and reused after, so
     * onStartCommand and onBind reach the same object.
     */
    private Service service(Class<?> type, Intent intent) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** Runs the main looper and hands on what the app started: services, activities, calls; prints notifications. */
    private void settle() throws Exception {
        // Ten rounds, each idling the main looper and then handing on what that work produced.
        // Work that starts more work is picked up in the next round, up to ten levels deep.
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // The call service goes to the instance registered with telecom; other classes get
                // the one that service() keeps.
                Service service = type == TitaniumCallConnectionService.class ? callService : service(type, intent);
                System.out.println("  service " + type.getSimpleName() + " <- " + intent.getExtras());
                service.onStartCommand(intent, 0, ++startId);
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // A start of MainActivity reaches the existing activity as a new intent between
                // pause and resume; other activities are only printed.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    System.out.println("  MainActivity <- new intent " + intent.getExtras());
                    activity.pause().newIntent(intent).resume();
                } else {
                    System.out.println("  activity started: " + intent.getAction() + " " + (intent.getData() != null ? intent.getData() : ""));
                }
            }
            ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
            List<ShadowTelecomManager.IncomingCallRecord> calls = telecom.getAllIncomingCalls();
            // Handles only records added since the last round. Each is allowed by the telecom
            // shadow, added to callService and shown its incoming-call UI.
            while (callsTaken < calls.size()) {
                ShadowTelecomManager.IncomingCallRecord record = calls.get(callsTaken++);
                Connection connection = telecom.allowIncomingCall(record);
                // The id is "call" plus the count after incrementing, so the first call is call1.
                ReflectionHelpers.callInstanceMethod(callService, "addConnection",
                        ClassParameter.from(PhoneAccountHandle.class, record.phoneAccount),
                        ClassParameter.from(String.class, "call" + callsTaken), ClassParameter.from(Connection.class, connection));
                System.out.println("  telecom: incoming call " + connection.getCallerDisplayName() + ", showing its UI");
                connection.onShowIncomingCallUi();
            }
            printNotifications();
            for (Map.Entry<Integer, StandInReader> reader : readers.entrySet()) {
                while (!reader.getValue().requests.isEmpty()) System.out.println("  reader " + reader.getKey() + " <- " + reader.getValue().requests.remove(0));
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
            if (request != null && request != permissionRequest) {
                // the user grants what the app asks for
                permissionRequest = request;
                System.out.println("  permissions asked (" + request.requestCode + "), granted: " + Arrays.toString(request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // An int array of zeros answers every permission as
                // PackageManager.PERMISSION_GRANTED.
                activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            }
            advertise();
            List<String> labels = new ArrayList<>();
            for (ShortcutInfo s : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) labels.add(s.getShortLabel().toString());
            // Printed only when the labels or their order changed since the last round.
            if (!labels.equals(shortcuts)) System.out.println("  app shortcuts: " + labels);
            shortcuts = labels;
            // Gives background threads time to post results for the next round to pick up.
            Thread.sleep(20);
        }
    }

    /**
     * Compares the active notifications with those after the last call. A notification is printed
     * when its id is new or its Notification object is another instance, and ids no longer active
     * are printed as removed. Then shown becomes the current set.
     */
    private void printNotifications() {
        Map<String, Notification> now = new HashMap<>();
        for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            String key = String.valueOf(n.getId());
            now.put(key, n.getNotification());
            if (shown.get(key) != n.getNotification()) {
                Notification notification = n.getNotification();
                List<String> actions = new ArrayList<>();
                for (Notification.Action a : notification.actions == null ? new Notification.Action[0] : notification.actions) actions.add(a.title.toString());
                Icon icon = notification.getSmallIcon();
                System.out.println("  notification " + key + " [" + notification.getChannelId() + "] "
                        + (icon == null || icon.getType() != Icon.TYPE_RESOURCE || icon.getResId() == 0 ? ""
                        : "(" + app.getResources().getResourceEntryName(icon.getResId()) + ") ")
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + (notification.fullScreenIntent != null ? " (full screen)" : "") + (actions.isEmpty() ? "" : " actions " + actions));
            }
        }
        for (String key : shown.keySet()) {
            if (!now.containsKey(key)) System.out.println("  notification " + key + " removed");
        }
        // Replaced after the removal check, because that check needs the previous set.
        shown.clear();
        shown.putAll(now);
    }
}
