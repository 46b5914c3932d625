/*
 * Checks MqttConnection's reconnect delays after repeated connection losses. Credentials are
 * marked fresh on the service by reflection, and the connection's private handler and Paho
 * callback are pulled out the same way. Each loss is reported straight to the callback. The test
 * then reads how far ahead the next task on the handler's looper is, compared with the uptime
 * clock, and idles past that task before the next loss.
 */
package com.norvevik.mobileaccesscore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.SystemClock;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MqttConnectionTest {

    @Test
    public void reconnectBackoffStartsAt5sDoublesAndStopsAt15min() throws Exception {
        OpenpathForegroundService service = Robolectric.buildService(OpenpathForegroundService.class).get();
        new KpiTracker(service).start();
        // Fresh AWS credentials, so a reconnect is allowed.
        OpenpathLoggingTest.setField(service, "lastRefreshTime", System.currentTimeMillis());
        OpenpathLoggingTest.setField(service, "awsValidityMillis", 3_600_000_000L);
        MqttConnection mqtt = new MqttConnection(service, new MqttConnection.ConnectionListener() {
            @Override void onStateChanged(MqttConnection.ConnectionState state) { }
            @Override void onMessageReceived(String topic, String message) { }
            @Override void onError(Throwable throwable) { }
        }, new TitaniumSecurity(service));
        mqtt.start();
        mqtt.connect();
        ShadowLooper looper = shadowOf(((Handler) OpenpathLoggingTest.field(mqtt, "handler")).getLooper());
        // Losses are reported through the connection's own Paho callback, the same path a real
        // broker disconnect would take.
        MqttCallback callback = (MqttCallback) OpenpathLoggingTest.field(mqtt, "mqttCallback");

        // The delay doubles from 5 s through 640 s; the next doubling would be 1280 s, which is
        // past the 900 s (15 min) cap, so the last two delays are both 900000 ms.
        long[] expected = {5000, 10000, 20000, 40000, 80000, 160000, 320000, 640000, 900000, 900000};
        for (long delay : expected) {
            callback.connectionLost(new Exception("lost"));
            looper.idleFor(Duration.ofMillis(200));
            assertEquals(delay, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            // Idling for the whole delay runs the scheduled reconnect, so the next loss starts
            // from a connection that has just retried.
            looper.idleFor(Duration.ofMillis(delay));
        }
    }
}
