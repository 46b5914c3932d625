/*
 * These tests exercise TitaniumTelmetiaService against a CloudServer hub and a registered
 * StandInLock. Before each test, the SDK is uninitialized, the hub is started and its URL is
 * published in the "norvevik.cloud.url" system property, a right and a lock carrying PAYLOAD are
 * added, and the service is created by reflection and initialized. After each test, those steps
 * are undone in reverse. Every SDK call reports through a Recorder listener. The await helpers
 * drive the Robolectric main looper and poll until the listener holds a result, then take only the
 * first result.
 */
package com.norvevik.mobileaccess.telmetia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidkeystore.AndroidKeyStoreProvider;
import com.norvevik.mobileaccesscore.ConfigureSDKResultListener;
import com.norvevik.mobileaccesscore.DeviceSearchListener;
import com.norvevik.mobileaccesscore.EnrollDeviceResultListener;
import com.norvevik.mobileaccesscore.FetchCredentialResultListener;
import com.norvevik.mobileaccesscore.FetchRightsResultListener;
import com.norvevik.mobileaccesscore.GainAccessRequestListener;
import com.norvevik.mobileaccesscore.ITitaniumTelmetiaService;
import com.norvevik.mobileaccesscore.RehydrateRightsAndCredentialsListener;
import com.norvevik.standin.CloudServer;
import com.telmetia.accessblecredential.StandInLock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The Telmetia jobs through TitaniumTelmetiaService, loaded and called as the core does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TitaniumTelmetiaServiceTest {
    /**
     * Static, so a single random integration id is shared by every test in this class during one
     * run.
     */
    private static final String INTEGRATION = UUID.randomUUID().toString();
    private static final String USER = "ana@example.com";
    private static final String LOCK = "1122334455667788";
    private static final byte[] PAYLOAD = {1, 2, 3, 4, 5};
    /**
     * The base64 form of bytes 1 to 5 is "AQIDBAU=", which is the payload string the service is
     * expected to hand back and accept.
     */
    private static final String PAYLOAD_B64 = Base64.getEncoder().encodeToString(PAYLOAD);

    private CloudServer hub;
    private String rightId;
    private ITitaniumTelmetiaService telmetia;
    private final Recorder results = new Recorder();

    @Before
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        // A previous test in the same process may have left the process-wide SDK initialized, so
        // configuration starts from scratch.
        uninitializeSdk();
        hub = new CloudServer(0).start();
        // hub.url() is read after start, and the property is set before the service is created and
        // init runs.
        System.setProperty("norvevik.cloud.url", hub.url());
        // The returned right id is what fetchRights and the payload calls are expected to report.
        rightId = hub.giveRight(INTEGRATION, USER, Map.of(), Map.of("BLE_Platinum", "0102030405"));
        // The lock is registered with PAYLOAD, so gainAccess succeeds with PAYLOAD_B64 and fails
        // with any other payload.
        StandInLock.add(new StandInLock("AA:BB:CC:DD:EE:01", new byte[] {0, 0, 0, 0, 0, 0, 0, 0,
                0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88}, "Front door").give(PAYLOAD));
        // getConstructor returns only a public no-arg constructor; setAccessible still lets the
        // call through when the class itself is not public.
        Constructor<?> ctor = Class.forName("com.norvevik.mobileaccess.telmetia.TitaniumTelmetiaService").getConstructor();
        ctor.setAccessible(true);
        telmetia = (ITitaniumTelmetiaService) ctor.newInstance();
        telmetia.init();
    }

    @After
    public void stop() throws Exception {
        // The service is closed before the SDK is uninitialized, reversing the order used in
        // start.
        telmetia.close();
        uninitializeSdk();
        StandInLock.removeAll();
        System.clearProperty("norvevik.cloud.url");
        hub.stop();
    }

    @Test
    public void configureSucceedsAlsoWhenAlreadyConfigured() throws Exception {
        // A second configure with a different UUID still succeeds, while a key that is not a UUID
        // reports an error.
        assertEquals("ok", await(l -> telmetia.configureMobileAccessSDK(app(), UUID.randomUUID().toString(), l)));
        assertEquals("ok", await(l -> telmetia.configureMobileAccessSDK(app(), UUID.randomUUID().toString(), l)));
        assertEquals("error", await(l -> telmetia.configureMobileAccessSDK(app(), "not-a-uuid", l)));
    }

    @Test
    public void provisioningNeedsAllFiveFields() throws Exception {
        // The 32 hex digits of subscriptionKey come back from getTokens in dashed 8-4-4-4-12 form,
        // as the expected map shows.
        JSONObject fields = new JSONObject().put("accessRightsToken", "a").put("idToken", "i").put("credentialIdExt", "c")
                .put("subscriptionKey", "0123456789abcdef0123456789abcdef").put("integrationId", INTEGRATION);
        JSONObject entry = new JSONObject().put("mobile", new JSONObject().put("telmetiaMobile", fields));
        assertTrue(telmetia.shouldProvisionTelmetia(entry));
        // getTokens pairs the names with fields by position: idToken, accessRightsToken,
        // credentialIdExt, subscriptionKey, integrationId.
        assertEquals(Map.of("id", "i", "rights", "a", "cred", "c", "key", "01234567-89ab-cdef-0123-456789abcdef", "int", INTEGRATION),
                telmetia.getTokens(entry, "id", "rights", "cred", "key", "int"));

        // With credentialIdExt gone, the expected map keeps only the names before the missing one,
        // so key and int are dropped although their fields are still present.
        fields.remove("credentialIdExt");
        assertFalse(telmetia.shouldProvisionTelmetia(entry));
        assertEquals(Map.of("id", "i", "rights", "a"), telmetia.getTokens(entry, "id", "rights", "cred", "key", "int"));
        assertEquals(Map.of(), telmetia.getTokens(new JSONObject(), "id", "rights", "cred", "key", "int"));
        // A credential without a mobile object is not provisioned.
        assertFalse(telmetia.shouldProvisionTelmetia(new JSONObject()));
    }

    @Test
    public void authenticateEnrolsThenReusesTheAccount() throws Exception {
        configure();
        // The hub refuses to connect an expired id token.
        assertEquals("error", await(l -> telmetia.authenticateWithMobileAccessSDK("opal-1", idToken(-60), "cred", INTEGRATION, l)));
        // Authenticating twice with the same opal and a valid token succeeds both times, which
        // shows that an existing enrolment is reused.
        assertEquals("ok:opal-1", await(l -> telmetia.authenticateWithMobileAccessSDK("opal-1", idToken(3600), "cred", INTEGRATION, l)));
        assertEquals("ok:opal-1", await(l -> telmetia.authenticateWithMobileAccessSDK("opal-1", idToken(3600), "cred", INTEGRATION, l)));
    }

    @Test
    public void rightsAndTheirPayloadComeFromTheHub() throws Exception {
        authenticate();
        assertEquals("ok:" + rightId, await(l -> telmetia.fetchRights(l)));
        // The payload call reports the right id and the base64 payload together, and an id the hub
        // never issued reports an error.
        assertEquals("ok:" + rightId + ":" + PAYLOAD_B64, await(l -> telmetia.fetchAccessPayload(rightId, l)));
        assertEquals("error", await(l -> telmetia.fetchAccessPayload(UUID.randomUUID().toString(), l)));
    }

    @Test
    public void searchFindsTheLockOrNot() throws Exception {
        authenticate();
        // The first search uses await; the second uses the shared results listener because its
        // wait loop needs idleFor instead of idle.
        assertEquals("found", await(l -> telmetia.searchForDevice(LOCK, l)));
        telmetia.clean();
        telmetia.searchForDevice("0000000000000000", results);
        await(() -> {
            // Each poll advances the main looper's clock by five seconds, so work scheduled for
            // later on that looper runs without a real wait.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            return !results.list.isEmpty();
        });
        // Only the first report is checked, so any later report on results is ignored.
        assertEquals("notFound", results.list.get(0));
    }

    @Test
    public void gainAccessUnlocksAgainAndFailsForAnUnknownPayload() throws Exception {
        authenticate();
        assertEquals("found", await(l -> telmetia.searchForDevice(LOCK, l)));
        // The search runs first so that the lock is known; repeated access works, a foreign
        // payload fails, and an unknown lock id fails.
        assertEquals("ok", await(l -> telmetia.gainAccess(rightId, PAYLOAD_B64, LOCK, l)));
        assertEquals("ok", await(l -> telmetia.gainAccess(rightId, PAYLOAD_B64, LOCK, l)));
        assertEquals("error", await(l -> telmetia.gainAccess(rightId, "CQ==", LOCK, l)));
        assertEquals("error", await(l -> telmetia.gainAccess(rightId, PAYLOAD_B64, "0000000000000000", l)));
    }

    @Test
    public void rehydrateFetchesRightsAndCredential() throws Exception {
        authenticate();
        // The result has the same "ok:<right>:<payload>" shape as fetchAccessPayload, delivered in
        // one callback.
        assertEquals("ok:" + rightId + ":" + PAYLOAD_B64, await(l -> telmetia.rehydrateRightsAndCredentials("access", l)));
    }

    @Test
    public void lockIsOfflineOnlyWhenItsWirelessLockSaysSo() throws Exception {
        // Only an explicit true under wirelessLock.isOffline counts as offline; a missing key or a
        // missing wirelessLock object gives false.
        assertTrue(telmetia.isLockOffline(new JSONObject("{\"wirelessLock\":{\"isOffline\":true}}")));
        assertFalse(telmetia.isLockOffline(new JSONObject("{\"wirelessLock\":{}}")));
        assertFalse(telmetia.isLockOffline(new JSONObject("{}")));
    }

    /** The SDK is one per process: each test configures it afresh. */
    /** The SDK is one object for the process: each test that uses it ends it. */
    public static void uninitializeSdk() throws Exception {
        if (TitaniumTelmetiaSupport.getMobileAccessSDKManagerFactory().getInitializationManager().isSDKInitialized()) {
            TitaniumTelmetiaSupport.getMobileAccessSDKManagerFactory().getInitializationManager().uninitialize();
        }
    }

    private void configure() throws Exception {
        // Each configuration uses a fresh random key.
        assertEquals("ok", await(l -> telmetia.configureMobileAccessSDK(app(), UUID.randomUUID().toString(), l)));
    }

    private void authenticate() throws Exception {
        configure();
        // The token is valid for an hour, and success reports the opal that was passed in.
        assertEquals("ok:opal-1", await(l -> telmetia.authenticateWithMobileAccessSDK("opal-1", idToken(3600), "cred", INTEGRATION, l)));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String idToken(long expiresInSeconds) {
        // URL-safe base64 without padding is used, as for JWT segments. The header declares no
        // algorithm, and the signature segment is a fixed text.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // exp is the current time in seconds plus the offset, so at 1,700,000,000 s an offset of
        // 3600 gives 1,700,003,600 and an offset of -60 gives an already expired 1,699,999,940.
        String claims = "{\"sub\":\"user-1\",\"email\":\"" + USER + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + expiresInSeconds) + "}";
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /**
     * Lets the lambdas passed to await throw checked exceptions.
     */
    private interface Call {
        void run(Recorder listener) throws Exception;
    }

    /** Runs the call with a fresh listener and gives its first result. */
    private static String await(Call call) throws Exception {
        // A fresh listener per call keeps results from earlier calls out of this one.
        Recorder listener = new Recorder();
        call.run(listener);
        await(() -> {
            // Runs queued main-looper work on each poll so that callbacks posted there reach the
            // listener.
            shadowOf(getMainLooper()).idle();
            return !listener.list.isEmpty();
        });
        return listener.list.get(0);
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 10 s; fail throws an AssertionError and so ends the loop. The
        // deadline is checked only after a false result.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(5);
        }
    }

    /** Records what the service reports. */
    private static class Recorder implements ConfigureSDKResultListener, EnrollDeviceResultListener, FetchRightsResultListener,
            FetchCredentialResultListener, DeviceSearchListener, GainAccessRequestListener, RehydrateRightsAndCredentialsListener {
        /**
         * Synchronized because the test thread reads the list while polling and callbacks may add
         * to it from another thread.
         */
        final List<String> list = java.util.Collections.synchronizedList(new ArrayList<>());

        /**
         * One object implements every listener interface, and the overloads map to the strings
         * "ok", "ok:<id>" and "ok:<id>:<value>" that the assertions compare.
         */
        @Override public void onSuccess() { list.add("ok"); }
        @Override public void onSuccess(String id) { list.add("ok:" + id); }
        @Override public void onSuccess(String id, String value) { list.add("ok:" + id + ":" + value); }
        @Override public void onError() { list.add("error"); }
        @Override public void onDeviceFound() { list.add("found"); }
        @Override public void onDeviceNotFound() { list.add("notFound"); }
    }
}
