/*
 * Tests the parsing and building of cloud data: nested JSON merging, user settings with their
 * cloud keys, analytics bundles for an unlock attempt, and the texts for a result op code.
 * Robolectric supplies Bundle, the application Context and the foreground service, so the parser
 * can be run without a device.
 */
package com.norvevik.mobileaccesscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.norvevik.mobileaccesscore.helium.CloudKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResponseParsingTest {

    @Test
    public void jsonMergerMergesNestedObjectsAndTheNewValueWins() throws Exception {
        // The stored "name" is a string and the update's "name" is an object, so the test also
        // covers a value whose type changes.
        JSONObject stored = new JSONObject("{\"state\":{\"locked\":true,\"mode\":\"normal\"},\"name\":\"door\",\"keep\":1}");
        JSONObject update = new JSONObject("{\"state\":{\"locked\":false},\"name\":{\"first\":\"x\"}}");
        JSONObject merged = JsonMerger.mergeJson(update, stored);
        // mergeJson writes into its second argument and returns that same object, not a copy.
        assertSame(stored, merged);
        assertFalse(merged.getJSONObject("state").getBoolean("locked"));
        // "mode" is absent from the update and still survives, so nested objects are merged key by
        // key rather than replaced whole.
        assertEquals("normal", merged.getJSONObject("state").getString("mode"));
        assertEquals("x", merged.getJSONObject("name").getString("first"));
        assertEquals(1, merged.getInt("keep"));
        // With no stored object, the update object itself is returned.
        assertSame(update, JsonMerger.mergeJson(update, null));
    }

    @Test
    public void userSettingsAndCloudKeysParsed() throws Exception {
        OpenpathResponseParser parser = new OpenpathResponseParser();
        // The second credential's cloud key has no id and the first has an unparseable endDate, so
        // one entry is dropped and one field falls back.
        OpenpathUserSettings settings = parser.parseUserSettings(new JSONObject("{\"user\":{\"hasRemoteUnlock\":true},"
                + "\"cloudKeyCredentials\":[{\"cloudKey\":{\"id\":5,\"name\":\"Guest\",\"maxDurationSeconds\":60},"
                + "\"startDate\":\"2024-01-01T00:00:01.500Z\",\"endDate\":\"bad\"},{\"cloudKey\":{\"name\":\"no id\"}}]}"));
        assertTrue(settings.hasRemoteUnlock);
        assertFalse(settings.hasOverride);
        assertEquals(1, settings.cloudKeys.size());
        CloudKey key = settings.cloudKeys.get(0);
        assertEquals(5, key.id);
        // 2024-01-01T00:00:00Z is 1704067200, so 00:00:01.500 gives 1704067201: the half second is
        // dropped, not rounded up.
        assertEquals(1704067201L, key.startSeconds);
        // The unparseable endDate becomes -1.
        assertEquals(-1L, key.endSeconds);
        assertEquals(60L, key.maxDurationSeconds);
        // Settings survive their own JSON round trip, as the service stores them.
        assertTrue(settings.equals(OpenpathUserSettings.fromJson(settings.toJson().toString())));
        // A response with no "user" object yields null settings.
        assertNull(parser.parseUserSettings(new JSONObject("{}")));
    }

    @Test
    public void unlockAnalyticsBundleAddsTransportStatesOnlyOnFailure() {
        // get() without create() returns the service without running its lifecycle; it is needed
        // only to build the inner BatchItem and BleRequest.
        OpenpathForegroundService service = Robolectric.buildService(OpenpathForegroundService.class).get();
        OpenpathForegroundService.BatchItem item = service.new BatchItem(-1, "touch", "entry", 12);
        item.pendingRequests.add(service.new BleRequest(3, 1, 8000));
        OpenpathResponseParser parser = new OpenpathResponseParser();

        Bundle ok = parser.createBundle(item, "ble", true, 200, 0);
        // The -1 given to BatchItem is reported as its unsigned 32-bit value, 2^32 - 1.
        assertEquals("4294967295", ok.getString("request_id"));
        assertEquals("wave", ok.getString("request_type"));
        // The item key joins BatchItem's third and fourth arguments with a hyphen.
        assertEquals("entry-12", ok.getString("item_key"));
        assertEquals("foreground", ok.getString("app_state"));
        // On success no BLE transport state is added.
        assertNull(ok.getString("ble_unlock_state"));

        // A failure with error code 2004 adds the transport states, here for a pending BleRequest.
        Bundle failed = parser.createBundle(item, "ble", false, 504, 2004);
        assertEquals("2004", failed.getString("error_code"));
        assertEquals("false", failed.getString("ble_acu_request_is_sent"));
        assertEquals("unknown", failed.getString("ble_unlock_state"));
    }

    @Test
    public void opCodeResultTipAndDescriptionTexts() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Access denied", OpCodeMessages.getOpCodeResultText(447, context, true));
        assertEquals("Ask your facility manager to change the configuration.",
                OpCodeMessages.getOpCodeTipText(447, null, null, context, false));
        assertEquals("Entry has schedule restriction.", OpCodeMessages.getOpCodeDescriptionText(447, null, null, context, true));
        // Op code 204 has no tip text, so the lookup gives null.
        assertNull(OpCodeMessages.getOpCodeTipText(204, null, null, context, true));
    }
}
