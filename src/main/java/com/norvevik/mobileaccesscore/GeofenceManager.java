/*
 * Tracks whether the device is near any reader it has used, keeping one stored center point per
 * reader id and reporting when the device enters the first or leaves the last of these circles.
 * start sets the user, moves older shared data into that user's preferences file once, loads the
 * stored centers and starts a background thread that every 180000 ms posts a state update to the
 * handler. addGeofence saves the latest location for a reader and reloads, which also re-evaluates
 * states; lastLocation is set only by the observer built in createLocationListener.
 * updateGeofenceStates compares the aggregate inside state before and after and calls the callback
 * only when it changes.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class GeofenceManager {

    abstract static class GeofenceCallback {
        abstract void onEntered();
        abstract void onExited();
    }

    private final String tag = "TitaniumGeofence";
    private Context context;
    private KpiTracker kpi;
    /**
     * Reader id (Integer) to Geofence; reloadGeofences adds and updates entries but never removes
     * them.
     */
    private HashMap geofences;
    private boolean running;
    private Thread thread;
    private Handler handler;
    /**
     * Null until the observer from createLocationListener receives a fix; while null, updates mark
     * every geofence as entered and addGeofence does nothing.
     */
    private Location lastLocation = null;
    private GeofenceCallback callback;
    private String userId;
    private LocationService.LocationObserver locationListener;
    private boolean locationUpdatesStarted = false;

    /**
     * Each circle starts outside, and stateChangedAt is reset on every change of inside.
     */
    class Geofence {
        Location center;
        long stateChangedAt = System.currentTimeMillis();
        boolean inside = false;

        Geofence(Location center) {
            this.center = center;
        }
    }
    GeofenceManager(Context context, Handler handler, GeofenceCallback callback) {
        this.handler = handler;
        this.context = context;
        this.callback = callback;
        kpi = KpiTracker.getInstance();
        geofences = new HashMap<Integer, Geofence>();
    }


    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission( context, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isInsideAnyGeofence() {
        Iterator it = geofences.values().iterator();
        while (it.hasNext()) {
            Geofence geofence = (Geofence) it.next();
            if (geofence.inside) {
                return true;
            }
        }
        return false;
    }

    private void migrateStoredGeofences() {
        OpenpathLogging.v("migrating geofence data");
        // Every entry of the shared "geofences" file is copied into the current user's file and
        // the shared file is then emptied; because the flag set below is app-wide, only the user
        // whose start runs this receives those entries.
        SharedPreferences globalPrefs = context.getSharedPreferences("geofences", Context.MODE_PRIVATE);
        Map<String, ?> allEntries = globalPrefs.getAll();
        SharedPreferences.Editor userPrefsEditor = context.getSharedPreferences("geofences-" + userId, Context.MODE_PRIVATE).edit();
        Iterator it = allEntries.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = (String) allEntries.get(key);
            userPrefsEditor.putString(key, value);
        }
        userPrefsEditor.apply();
        globalPrefs.edit().clear().apply();

        SharedPreferences appPrefs = context.getSharedPreferences(OpenpathForegroundService.prefsName, Context.MODE_PRIVATE);
        appPrefs.edit().putBoolean("geofence-user-specific-storage-mirgated", true).apply();
    }

    private void reloadGeofences() {
        OpenpathLogging.v("refreshing geofences");
        kpi.incReadWriteUserData();
        // Stored as reader id to "latitude,longitude"; a key that is not a decimal integer or a
        // value without a comma makes the parse throw.
        Map<String, ?> allEntries = context.getSharedPreferences("geofences-" + userId, Context.MODE_PRIVATE).getAll();
        Iterator it = allEntries.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = (String) allEntries.get(key);
            float saved_latitude = Float.parseFloat(value.split(",")[0]);
            float saved_longitude = Float.parseFloat(value.split(",")[1]);
            OpenpathLogging.v("refreshed geofence for reader " + key);
            Location center = new Location("");
            center.setLatitude(saved_latitude);
            center.setLongitude(saved_longitude);
            // Existing entries only get a new center, so their inside flag and stateChangedAt
            // survive a reload.
            if (geofences.containsKey(Integer.parseInt(key))) {
                Geofence geofence = (Geofence) geofences.get(Integer.parseInt(key));
                geofence.center = center;
            } else {
                geofences.put(Integer.parseInt(key), new Geofence(center));
            }
        }
        updateGeofenceStates();
    }

    private boolean isStorageMigrated() {
        SharedPreferences appPrefs = context.getSharedPreferences(OpenpathForegroundService.prefsName, Context.MODE_PRIVATE);
        return appPrefs.getBoolean("geofence-user-specific-storage-mirgated", false);
    }

    void addGeofence(int readerId) {
        kpi.incReadWriteUserData();
        SharedPreferences prefs = context.getSharedPreferences("geofences-" + userId, Context.MODE_PRIVATE);
        if (!hasLocationPermission() || lastLocation == null) {
            return;
        }

        // A location time later than the clock counts as zero age, so a fix up to 179999 ms old,
        // or timestamped in the future, is accepted.
        long millisecondsSinceLocationTime = 0;
        if (System.currentTimeMillis() > lastLocation.getTime()) {
            millisecondsSinceLocationTime = System.currentTimeMillis() - lastLocation.getTime();
        }

        if (millisecondsSinceLocationTime < 180000) {
            Map<String, ?> allEntries = prefs.getAll();

            Location saved_location = null;
            if (allEntries.containsKey("" + readerId)) {
                String value = (String) allEntries.get("" + readerId);
                float saved_latitude = Float.parseFloat(value.split(",")[0]);
                float saved_longitude = Float.parseFloat(value.split(",")[1]);
                saved_location = new Location("");
                saved_location.setLatitude(saved_latitude);
                saved_location.setLongitude(saved_longitude);
            }

            // The center is rewritten only when none is stored or the device is more than 804
            // meters from it; a fix 500 m from the saved point keeps the old center and skips the
            // reload.
            if (saved_location == null || lastLocation.distanceTo(saved_location) > 804) {
                OpenpathLogging.v("adding geofence for reader " + readerId);
                String value = lastLocation.getLatitude() + "," + lastLocation.getLongitude();
                prefs.edit().putString("" + readerId, value).apply();
                reloadGeofences();
            }
        } else {
            // location is old
            OpenpathLogging.v("not adding geofence for reader " + readerId + ", location is to old");
        }
    }

    void start(String userId) {
        // Must be set first, since the migration and the reload both build the "geofences-" +
        // userId file name.
        this.userId = userId;

        if (!isStorageMigrated()) {
            migrateStoredGeofences();
        }
        running = true;
        // The thread is created on the handler's thread; if stop runs before this task, running is
        // already false and the new thread exits at its first loop check.
        handler.post(() -> {
            thread = new Thread(pollTask);
            thread.start();
        });
        reloadGeofences();
        startLocationUpdates();
        // The observer is only created here; getLocationListener exposes it so that lastLocation
        // can be fed.
        createLocationListener();
    }

    void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    Location getLastLocation() {
        return lastLocation;
    }

    LocationService.LocationObserver getLocationListener() {
        return locationListener;
    }

    String getTag() {
        return tag;
    }

    void createLocationListener() {
        locationListener = new LocationService.LocationObserver() {
            @Override
            public void onLocationChanged(TimestampedLocation location) {
                lastLocation = location;
                kpi.incLocationEvent();
            }
        };
    }

    void startLocationUpdates() {
        // locationUpdatesStarted limits kpi.startLocation to one call per instance; without
        // permission nothing is recorded and a later call can retry.
        if (hasLocationPermission() && !locationUpdatesStarted) {
            OpenpathLogging.v("starting location updates");
            kpi.startLocation();
            locationUpdatesStarted = true;
        }
    }

    private void updateGeofenceStates() {
        kpi.incLocationEvent();
        if (hasLocationPermission()) {
            long millisecondsSinceLocationTime = 0;
            if (lastLocation != null && System.currentTimeMillis() > lastLocation.getTime()) {
                millisecondsSinceLocationTime = System.currentTimeMillis() - lastLocation.getTime();
            }

            // Aggregate state before any change, compared after the loop to pick the callback.
            boolean beenInAnyGeofence = isInsideAnyGeofence();
            Iterator it = geofences.keySet().iterator();
            while (it.hasNext()) {
                Integer key = (Integer) it.next();
                Geofence geofence = (Geofence) geofences.get(key);

                // Without a fresh fix (none, or one 180000 ms or older) every geofence is marked
                // inside, so a stale location can only lead to onEntered, never onExited.
                if (lastLocation == null || millisecondsSinceLocationTime >= 180000) {
                    // location is nonexistent or too old
                    if (!geofence.inside) {
                        OpenpathLogging.v("location is to old, to be safe entering geofence for reader " + key);
                        geofence.inside = true;
                        geofence.stateChangedAt = System.currentTimeMillis();
                    }
                } else {
                    float distanceToCenter = lastLocation.distanceTo(geofence.center);
                    // Entering needs 8047 m or less and leaving needs more than 9656 m; between
                    // them the flag is kept, so a device at 9000 m stays inside if it was inside
                    // and outside if it was not, which stops flapping at the edge.
                    if (distanceToCenter <= 8047 && !geofence.inside) {
                        OpenpathLogging.v("entered geofence for reader " + key);
                        geofence.inside = true;
                        geofence.stateChangedAt = System.currentTimeMillis();
                    } else if (distanceToCenter > 9656 && geofence.inside) {
                        OpenpathLogging.v("exited geofence for reader " + key);
                        geofence.inside = false;
                        geofence.stateChangedAt = System.currentTimeMillis();
                    }
                }
            }
            // Callbacks follow the union of all circles: leaving one reader's circle while still
            // inside another's fires nothing.
            if (isInsideAnyGeofence() && !beenInAnyGeofence) {
                callback.onEntered();
            } else if (!isInsideAnyGeofence() && beenInAnyGeofence) {
                callback.onExited();
            }
        }
    }

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            OpenpathLogging.v("geofence thread started");
            // The identity check makes a thread that was replaced after an interrupt leave at its
            // next pass instead of running beside its successor.
            while (running && thread == Thread.currentThread() && !Thread.interrupted()) {
                try {
                    Thread.sleep(180000);
                    handler.post(() -> updateGeofenceStates());
                } catch (InterruptedException err) {
                    // stop sets running to false before interrupting, so only interrupts from
                    // elsewhere start a replacement thread.
                    if (running && thread == Thread.currentThread()) {
                        OpenpathLogging.e("geofence thread was interrupted", err);
                        handler.post(() -> {
                            thread = new Thread(pollTask);
                            thread.start();
                        });
                    }
                }
            }
            OpenpathLogging.v("geofence thread stopped");
        }
    };

    /**
     * Clears the stored geofences of the given user.
     */
    void clearUserGeofences(String userId) {
        // Only the stored file is emptied; geofences already loaded stay in the map.
        kpi.incReadWriteUserData();
        context.getSharedPreferences("geofences-" + userId, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
