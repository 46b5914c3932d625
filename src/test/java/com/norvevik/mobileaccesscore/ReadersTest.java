/*
 * Drives the reader jobs through OpenpathMobileAccessCore against StandInReader objects, which
 * advertise with a given signal strength and record the connections and requests they receive.
 * start seeds a provisioned user, starts and binds the service, inits the core with a proxy
 * handler, and waits until the stored configs map reader 77 to its entry. The handler proxy
 * records each call as a line of text made of the method name and its arguments, and keeps every
 * OpenpathRequestResponse so answers can be found by request id. Because the service and BLE run
 * on their own threads, every check goes through await, which repeats an action (usually an
 * advertisement), sleeps and moves the main looper clock on.
 */
package com.norvevik.mobileaccesscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.norvevik.standin.StandInCa;
import com.norvevik.standin.StandInReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The reader jobs through the core as its caller uses it, against stand-in readers. The user is
 * seeded as the service stores a provisioned one: profile in preferences, key and certificates,
 * ACU config (ACU 12, entry 5 behind reader 77) and entry token in the secure store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReadersTest {
    private static final String OPAL = "op:user:7";
    /**
     * Every reader is built with this host name, which names ACU 12 in organisation 34 on dev.
     */
    private static final String HOST = "acu12.org34.dev.openpath.local";
    private Application app;
    private OpenpathMobileAccessCore core;
    private OpenpathForegroundService service;
    /**
     * These lists are copy-on-write because service and BLE threads add to them while the test
     * thread reads them.
     */
    private final List<StandInReader> readers = new CopyOnWriteArrayList<>();
    // "method arg0 arg1 ..." of every handler call, and the responses
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<OpenpathRequestResponse> responses = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        // Scanning and connecting need these permissions and an enabled adapter under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // Readers are stopped before the lifecycle stop and the core is destroyed.
        readers.forEach(StandInReader::stop);
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        OpenpathMobileAccessCore.getInstance().destroy();
    }

    private StandInReader reader(int id, char env) throws Exception {
        // The env character is matched against the user's "dev" environment; in the range test,
        // readers built with 'd' are listed and the one built with 'p' is not.
        StandInReader reader = new StandInReader(id, HOST, env);
        readers.add(reader);
        return reader;
    }

    // readers 77 (auto unlock above -60 dBm, touch above -70 dBm) and 78 open entry 5
    private void start(boolean foreground) throws Exception {
        app.getSharedPreferences("titanium-preferences", 0).edit().putString("activeUserOpal", OPAL).commit();
        // mobileId and the per-entry notification flag for entry 5 are stored as the service
        // stores them for a user.
        app.getSharedPreferences("titanium-preferences-" + OPAL, 0).edit().putString("userOpal", OPAL)
                .putString("env", "dev").putString("heliumEndpoint", "https://127.0.0.1:9").putInt("mobileId", 9)
                .putBoolean("entry-notification-5", true).commit();
        TitaniumSecurity security = new TitaniumSecurity(app);
        // The key pair behind the CSR is the user's; StandInCa signs the CSR, and its CA
        // certificate forms a one-entry chain saved both with the user certificate and as the
        // user's CA chain.
        String certificate = StandInCa.get().signCsr(security.generateCsr(OPAL, "mob"));
        JSONArray chain = new JSONArray().put(new JSONObject().put("pem", StandInCa.get().caPem()).put("caOpal", "op:ca:1"));
        security.saveUserCerts(OPAL, new JSONObject().put("certificate", certificate).put("certChain", chain).toString());
        security.saveCaChain(OPAL, new JSONObject().put("caChain", chain).toString(), TitaniumSecurity.ChainTarget.USER);
        JSONObject ports = new JSONObject()
                .put("1", new JSONObject("{readerId: 77, name: 'Front reader', autoUnlockEnabled: true, autoUnlockRssi: -60, capTouchEnabled: true, capTouchRssi: -70}"))
                .put("2", new JSONObject("{readerId: 78, name: 'Back reader'}"));
        JSONObject config = new JSONObject().put("acuId", 12).put("created_ts", 1.0).put("ipv4Address", "127.0.0.1")
                .put("org", new JSONObject("{id: 34, name: 'Org'}")).put("reader", new JSONObject().put("portNumber", ports))
                .put("entryId", new JSONObject().put("5", new JSONObject("{name: 'Front door', defaultEntryState: 'locked', color: 'blue', readerPortNumbers: [1, 2]}")));
        // The token allows unlock on entry 5 through ACU 12, and it is saved under the same key
        // "12" as the config.
        JSONObject token = new JSONObject("{acuOpal: 'op:acu:12', token: {time: {issue: 1.0}, command: [{entryOpal: 'op:entry:5', access: 'allow', action: 'unlock'}]}}");
        HashMap<String, String> configs = new HashMap<>();
        configs.put("12", config.toString());
        security.saveBatchUserAcuConfigs(OPAL, configs);
        HashMap<String, String> tokens = new HashMap<>();
        tokens.put("12", token.toString());
        security.saveBatchUserAccessTokens(OPAL, tokens);
        Thread.sleep(300);

        service = Robolectric.buildService(OpenpathForegroundService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenpathForegroundService.class), service.onBind(new Intent()));
        core = OpenpathMobileAccessCore.getInstance();
        core.init(app, (OpenpathMobileAccessCore.OpenpathEventHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {OpenpathMobileAccessCore.OpenpathEventHandler.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        call.append(' ').append(arg);
                        if (arg instanceof OpenpathRequestResponse) {
                            responses.add((OpenpathRequestResponse) arg);
                        }
                    }
                    calls.add(call.toString());
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
                }));
        // Without ON_START the app stays in the background, which the nearby-notification test
        // relies on.
        if (foreground) {
            ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
        // the user's readers are known once the stored configs are loaded
        await(() -> service.readerEntryIds.indexOfKey(77) >= 0);
    }

    // The service and BLE work on their own threads; their delayed tasks wait for the clock,
    // which moves on with the main looper. each() runs on every turn (e.g. an advertisement).
    private void await(BooleanSupplier done, Runnable each) throws InterruptedException {
        // With up to 300 turns of 20 ms real time and 100 ms looper time, a wait lasts at most
        // about 6 s of real time and 30 s of looper time, and on timeout it prints every recorded
        // handler call.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            each.run();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out; handler calls: " + calls, done.getAsBoolean());
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        await(done, () -> { });
    }

    private void debugUnlockByMethod(String type, int id, String method, int batchId) throws Exception {
        Method debug = OpenpathMobileAccessCore.class.getDeclaredMethod("debugUnlockByMethod",
                String.class, int.class, String.class, int.class, int.class);
        debug.setAccessible(true);
        // The debug unlock is private, so it is called by reflection with an 8000 ms timeout.
        debug.invoke(core, type, id, method, batchId, 8000);
    }

    private OpenpathRequestResponse response(int requestId) {
        // Gives the first answer for the request id, or null while none has come.
        return responses.stream().filter(r -> r.requestId == requestId).findFirst().orElse(null);
    }

    @Test
    public void readersInRangeSortedByWeightedRssiAndFilteredByEnvironment() throws Exception {
        StandInReader front = reader(77, 'd');
        StandInReader back = reader(78, 'd');
        StandInReader otherEnv = reader(79, 'p');
        start(true);
        // Back at −55 dBm is stronger than front at −75 dBm, so it sorts first; the 'p' reader at
        // −40 dBm is the strongest but is never listed.
        await(() -> core.getReadersInRange(0).size() == 2, () -> {
            front.advertise(-75, false, -1);
            back.advertise(-55, false, -1);
            otherEnv.advertise(-40, false, -1);
        });
        List<OpenpathReader> inRange = core.getReadersInRange(0);
        assertEquals(78, inRange.get(0).id);
        assertEquals(77, inRange.get(1).id);
        assertEquals("Front reader", inRange.get(1).name);
    }

    @Test
    public void unlockOverBleReachesTheReaderAndAnswersThroughTheHandler() throws Exception {
        StandInReader front = reader(77, 'd');
        start(true);
        core.unlock("entry", 5, 101, 8000);
        // The reader keeps advertising on every turn until the unlock for request 101 is answered.
        await(() -> response(101) != null, () -> front.advertise(-60, true, -1));
        assertEquals(200, response(101).statusCode);
        // Requests are recorded as "<transport> <method> <path>", so this shows the entry unlock
        // went over BLE.
        assertTrue(front.requests.toString(), front.requests.contains("ble POST /entries/5/unlock"));
        // the debug unlock goes by the one method named, outside any batch
        debugUnlockByMethod("reader", 77, "ble", 102);
        // Naming the reader sends the unlock to that reader's own path rather than to the entry's
        // path.
        await(() -> front.requests.contains("ble POST /readers/77/unlock"));
    }

    @Test
    public void unlockOverWifiReachesTheReaderEndpoint() throws Exception {
        StandInReader front = reader(77, 'd');
        front.startWifi();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With an active, connected Wi-Fi network and the reader's Wi-Fi side started, the unlock
        // goes over Wi-Fi with no advertisement at all.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        start(true);
        core.unlock("entry", 5, 201, 8000);
        await(() -> response(201) != null);
        assertEquals(200, response(201).statusCode);
        assertTrue(front.requests.toString(), front.requests.contains("wifi POST /entries/5/unlock"));
        // Clearing the record makes the next wait match only the debug unlock.
        front.requests.clear();
        debugUnlockByMethod("entry", 5, "wifi", 202);
        await(() -> front.requests.contains("wifi POST /entries/5/unlock"));
    }

    @Test
    public void autoUnlockAndTouchUnlockTheReader() throws Exception {
        StandInReader front = reader(77, 'd');
        start(true);
        // four readings in a row above the -60 dBm threshold arm the auto unlock
        await(() -> front.requests.contains("ble POST /readers/77/unlock"), () -> front.advertise(-50, true, -1));
        // The automatic unlock answers through the handler like any other request, and the first
        // answer is 200.
        await(() -> !responses.isEmpty());
        assertEquals(200, responses.get(0).statusCode);
        // a touch above the -70 dBm touch threshold unlocks under the touch's request id
        await(() -> response(4242) != null, () -> front.advertise(-65, true, 4242));
        assertEquals(200, response(4242).statusCode);
    }

    @Test
    public void nearbyEntryNotificationInBackgroundAndOnDebugTrigger() throws Exception {
        StandInReader front = reader(77, 'd');
        start(false);
        // The app was not moved to the foreground, so this run checks scanning and notifying from
        // the background.
        service.setAlwaysScan(true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int before = shadowOf(notifications).size();
        // A −70 dBm advertisement is enough to post a new notification beyond the ones counted
        // before.
        await(() -> shadowOf(notifications).size() > before, () -> front.advertise(-70, false, -1));
        // the tapped notification comes back to the app, which asks for the entry's unlock on sync
        Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(before).contentIntent).getSavedIntent();
        core.onNewIntent(tapped);
        core.syncUser();
        // Handler calls are recorded as text, so this matches an unlock request for entry 5 with
        // the argument "batch".
        await(() -> calls.contains("onItemUnlockRequest entry 5 batch"));
        notifications.cancelAll();
        Method debug = OpenpathMobileAccessCore.class.getDeclaredMethod("debugTriggerNearbyEntryNotification");
        debug.setAccessible(true);
        debug.invoke(core);
        // After cancelAll, the debug trigger must post a nearby-entry notification again.
        await(() -> shadowOf(notifications).size() > 0);
    }

    @Test
    public void rssiThresholdsForRange() throws Exception {
        StandInReader front = reader(77, 'd');
        start(true);
        // listed at -85 dBm, but weaker than -80 dBm it does not come into range
        await(() -> !core.getReadersInRange(0).isEmpty(), () -> front.advertise(-85, false, -1));
        // The reader is listed at −85 dBm, yet no call mentions discovering it.
        assertFalse(calls.toString().contains("discovered reader 77"));
        await(() -> calls.toString().contains("discovered reader 77"), () -> front.advertise(-70, false, -1));
        // readings of -95 dBm and weaker are ignored
        front.advertise(-96, false, -1);
        Thread.sleep(300);
        assertEquals(-70, core.getReadersInRange(0).get(0).rssi);
    }

    @Test
    public void oneConnectionAtATime() throws Exception {
        StandInReader front = reader(77, 'd');
        StandInReader back = reader(78, 'd');
        start(true);
        // Neither reader accepts a connection, so once an attempt to the front reader begins it
        // stays open.
        front.acceptConnections = false;
        back.acceptConnections = false;
        core.unlock("entry", 5, 301, 30000);
        // This request to reader 78 is queued straight on the service and stays pending under its
        // 30 s timeout.
        service.submitBleApiRequest("/readers/78/unlock", null, "{}", 78, 302, 30000);
        await(() -> !front.connections.isEmpty(), () -> front.advertise(-60, true, -1));
        // Ten turns of a stronger advertisement from the back reader still bring it no connection
        // while the front one is held.
        for (int i = 0; i < 10; i++) {
            back.advertise(-50, true, -1);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(back.connections.isEmpty());
    }

    @Test
    public void requestThatTimesOutAnswersOnceWithItsCode() throws Exception {
        start(true);
        // No reader is built here, so nothing answers and request 401 times out after 2000 ms with
        // status −1.
        core.unlock("reader", 77, 401, 2000);
        await(() -> response(401) != null);
        // A further 30 s of looper time and a short real wait make sure no second answer follows
        // the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(200);
        assertEquals(1, responses.stream().filter(r -> r.requestId == 401).count());
        assertEquals(-1, response(401).statusCode);
    }
}
