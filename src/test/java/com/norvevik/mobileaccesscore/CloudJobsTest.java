/*
 * These tests run the core end to end against a StandInCloud that holds one ACU (11) with reader
 * 21 and entries 31 and 32, and a user alice allowed entry 31. Setup starts
 * OpenpathForegroundService through Robolectric, makes binding to it return its binder, and
 * initializes the singleton core with a proxy event handler that stores the latest arguments of
 * each handler method by name. The tests call core methods and then wait for the handler method by
 * name, or poll cloud state. Teardown stops the process lifecycle, destroys the core, ends the
 * Telmetia SDK and closes the cloud.
 */
package com.norvevik.mobileaccesscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.norvevik.mobileaccess.telmetia.TitaniumTelmetiaServiceTest;
import com.norvevik.standin.CloudState;
import com.norvevik.standin.StandInCloud;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The cloud jobs, through the core as its caller uses it, against the stand-in cloud and broker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudJobsTest {
    private Application app;
    private StandInCloud cloud;
    private CloudState.User alice;
    private OpenpathMobileAccessCore core;
    private OpenpathForegroundService service;
    /**
     * Keyed by handler method name, holding only the most recent arguments for each; a concurrent
     * map because the handler may be called off the test thread while the test reads it.
     */
    private final Map<String, Object[]> events = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        cloud = new StandInCloud("standin", 1);
        CloudState.Acu acu = cloud.state.addAcu(11);
        acu.addReader(21, 1, "Front reader");
        acu.addEntry(31, "Front door", 1);
        acu.addEntry(32, "Server room", 1);
        // allow returns the user, so the grant can be chained onto creation.
        alice = cloud.state.addUser("alice@example.com").allow(31);
        ServiceController<OpenpathForegroundService> controller =
                Robolectric.buildService(OpenpathForegroundService.class).create().startCommand(0, 1);
        service = controller.get();
        // After this, binding the app to that component hands back the already started service's
        // binder, so the core talks to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenpathForegroundService.class), controller.get().onBind(new Intent()));
        core = OpenpathMobileAccessCore.getInstance();
        core.init(app, (OpenpathMobileAccessCore.OpenpathEventHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {OpenpathMobileAccessCore.OpenpathEventHandler.class}, (proxy, method, args) -> {
                    // A method with no arguments gets null args, and ConcurrentHashMap rejects
                    // null values, so an empty array is stored instead.
                    events.put(method.getName(), args == null ? new Object[0] : args);
                    // Returns false for boolean, 0 for int and null otherwise, as a stub answer
                    // for handler methods that return a value.
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
                }));
        // init reports completion through onInit, so no test starts before the core is ready.
        await("onInit");
    }

    @After
    public void tearDown() throws Exception {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        OpenpathMobileAccessCore.getInstance().destroy();
        // The SDK is one per process, so it is ended here before the next test configures it.
        TitaniumTelmetiaServiceTest.uninitializeSdk();
        cloud.close();
    }

    private void until(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 150 rounds of 20 ms of sleep plus 100 ms of looper time, roughly 3 s of real time
        // and 15 s of looper time, before the final check.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(what, done.getAsBoolean());
    }

    private Object[] await(String event) throws InterruptedException {
        // The event is removed on receipt, so a later await for the same name waits for a new
        // call; two calls arriving before one await leave only the latest.
        until(event + " not received", () -> events.containsKey(event));
        return events.remove(event);
    }

    private void provision(CloudState.User user) throws Exception {
        // Provisioning alone does not make the user current; the switchUser after it does, and
        // both must answer without an error.
        core.provision("Stand-in Access", user.setupToken);
        OpenpathProvisionResponse response = (OpenpathProvisionResponse) await("onProvisionResponse")[0];
        assertNull(response.error);
        core.switchUser(user.opal);
        assertNull(((OpenpathSwitchUserResponse) await("onSwitchUserResponse")[0]).error);
    }

    // The items the handler was last given, once they are the expected ones.
    private void awaitItems(String... expected) throws InterruptedException {
        // Unlike await, this leaves onItemsSet in the map. The list must match in both content and
        // order, and it is compared again after the loop so that a timeout fails with both lists
        // shown.
        for (int i = 0; i < 150 && !(events.containsKey("onItemsSet") && items(events.get("onItemsSet")).equals(List.of(expected))); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(List.of(expected), items(events.get("onItemsSet")));
    }

    @SuppressWarnings("unchecked")
    private List<String> items(Object[] onItemsSet) {
        List<String> names = new ArrayList<>();
        for (OpenpathItem item : (ArrayList<OpenpathItem>) onItemsSet[0]) {
            names.add(item.type + " " + item.id + " " + item.name);
        }
        return names;
    }

    @Test
    public void provisionFetchesCredentialsConfigurationAndItemsOfTheUser() throws Exception {
        provision(alice);
        assertEquals(alice.opal, core.getUserOpal());
        assertTrue(core.getUserOpals(app).contains(alice.opal));
        assertEquals(alice.apiToken, core.getUserApiToken(alice.opal));
        assertNotNull(await("onUserSettingsSet")[0]);
        until("subscribed at the broker", () -> cloud.subscribed(alice));
        // Only entry 31 is expected because alice is allowed just that entry.
        awaitItems("entry 31 Front door");
    }

    private OpenpathRequestResponse answer(String event) throws InterruptedException {
        return (OpenpathRequestResponse) await(event)[0];
    }

    @Test
    public void syncSoftRefreshAndItemStateBringTheServersChanges() throws Exception {
        provision(alice);
        awaitItems("entry 31 Front door");
        alice.suspended = true;
        core.softRefresh();
        // The private pendingQueue is read by reflection; its becoming empty is what shows that
        // the refused refresh finished.
        until("a refused soft refresh leaves the queue", () -> ((List<?>) ReflectionHelpers.getField(service, "pendingQueue")).isEmpty());
        // Lifting the suspension, adding entry 32 and removing remote unlock give the next sync
        // and refresh something new to report.
        alice.suspended = false;
        alice.allow(32);
        alice.hasRemoteUnlock = false;
        core.syncUser();
        assertNull(((OpenpathSyncUserResponse) await("onSyncUserResponse")[0]).error);
        assertEquals(false, ((OpenpathUserSettings) await("onUserSettingsSet")[0]).hasRemoteUnlock);
        core.softRefresh();
        // Reader 21 now shows up as well, and the expected order is entry 31, reader 21, entry 32.
        awaitItems("entry 31 Front door", "reader 21 Front reader", "entry 32 Server room");
        // The state is changed only on the server, so the item state reported afterwards must have
        // come from refreshItemState.
        cloud.state.acus.get(11).entries.get(31).state = "unlocked";
        core.refreshItemState("entry", 31);
        OpenpathItemState state = (OpenpathItemState) await("onItemStatesUpdated")[0];
        assertEquals(31, state.itemId);
        assertEquals(true, state.isScheduledUnlocked);
    }

    @Test
    public void cloudUnlockRevertOverrideAndLockdownAreAnsweredByTheAcu() throws Exception {
        CloudState.Plan plan = cloud.state.acus.get(11).addLockdownPlan(41, "Lock all", 51);
        alice.allowPlan(plan, true, false);
        provision(alice);
        // The plan list arrives with provisioning.
        assertEquals("Lock all", ((List<OpenpathLockdownPlan>) await("onLockdownPlansSet")[0]).get(0).name);
        until("subscribed at the broker", () -> cloud.subscribed(alice));
        awaitItems("entry 31 Front door");
        // Each request here uses its own batch id, 1 to 6, and the same final argument of 10000.
        core.unlock("entry", 31, 1, 10000);
        OpenpathRequestResponse unlocked = answer("onUnlockResponse");
        assertEquals(200, unlocked.statusCode);
        // The message is checked against OpCodeMessages for the same code, so the test does not
        // depend on the exact wording.
        assertEquals(OpCodeMessages.getOpCodeResultText(200, app, false), unlocked.message);
        assertEquals(1, cloud.state.acus.get(11).entries.get(31).unlocks);

        alice.entries.remove(31); // the right is withdrawn on the server
        core.unlock("entry", 31, 2, 10000);
        OpenpathRequestResponse refused = answer("onUnlockResponse");
        assertEquals(1567, refused.errorCode);
        assertEquals(OpCodeMessages.getOpCodeResultText(1567, app, false), refused.message);
        // The unlock count stays at 1, so the refused request never counted as an unlock at the
        // ACU.
        assertEquals(1, cloud.state.acus.get(11).entries.get(31).unlocks);
        // The right is restored before the override and revert requests.
        alice.allow(31);

        core.override("entry", 31, 3, 10000);
        assertEquals(444, answer("onOverrideResponse").errorCode);
        core.revert("reader", 21, 4, 10000);
        assertEquals(200, answer("onRevertResponse").statusCode);

        core.triggerLockdownPlan(41, 5, 10000);
        assertEquals(200, answer("onTriggerLockdownPlanResponse").statusCode);
        assertTrue(plan.active);
        core.revertLockdownPlan(41, 6, 10000);
        // The test expects the trigger to be accepted and the revert refused, so the plan stays
        // active.
        assertEquals(444, answer("onRevertLockdownPlanResponse").errorCode);
        assertTrue(plan.active);
    }

    @Test
    public void switchUserAndUnprovision() throws Exception {
        CloudState.User bob = cloud.state.addUser("bob@example.com").allow(32);
        provision(alice);
        // provision switches to the user it provisions, so bob is current afterwards and only his
        // entry 32 is listed.
        provision(bob);
        awaitItems("entry 32 Server room");
        core.switchUser(alice.opal);
        assertEquals(alice.opal, ((OpenpathSwitchUserResponse) await("onSwitchUserResponse")[0]).userOpal);
        assertEquals(alice.opal, core.getUserOpal());

        core.unprovision(bob.opal);
        assertEquals(bob.opal, ((OpenpathUnprovisionResponse) await("onUnprovisionResponse")[0]).opal);
        // Unprovisioning removes bob both from the local opal list and on the server, after which
        // switching to bob reports an error.
        assertTrue(!core.getUserOpals(app).contains(bob.opal));
        assertTrue(!bob.provisioned);
        core.switchUser(bob.opal);
        assertNotNull(((OpenpathSwitchUserResponse) await("onSwitchUserResponse")[0]).error);
    }

    @Test
    public void termsOfUseStatusSignAndUnsign() throws Exception {
        provision(alice);
        OpenpathTermsOfUseStatus status = core.getTermsOfUseStatus(alice.identityId);
        assertTrue(!status.isAccepted);
        // Before signing, the terms are not accepted but their file already exists locally.
        assertTrue(new java.io.File(status.localFileName).exists());
        core.signTermsOfUse(alice.identityId);
        until("signed on the server", () -> cloud.state.termsAgreements.containsKey(alice.identityId));
        assertTrue(core.getTermsOfUseStatus(alice.identityId).isAccepted);
        core.unsignTermsOfUse(alice.identityId);
        // This is checked right after the call with no wait, so the test expects unsignTermsOfUse
        // to have reached the server by the time it returns.
        assertTrue(!cloud.state.termsAgreements.containsKey(alice.identityId));
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        provision(alice);
        // The third argument is left null.
        core.sendFeedback("Door sticks", "The front door sticks", null);
        assertNull(((OpenpathResponse) await("onFeedbackResponse")[0]).error);
        assertEquals("Door sticks", cloud.state.feedback.get(0).get("subject"));
    }

    @Test
    public void mqttCommandSyncsAndADroppedConnectionReconnects() throws Exception {
        provision(alice);
        until("subscribed at the broker", () -> cloud.subscribed(alice));
        awaitItems("entry 31 Front door");
        alice.isOverrideAllowed = true;
        // Clearing the events ensures that the onUserSettingsSet awaited next comes from the
        // broker-triggered sync and not from provisioning.
        events.clear();
        cloud.state.requestSync(alice);
        assertEquals(true, ((OpenpathUserSettings) await("onUserSettingsSet")[0]).hasOverride);
        cloud.dropClients();
        // Waiting for zero connections first ensures that the later subscription is a new
        // connection and not the old one.
        until("disconnected", () -> cloud.connectedClients() == 0);
        until("reconnected", () -> cloud.subscribed(alice));
    }

    @Test
    public void unknownUserExpiredTokenAndServerDownAreReported() throws Exception {
        // The token names an opal the cloud has no user for, with the cloud's own address as its
        // endpoint, and the expected outcome is the token validation error.
        core.provision("Stand-in Access", jwt("{\"userOpal\":\"opal:standin:helium:alpha:1:user:999\",\"email\":\"eve@example.com\","
                + "\"heliumEndpoint\":\"" + cloud.server.url() + "\"}"));
        assertEquals(ErrorCode.TOKEN_VALIDATION_HELIUM_API_ERROR.code(),
                ((OpenpathProvisionResponse) await("onProvisionResponse")[0]).error.code);
        provision(alice);
        // Setting the expiry to 1 puts the server's API token in the past; the sync is expected to
        // report the hard-deleted error code.
        alice.apiTokenExpiresAt = 1;
        core.syncUser();
        assertEquals(ErrorCode.SYNC_MOBILE_HELIUM_API_USER_HARD_DELETED_ERROR.code(),
                ((OpenpathSyncUserResponse) await("onSyncUserResponse")[0]).error.code);
        // With the server stopped, the same sync is expected to report a network call error.
        cloud.server.stop();
        core.syncUser();
        assertEquals(ErrorCode.SYNC_MOBILE_NETWORK_CALL_ERROR.code(),
                ((OpenpathSyncUserResponse) await("onSyncUserResponse")[0]).error.code);
    }

    private static String jwt(String claims) {
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        // Same URL-safe, unpadded segment encoding as a JWT, with a fixed signature segment;
        // getBytes uses the default charset.
        return b64.encodeToString("{\"alg\":\"HS256\"}".getBytes()) + "." + b64.encodeToString(claims.getBytes()) + ".c2ln";
    }

    // Provisions alice and syncs: the device is enrolled with the hub, the right and its payload are stored.
    private void provisionWithTelmetia() throws Exception {
        provision(alice);
        core.syncUser();
        await("onSyncUserResponse");
        // credentialStore is private, so it is read by reflection and cast to TitaniumSecurity.
        java.lang.reflect.Field store = OpenpathForegroundService.class.getDeclaredField("credentialStore");
        store.setAccessible(true);
        until("enrolled, rights and payload fetched", () -> {
            try {
                // Any exception while reading, such as a payload not yet stored, counts as not
                // done yet, so the loop keeps waiting.
                return ((TitaniumSecurity) store.get(service)).getTelmetiaPayload(alice.opal).get("payload") != null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void telmetiaUserIsEnrolledAndItsWirelessLockOpensThroughOzone() throws Exception {
        CloudState.Entry gate = cloud.state.acus.get(11).addEntry(33, "Side gate", 1);
        alice.allow(33);
        // The step line gives the user, the entry and a lock id, and the offline test appends
        // "offline".
        cloud.step("telmetia alice@example.com 33 1122334455667788");
        provisionWithTelmetia();
        core.unlock("entry", 33, 7, 10000);
        assertEquals(200, answer("onUnlockResponse").statusCode);
        // The ACU counts one unlock for this entry, so this unlock went through the ACU.
        assertEquals(1, gate.unlocks);
    }

    @Test
    public void offlineTelmetiaLockIsFoundOverBleAndOpensWithTheUsersPayload() throws Exception {
        cloud.state.acus.get(11).addEntry(34, "Shed", 1);
        alice.allow(34);
        cloud.step("telmetia alice@example.com 34 99AABBCCDDEEFF00 offline");
        provisionWithTelmetia();
        core.unlock("entry", 34, 8, 10000);
        assertEquals(200, answer("onUnlockResponse").statusCode);
        // The unlock succeeds while the ACU counts none, so the success came without an unlock at
        // the ACU.
        assertEquals(0, cloud.state.acus.get(11).entries.get(34).unlocks);
    }
}
