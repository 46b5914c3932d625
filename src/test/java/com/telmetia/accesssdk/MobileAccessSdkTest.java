/*
 * Robolectric tests that drive the SDK through its asynchronous delegate API against a local hub
 * server and locks registered in process. They cover initialization, authentication, rights and
 * payload caching, and device search and connection. start() installs the key store provider,
 * starts the hub and publishes its URL as a system property before the SDK is initialized, and
 * stop() undoes these after each test. Every callback lands in one shared Events recorder in call
 * order, and each helper starts an operation and then polls with await until the expected terminal
 * event is the last one recorded. A failure reported through a delegate in place of the expected
 * response shows up as a ten-second timeout.
 */
package com.telmetia.accesssdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidkeystore.AndroidKeyStoreProvider;
import com.norvevik.mobileaccess.telmetia.R;
import com.norvevik.standin.CloudServer;
import com.telmetia.accessblecredential.StandInLock;
import com.telmetia.accesssdk.actions.MobileAccessSDKManagerFactory;
import com.telmetia.accesssdk.actions.PlatinumDevice;
import com.telmetia.accesssdk.delegates.AuthenticateDelegate;
import com.telmetia.accesssdk.delegates.RetrieveAccessPayloadsDelegate;
import com.telmetia.accesssdk.delegates.RetrieveRightsDelegate;
import com.telmetia.accesssdk.enums.CacheBehavior;
import com.telmetia.accesssdk.enums.PayloadState;
import com.telmetia.accesssdk.exceptions.MobileAccessException;
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType;
import com.telmetia.accesssdk.interfaces.DeviceAccessibleDelegate;
import com.telmetia.accesssdk.interfaces.DeviceSearchDelegate;
import com.telmetia.accesssdk.models.AccessPayload;
import com.telmetia.accesssdk.models.BLERight;
import com.telmetia.accesssdk.models.MobileAccessConfiguration;
import com.telmetia.accesssdk.models.PayloadRequestMetadata;
import com.telmetia.accesssdk.models.requests.DeviceSearchRequest;
import com.telmetia.accesssdk.models.requests.ExtendedAuthenticateRequest;
import com.telmetia.accesssdk.models.requests.RetrieveAccessPayloadRequest;
import com.telmetia.accesssdk.models.requests.RetrieveRightsRequest;
import com.telmetia.accesssdk.models.responses.AccessResponse;
import com.telmetia.accesssdk.models.responses.RetrieveAccessPayloadsResponse;
import com.telmetia.accesssdk.models.responses.RetrieveRightsResponse;
import com.telmetia.accesssdk.models.state.AuthenticationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The SDK's jobs as the app's TitaniumTelmetiaService drives them, against the hub and lock stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobileAccessSdkTest {
    /**
     * Static, so every test in the run uses the same integration id. It is both the first argument
     * to giveRight and the one in every authenticate request, which ties the rights a test gives
     * to the session it opens.
     */
    private static final UUID INTEGRATION = UUID.randomUUID();
    private static final String USER = "ana@example.com";
    /**
     * The bytes of the hex string "0102030405" given to the first right: each pair of hex digits
     * is one byte, 01 to 05.
     */
    private static final byte[] PAYLOAD = {1, 2, 3, 4, 5};

    private CloudServer hub;
    private MobileAccessSDKManagerFactory sdk;
    /**
     * One recorder per test instance. In the enrolment test it also receives the restarted
     * factory's callbacks, so their states follow the first factory's in one list.
     */
    private final Events events = new Events();

    @Before
    public void start() throws Exception {
        // Must come before initialized(), so that key generation under the AndroidKeyStore name
        // finds a provider. install() removes an earlier copy first, so repeated setups do not
        // stack providers.
        AndroidKeyStoreProvider.install();
        hub = new CloudServer(0).start();
        System.setProperty("norvevik.cloud.url", hub.url());
        sdk = initialized();
    }

    @After
    public void stop() {
        System.clearProperty("norvevik.cloud.url");
        // The lock registry is static and outlives the test instance, so without this, locks added
        // by one test would be found by the next test's search.
        StandInLock.removeAll();
        hub.stop();
    }

    @Test
    public void initializesOnceAndRefusesWorkBeforeAuthentication() {
        // The factory from start() is already initialized, so a second initialize on it is refused
        // with OPERATION_FAILED. The rights and device search managers cannot be obtained before
        // authentication.
        assertTrue(sdk.getInitializationManager().isSDKInitialized());
        // assertThrows is this class's own helper, which returns the MobileAccessException so its
        // type can be checked.
        MobileAccessException again = assertThrows(() -> sdk.getInitializationManager().initialize(config()));
        assertEquals(MobileAccessExceptionType.OPERATION_FAILED, again.getMobileAccessExceptionType());
        assertThrows(() -> sdk.getRightsManager());
        assertThrows(() -> sdk.getDeviceSearchManager());
    }

    @Test
    public void authenticateEnrolsOnceThenReusesTheConnectedAccount() throws Exception {
        authenticate(sdk, idToken(USER, 3600));
        // First contact enrols the user and then selects the account it made; isAuthenticated is
        // checked only after COMPLETED.
        assertEquals(List.of(AuthenticationState.ENROLLING, AuthenticationState.SELECTING_CONNECTED_ACCOUNT,
                AuthenticationState.COMPLETED), events.list);
        assertTrue(sdk.getAuthenticationManager().isAuthenticated());

        // Enrolled: a second authenticate, and one after a restart, select the stored account.
        events.list.clear();
        authenticate(sdk, idToken(USER, 3600));
        // A new factory with a freshly random configuration id still finds the enrolled account,
        // so enrolment outlives the factory in this process. The list holds the second call on sdk
        // followed by the call on restarted.
        MobileAccessSDKManagerFactory restarted = initialized();
        authenticate(restarted, idToken(USER, 3600));
        assertEquals(List.of(AuthenticationState.SELECTING_CONNECTED_ACCOUNT, AuthenticationState.COMPLETED,
                AuthenticationState.SELECTING_CONNECTED_ACCOUNT, AuthenticationState.COMPLETED), events.list);

        // Another person on the same device gets a connected account of their own.
        events.list.clear();
        authenticate(restarted, idToken("bo@example.com", 3600));
        // Selection is tried first and finds no account for this user, so one is created and
        // selection runs again.
        assertEquals(List.of(AuthenticationState.SELECTING_CONNECTED_ACCOUNT, AuthenticationState.CREATING_CONNECTED_ACCOUNT,
                AuthenticationState.SELECTING_CONNECTED_ACCOUNT, AuthenticationState.COMPLETED), events.list);
    }

    @Test
    public void malformedIdTokenIsRefusedAndTheSdkStaysUsable() throws Exception {
        // A token that does not parse fails on the calling thread and is thrown, not reported to
        // the delegate, so no await is needed.
        MobileAccessException malformed = assertThrows(() -> sdk.getAuthenticationManager()
                .authenticate(new ExtendedAuthenticateRequest("not-a-jwt", "access", INTEGRATION), events));
        assertEquals(MobileAccessExceptionType.FAILED_TO_DESERIALIZE_MODEL, malformed.getMobileAccessExceptionType());
        assertFalse(sdk.getAuthenticationManager().isAuthenticated());

        // The hub refuses an expired token (401); the caller gets that status's reason.
        sdk.getAuthenticationManager().authenticate(new ExtendedAuthenticateRequest(idToken(USER, -60), "access", INTEGRATION), events);
        await(() -> events.last() instanceof MobileAccessException);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mah_401_error_code_enrollment_failure_reason),
                ((MobileAccessException) events.last()).getFailureReason());
        // A valid token afterwards still completes, showing that the failed attempts left nothing
        // that blocks authentication.
        authenticate(sdk, idToken(USER, 3600));
    }

    @Test
    public void rightsAndPayloadsComeFromTheHubThenFromTheCache() throws Exception {
        String hex = "0102030405";
        // Four rights: two for USER with a BLE_Platinum payload, one for USER with only another
        // payload type, and one for a different user. The cache read below expects two, and
        // fromHub[0] is expected to be the first right given.
        String rightId = hub.giveRight(INTEGRATION.toString(), USER, Map.of("door", "Front"), Map.of("BLE_Platinum", hex));
        hub.giveRight(INTEGRATION.toString(), USER, Map.of("door", "Back"), Map.of("BLE_Platinum", "0a0b"));
        hub.giveRight(INTEGRATION.toString(), USER, Map.of(), Map.of("OTHER", "ff"));
        hub.giveRight(INTEGRATION.toString(), "bo@example.com", Map.of(), Map.of("BLE_Platinum", "ff"));
        authenticate(sdk, idToken(USER, 3600));

        BLERight[] fromHub = rights(CacheBehavior.RETRIEVE_FROM_NETWORK);
        BLERight right = fromHub[0];
        assertEquals(rightId, right.getId().toString());
        // Served from the cache that the network call just above filled.
        assertEquals(2, rights(CacheBehavior.RETRIEVE_FROM_CACHE).length);

        // The first right's hex 0102030405 comes back as PAYLOAD, and the second right's 0a0b
        // below decodes to {10, 11}.
        assertArrayEquals(PAYLOAD, payloads(right, "BLE_Platinum", CacheBehavior.RETRIEVE_FROM_NETWORK)[0].getContent());
        // Fetching another right's payloads keeps this one's in the cache.
        assertArrayEquals(new byte[] {10, 11}, payloads(fromHub[1], "BLE_Platinum", CacheBehavior.RETRIEVE_FROM_NETWORK)[0].getContent());
        assertArrayEquals(PAYLOAD, payloads(right, "BLE_Platinum", CacheBehavior.RETRIEVE_FROM_CACHE)[0].getContent());
        // A type the right is not given in brings no payload.
        assertEquals(0, payloads(right, "BLE_PLATINUM", CacheBehavior.RETRIEVE_FROM_NETWORK).length);
        // Expects exactly one payload under the on-empty-cache mode, after the empty network
        // answer just above.
        assertEquals(1, payloads(right, "BLE_Platinum", CacheBehavior.RETRIEVE_FROM_NETWORK_ON_EMPTY_CACHE).length);
    }

    @Test
    public void oneDeviceOperationAtATime() throws Exception {
        // A registered lock whose serial is the 16 bytes from serial(); the search below should
        // find it and report that serial.
        StandInLock.add(new StandInLock("AA:BB:CC:DD:EE:01", serial(), "Front door"));
        authenticate(sdk, idToken(USER, 3600));

        // Found devices go to the device field, not the list, so the wait checks that field.
        sdk.getDeviceSearchManager().searchForDevices(new DeviceSearchRequest(5), events);
        await(() -> events.device != null);
        // One operation at a time: rights wait until the search ends.
        assertThrows(() -> sdk.getRightsManager().retrieveRights(new RetrieveRightsRequest(CacheBehavior.RETRIEVE_FROM_CACHE), events));
        // The end of the search is reported as onScanStateChange(false) and recorded as
        // Boolean.FALSE; using equals also copes with last() being null.
        sdk.getDeviceSearchManager().cancelSearch();
        await(() -> Boolean.FALSE.equals(events.last()));
        // The 16 raw serial bytes are reported in standard Base64.
        assertEquals(Base64.getEncoder().encodeToString(serial()), events.device.getSerialNumber());
        // With no search running, a second cancel is refused.
        assertThrows(() -> sdk.getDeviceSearchManager().cancelSearch());

        // A connected device is back in IDLE, so its cache can be cleared; a second connect is refused.
        PlatinumDevice lock = events.device;
        // The delegate must be set before connect, or the CONNECTED and IDLE states would not
        // reach the recorder.
        lock.setDelegate(events);
        lock.connect();
        await(() -> events.last() == PayloadState.CONNECTED);
        assertThrows(lock::connect);
        lock.clearDeviceCache();
        await(() -> events.last() == PayloadState.IDLE);
        // Not awaited: the test ends here, and stop() then removes the lock and the hub.
        lock.disconnect();
    }

    /**
     * Clearing the list first means last() can only be this call's answer. If a failure is
     * reported, the instanceof check stays false, so the wait ends in the timeout rather than a
     * cast error.
     */
    private BLERight[] rights(CacheBehavior cache) throws Exception {
        events.list.clear();
        sdk.getRightsManager().retrieveRights(new RetrieveRightsRequest(cache), events);
        await(() -> events.last() instanceof RetrieveRightsResponse);
        return ((RetrieveRightsResponse) events.last()).getBleRights();
    }

    private AccessPayload[] payloads(BLERight right, String type, CacheBehavior cache) throws Exception {
        events.list.clear();
        // One metadata entry for the requested type, with an empty string and an empty map for its
        // other two fields.
        sdk.getPayloadManager().retrievePayloads(new RetrieveAccessPayloadRequest(right,
                new PayloadRequestMetadata[] {new PayloadRequestMetadata(type, "", Map.of())}, cache), events);
        await(() -> events.last() instanceof RetrieveAccessPayloadsResponse);
        return ((RetrieveAccessPayloadsResponse) events.last()).getAccessPayloads();
    }

    private void authenticate(MobileAccessSDKManagerFactory factory, String idToken) throws Exception {
        // Counting the events before the call stops a COMPLETED left by an earlier call from
        // ending the wait at once. The wait stops on success or on a reported exception, and the
        // assert then fails with that exception shown as the unexpected value.
        int before = events.list.size();
        factory.getAuthenticationManager().authenticate(new ExtendedAuthenticateRequest(idToken, "access", INTEGRATION), events);
        await(() -> events.list.size() > before
                && (events.last() == AuthenticationState.COMPLETED || events.last() instanceof MobileAccessException));
        assertEquals(AuthenticationState.COMPLETED, events.last());
    }

    private MobileAccessSDKManagerFactory initialized() throws Exception {
        // A fresh factory on each call, initialized here, so callers get an initialized but
        // unauthenticated factory.
        MobileAccessSDKManagerFactory factory = new MobileAccessSDKManagerFactory(null, null, null, null, null);
        factory.getInitializationManager().initialize(config());
        return factory;
    }

    private static MobileAccessConfiguration config() {
        return new MobileAccessConfiguration(UUID.randomUUID(), new HashMap<>(), RuntimeEnvironment.getApplication(), true, "production");
    }

    private static byte[] serial() {
        // Eight zero bytes, then 0x11 to 0x88. 0x88 is 136, beyond byte range, so it needs the
        // cast and is stored as -120.
        return new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
    }

    /**
     * Builds a three-part token: a header with alg none and the claims, each URL-safe Base64
     * without padding, then a fixed last segment. exp is in seconds: if the clock reads 1000 s,
     * 3600 gives exp 4600 and -60 gives 940.
     */
    private static String idToken(String email, long expiresInSeconds) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"sub\":\"user-1\",\"email\":\"" + email + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + expiresInSeconds) + "}";
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /**
     * Polls until done holds and fails after ten seconds. Each pass runs the tasks queued on the
     * Robolectric main looper, so callbacks posted there are delivered, then sleeps 5 ms so other
     * threads can progress.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so lambdas that call SDK methods
     * need no try block.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Any exception other than MobileAccessException, or no exception at all, fails the test with
     * an AssertionError.
     */
    private static MobileAccessException assertThrows(Call call) {
        try {
            call.run();
        } catch (MobileAccessException e) {
            return e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no MobileAccessException");
    }

    /** Records what the SDK reports, in order. */
    private static class Events implements AuthenticateDelegate, RetrieveRightsDelegate, RetrieveAccessPayloadsDelegate,
            DeviceSearchDelegate, DeviceAccessibleDelegate {
        /**
         * States, exceptions, responses, Boolean scan states and PayloadState values, in the order
         * they arrive.
         */
        final List<Object> list = new ArrayList<>();
        /**
         * volatile so that await's poll on the test thread sees a device that a callback on
         * another thread may have stored.
         */
        volatile PlatinumDevice device;

        /**
         * Null when empty, so a wait comparing last() stays false instead of throwing.
         */
        synchronized Object last() { return list.isEmpty() ? null : list.get(list.size() - 1); }

        private synchronized void add(Object o) { list.add(o); }

        @Override public void authenticate(AuthenticationState state) { add(state); }
        @Override public void authenticate(MobileAccessException failed) { add(failed); }
        @Override public void retrieveRights(RetrieveRightsResponse succeeded) { add(succeeded); }
        @Override public void retrieveRights(MobileAccessException failed) { add(failed); }
        @Override public void retrieveAccessPayloads(RetrieveAccessPayloadsResponse succeeded) { add(succeeded); }
        @Override public void retrieveAccessPayloads(MobileAccessException failed) { add(failed); }
        /**
         * Keeps only the latest device found; found devices are not added to the list.
         */
        @Override public void onAccessDeviceFound(PlatinumDevice found) { device = found; }
        @Override public void onScanStateChange(boolean isScanning) { add(isScanning); }
        /**
         * Only the response's state is kept, which is what the device test waits on.
         */
        @Override public void onPayloadStateChanged(AccessResponse response) { add(response.getState()); }
        @Override public void onPayloadError(MobileAccessException exception) { add(exception); }
    }
}
