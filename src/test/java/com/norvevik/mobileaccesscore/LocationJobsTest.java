/*
 * Exercises three location jobs, each under Robolectric with fine location granted and a
 * KpiTracker started. The geofence test feeds fixes to GeofenceManager's listener and runs its
 * private poll step by reflection, counting entries and exits through the callback. The background
 * test drives LocationService's private callback directly and reads its current mode. The
 * proximity test pushes one fix into GeolocationProvider's observer and then splits and checks the
 * proof string and the reader list it produces. Every fix except the proof's comes from the fix
 * helper, which places the device a chosen distance north of latitude and longitude zero.
 */
package com.norvevik.mobileaccesscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The tracker is built on a service that Robolectric creates but never starts, and it is
        // started before any location code runs.
        new KpiTracker(Robolectric.buildService(OpenpathForegroundService.class).get()).start();
    }

    /** A fix north of (0, 0) by about the given distance, taken now. */
    private static TimestampedLocation fix(double meters, float accuracy) {
        Location location = new Location("test");
        // 110574 m is about one degree of latitude at the equator, so a distance of 9000 m becomes
        // roughly 0.08139 degrees north.
        location.setLatitude(meters / 110574.0);
        location.setLongitude(0);
        location.setAccuracy(accuracy);
        // The current wall-clock time is stamped on the fix, so each fix is as new as the moment
        // it is made.
        location.setTime(System.currentTimeMillis());
        return new TimestampedLocation(location);
    }

    @Test
    public void geofenceEntersWithin8047mExitsBeyond9656mAndHoldsBetween() throws Exception {
        // The counters are one-element arrays because the anonymous callback can only capture
        // effectively final locals, but it may change their contents.
        int[] entered = {0};
        int[] exited = {0};
        GeofenceManager geofences = new GeofenceManager(app, new Handler(Looper.getMainLooper()), new GeofenceManager.GeofenceCallback() {
            @Override void onEntered() { entered[0]++; }
            @Override void onExited() { exited[0]++; }
        });
        geofences.start("user-1");
        // The device is placed at 0 m before the geofence is added, so adding geofence 7 enters it
        // right away and the entered count is 1.
        geofences.getLocationListener().onLocationChanged(fix(0, 10));
        geofences.addGeofence(7);
        assertEquals(1, entered[0]);

        // What the poll task runs every 3 minutes.
        Method update = GeofenceManager.class.getDeclaredMethod("updateGeofenceStates");
        update.setAccessible(true);
        // Trace against the two limits: 9000 m lies between 8047 and 9656, so the device stays
        // inside (1, 0); 9800 m is past 9656 and exits (1, 1); 8500 m lies between the limits
        // again, so it stays outside (1, 1); 7900 m is within 8047 and enters again (2, 1).
        double[] path = {9000, 9800, 8500, 7900};
        int[][] expected = {{1, 0}, {1, 1}, {1, 1}, {2, 1}};
        for (int i = 0; i < path.length; i++) {
            geofences.getLocationListener().onLocationChanged(fix(path[i], 10));
            // Each fix is delivered before the poll runs, so the poll judges the latest position.
            update.invoke(geofences);
            assertEquals("at " + path[i] + " m", expected[i][0], entered[0]);
            assertEquals("at " + path[i] + " m", expected[i][1], exited[0]);
        }
        geofences.stop();
    }

    @Test
    public void backgroundUpdatesSlowDownOnlyOnceTheDeviceStaysWithin200m() {
        LocationService locations = new LocationService();
        locations.start(app, LocationTracker.LocationUpdateMode.BACKGROUND);
        LocationCallback callback = ReflectionHelpers.getField(locations, "locationCallback");
        // The first two fixes are 1000 m apart, which is more than 200 m, so the mode stays
        // BACKGROUND.
        callback.onLocationResult(LocationResult.create(List.of(fix(0, 10))));
        callback.onLocationResult(LocationResult.create(List.of(fix(1000, 10))));
        assertEquals(LocationTracker.LocationUpdateMode.BACKGROUND, ReflectionHelpers.getField(locations, "currentMode"));
        // This fix is 100 m from the one before it but 1100 m from the first, so the switch to the
        // self-regulated mode shows that the 200 m test compares against the latest fix, not the
        // first.
        callback.onLocationResult(LocationResult.create(List.of(fix(1100, 10))));
        assertEquals(LocationTracker.LocationUpdateMode.BACKGROUND_SELF_REGULATED, ReflectionHelpers.getField(locations, "currentMode"));
        locations.close();
    }

    @Test
    public void proximityProofHashesTheScaledFixAndCarriesTheOffsets() throws Exception {
        GeolocationProvider provider = new GeolocationProvider();
        provider.start();
        // The observer is set up after start returns, so the test polls for it for up to about one
        // second (100 × 10 ms).
        for (int i = 0; i < 100 && provider.getObserver() == null; i++) {
            Thread.sleep(10);
        }
        Location location = new Location("test");
        location.setLatitude(37.123456);
        location.setLongitude(-122.654321);
        location.setAccuracy(12f);
        provider.getObserver().onLocationChanged(new TimestampedLocation(location));

        // With 1000 as the argument, the coordinates are multiplied by 1000 and cut toward zero:
        // 37.123456 becomes 37123, and -122.654321 becomes -122654, not -122655.
        String[] proof = provider.getProximityProof(1000).split(":");
        // ppv1 : bcrypt hash (itself "$2a$08$..." with no ':') : id : lat offset : lon offset : accuracy
        assertEquals("ppv1", proof[0]);
        String id = proof[2];
        // The hash must verify against the id from the proof followed by the two scaled
        // coordinates, joined with colons.
        assertTrue(BCrypt.verifyer().verify((id + ":37123:-122654").toCharArray(), proof[1]).verified);
        // Each offset is the part of the coordinate that scaling drops: 37.123456 − 37.123 =
        // 0.000456, and −122.654321 + 122.654 = −0.000321.
        assertEquals(37.123456 - 37.123, Double.parseDouble(proof[3]), 1e-9);
        assertEquals(-122.654321 + 122.654, Double.parseDouble(proof[4]), 1e-9);
        assertEquals(12.0, Double.parseDouble(proof[5]), 1e-9);

        ArrayList readers = provider.getProximity();
        // At 12 m accuracy the fix yields three readers; the same place at 600 m accuracy yields
        // none.
        assertEquals(3, readers.size());
        location.setAccuracy(600f);
        provider.getObserver().onLocationChanged(new TimestampedLocation(location));
        assertEquals(0, provider.getProximity().size());
        provider.close();
    }
}
