/*
 * Tracks whether the device is near any stored reader position and reports changes to an event
 * handler. start() copies old shared storage into a per-user preferences file once, loads the
 * stored reader points into the in-memory map, and launches a background loop that posts
 * checkGeofences() to the handler every three minutes. addReaderGeofence() saves the current fix
 * as a reader's point, and the listener built by setLocationObserver() supplies that fix.
 * checkGeofences() updates each geofence's inside flag and fires enter or exit only when the
 * any-inside state flips. start() must run first, since every per-user file name includes
 * userOpal.
 */
package com.norvevik.mobileaccesscore;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

class TitaniumGeofence {
    private final String TAG = "TitaniumGeofence";
    /**
     * Period of the background loop; addReaderGeofence also rejects fixes at least this old.
     */
    private static final int CHECK_GEOFENCES_TIME = 3 * 60 * 1000; // in milliseconds
    /**
     * A fix this old or older, or no fix at all, makes checkGeofences mark every outside geofence
     * as inside.
     */
    private static final int GEOFENCE_LOCATION_TIMEOUT = 3 * 60 * 1000;
    /**
     * A reader's stored point is overwritten only when the current fix is more than this far from
     * it.
     */
    private static final int GEOFENCE_MIN_DISTANCE_CHANGE = 804; // in meters
    /**
     * Enter and exit radii differ so a device between them keeps its state: at 9000 m an inside
     * geofence stays inside and an outside one stays outside, which stops flapping near the edge.
     */
    private static final int GEOFENCE_ENTER_RADIUS = 8047; // in meters
    private static final int GEOFENCE_EXIT_RADIUS = 9656; // in meters
    /**
     * Base name of the old shared preferences file; per-user files append a dash and userOpal.
     */
    private static final String GEOFENCE_FILE = "geofences";
    private Context mContext;
    private Handler mHandler;
    /**
     * Geofences keyed by reader ID, filled from the per-user file by refreshGeofences; a refreshed
     * entry keeps its inside flag.
     */
    private HashMap<Integer, Geofence> mGeofences;
    /**
     * Latest fix from the observer; null until the first update, and every check treats null as no
     * usable location.
     */
    private Location mLocation = null;
    /**
     * Set only by checkLocationEnabled, so the KPI start is reported at most once per instance.
     */
    private boolean mLocationUpdating = false;
    private TitaniumKpi mKpi;
    private TitaniumGeofenceEventHandler mEventHandler;
    private TitaniumLocationService.ResultListener mObserver;
    private Thread mGeofenceThread;
    /**
     * Cleared by close(); the loop and its interrupt handler read it to decide whether to keep
     * going.
     */
    private boolean mRunning;
    private String userOpal;

    /**
     * One reader's geofence: its centre, whether the device counts as inside, and when that flag
     * last changed.
     */
    class Geofence {
        long timestamp;
        Location location;
        boolean inside;

        Geofence(Location location) {
            timestamp = System.currentTimeMillis();
            inside = false;
            this.location = location;
        }
    }

    /**
     * Both callbacks default to no-ops so a subclass overrides only the events it needs.
     */
    abstract static class TitaniumGeofenceEventHandler {
        void onGeofenceEnter() {
        }

        void onGeofenceExit() {
        }
    }

    TitaniumGeofence(Context context, Handler handler, TitaniumGeofenceEventHandler eventHandler) {
        mHandler = handler;
        mContext = context;
        mEventHandler = eventHandler;
        mKpi = TitaniumKpi.getInstance();

        mGeofences = new HashMap<>();
    }

    void start(String userOpal) {
        this.userOpal = userOpal;

        // The flag stored in the service preferences makes this copy run only on the first start.
        if (!userSpecificStorageMigrated()) {
            migrateToUserSpecificStorage();
        }

        mRunning = true;
        // mGeofenceThread stays null until this posted task runs, so a close() before then has
        // nothing to interrupt but still stops the loop through mRunning.
        mHandler.post(() -> {
            mGeofenceThread = new Thread(geofenceThread);
            mGeofenceThread.start();
        });
        // Loading and checking here evaluates geofences at once instead of at the first
        // three-minute tick; with permission but no fix yet, all are marked inside.
        refreshGeofences();
        checkLocationEnabled();
        setLocationObserver();
    }

    void close() {
        mRunning = false;
        // Interrupting wakes the sleeping loop; since mRunning is already false the catch block
        // starts no replacement.
        if (mGeofenceThread != null) {
            mGeofenceThread.interrupt();
        }
    }

    private boolean userSpecificStorageMigrated() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                OpenpathForegroundService.prefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean("geofence-user-specific-storage-mirgated", false);
    }

    private void migrateToUserSpecificStorage() {
        OpenpathLogging.v("migrating geofence data");

        //Copy data from old storage
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(GEOFENCE_FILE, Context.MODE_PRIVATE);
        // Values are cast to String, matching the "lat,long" strings addReaderGeofence writes.
        Map<String, ?> geofences = sharedPreferences.getAll();
        SharedPreferences userSpecificSharedPreferences = mContext.getSharedPreferences(
                GEOFENCE_FILE + "-" + userOpal, Context.MODE_PRIVATE);
        SharedPreferences.Editor userSpecificEditor = userSpecificSharedPreferences.edit();

        for (String key : geofences.keySet()) {
            userSpecificEditor.putString(key, (String) geofences.get(key));
        }

        // The copy is applied before the old file is cleared, and the done flag is written last.
        userSpecificEditor.apply();

        //Clear old storage
        sharedPreferences.edit().clear().apply();

        //Mark migration complete
        SharedPreferences openpathSharedPreferences = mContext.getSharedPreferences(
                OpenpathForegroundService.prefsName, Context.MODE_PRIVATE);
        openpathSharedPreferences.edit().putBoolean("geofence-user-specific-storage-mirgated", true).apply();
    }

    private Runnable geofenceThread = new Runnable() {
        @Override
        public void run() {
            OpenpathLogging.v("geofence thread started");
            while (mRunning && !Thread.interrupted()) {
                try {
                    // The check is posted to the handler rather than run here, so it runs on the
                    // handler's thread, not this sleeping one.
                    Thread.sleep(CHECK_GEOFENCES_TIME);
                    mHandler.post(() -> checkGeofences());
                } catch (InterruptedException e) {
                    // An interrupt while still running posts a fresh loop thread; after close()
                    // the loop just ends.
                    if (mRunning) {
                        OpenpathLogging.e("geofence thread was interrupted", e);
                        mHandler.post(() -> {
                            mGeofenceThread = new Thread(geofenceThread);
                            mGeofenceThread.start();
                        });
                    }
                }
            }
            OpenpathLogging.v("geofence thread stopped");
        }
    };

    void addReaderGeofence(int readerID) {
        mKpi.onUserDataAccessed();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                GEOFENCE_FILE + "-" + userOpal, Context.MODE_PRIVATE);
        Location readerLocation = null;
        // Nothing is saved without fine location permission or a fix.
        if (hasPermissions() && mLocation != null) {
            // Age is clamped to zero when the fix time is ahead of the device clock; a fix 90 s
            // old passes, one 180 s old does not.
            long locationAge = (System.currentTimeMillis() > mLocation.getTime() ?
                    (System.currentTimeMillis() - mLocation.getTime()) : 0);
            if (locationAge < CHECK_GEOFENCES_TIME) {
                Map<String, ?> readerLatLong = sharedPreferences.getAll();
                // Stored points are "lat,long" strings keyed by the reader ID in decimal, e.g.
                // "12" -> "12.5,-3.25".
                if (readerLatLong.containsKey("" + readerID)) {
                    String geolocation = (String) readerLatLong.get("" + readerID);
                    double latitude = Float.parseFloat(geolocation.split(",")[0]);
                    double longitude = Float.parseFloat(geolocation.split(",")[1]);
                    readerLocation = new Location("");
                    readerLocation.setLatitude(latitude);
                    readerLocation.setLongitude(longitude);
                }
                // Save when the reader has no point yet or the device is more than 804 m from it;
                // at 500 m the old point is kept.
                if (readerLocation == null || mLocation.distanceTo(readerLocation) > GEOFENCE_MIN_DISTANCE_CHANGE) {
                    OpenpathLogging.v("adding geofence for reader " + readerID);
                    String latlong = mLocation.getLatitude() + "," + mLocation.getLongitude();
                    sharedPreferences.edit().putString("" + readerID, latlong).apply();
                    // Reloading and re-checking makes the new point count immediately.
                    refreshGeofences();
                }
            } else {
                OpenpathLogging.v("not adding geofence for reader " + readerID + ", location is to old");
            }
        }
    }

    /**
     * Replaces the centre of known readers while keeping their inside flag and timestamp, adds new
     * readers as outside, then re-evaluates.
     */
    private void refreshGeofences() {
        OpenpathLogging.v("refreshing geofences");
        mKpi.onUserDataAccessed();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                GEOFENCE_FILE + "-" + userOpal, Context.MODE_PRIVATE);
        Map<String, ?> readerLatLong = sharedPreferences.getAll();
        for (String readerID : readerLatLong.keySet()) {
            String geolocation = (String) readerLatLong.get(readerID);
            double latitude = Float.parseFloat(geolocation.split(",")[0]);
            double longitude = Float.parseFloat(geolocation.split(",")[1]);
            OpenpathLogging.v("refreshed geofence for reader " + readerID);
            Location readerLocation = new Location("");
            readerLocation.setLatitude(latitude);
            readerLocation.setLongitude(longitude);
            if (mGeofences.containsKey(Integer.parseInt(readerID))){
                mGeofences.get(Integer.parseInt(readerID)).location = readerLocation;
            } else {
                mGeofences.put(Integer.parseInt(readerID), new Geofence(readerLocation));
            }
        }
        checkGeofences();
    }

    private void checkGeofences() {
        mKpi.onLocationUpdated();
        // Without fine location permission no flag changes and no event fires.
        if (hasPermissions()) {
            long locationAge = 0;
            if (mLocation != null && System.currentTimeMillis() > mLocation.getTime()) {
                locationAge = System.currentTimeMillis() - mLocation.getTime();
            }
            // The any-inside state is captured first so that only its change, not a single
            // geofence's, triggers a callback.
            boolean previousInsideGeofence = insideGeofence();
            for (int id : mGeofences.keySet()) {
                Geofence geofence = mGeofences.get(id);
                if (mLocation != null && locationAge < GEOFENCE_LOCATION_TIMEOUT) {
                    float distance = mLocation.distanceTo(geofence.location);
                    // Between the two radii neither branch matches, so the flag is unchanged.
                    if (distance <= GEOFENCE_ENTER_RADIUS && !geofence.inside) {
                        OpenpathLogging.v("entered geofence for reader " + id);
                        geofence.inside = true;
                        geofence.timestamp = System.currentTimeMillis();
                    } else if (distance > GEOFENCE_EXIT_RADIUS && geofence.inside) {
                        OpenpathLogging.v("exited geofence for reader " + id);
                        geofence.inside = false;
                        geofence.timestamp = System.currentTimeMillis();
                    }
                } else if (!geofence.inside) {
                    OpenpathLogging.v("location is to old, to be safe entering geofence for reader " + id);
                    geofence.inside = true;
                    geofence.timestamp = System.currentTimeMillis();
                }
            }
            // With two readers and one already inside, a second entering fires nothing, and exit
            // fires only when the last one leaves.
            if (insideGeofence() && !previousInsideGeofence) {
                mEventHandler.onGeofenceEnter();
            } else if (!insideGeofence() && previousInsideGeofence) {
                mEventHandler.onGeofenceExit();
            }
        }
    }

    void checkLocationEnabled() {
        if (hasPermissions() && !mLocationUpdating) {
            OpenpathLogging.v("starting location updates");
            mKpi.onLocationStart();
            mLocationUpdating = true;
        }
    }

    private boolean insideGeofence() {
        for (Geofence geofence : mGeofences.values()) {
            if (geofence.inside) { return true; }
        }
        return false;
    }

    private boolean hasPermissions() {
        return (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Clears the given user's file, which may differ from the current userOpal; the in-memory map
     * is left as is.
     */
    void clearUserData(String userOpal) {
        mKpi.onUserDataAccessed();
        mContext.getSharedPreferences(GEOFENCE_FILE + "-" + userOpal, Context.MODE_PRIVATE).edit().clear().apply();
    }

    void setLocationObserver() {
        // getObserver returns null until this has run, which start() does last.
        mObserver = new TitaniumLocationService.ResultListener() {
            @Override
            public void onLocationUpdate(TitaniumGeolocation location) {
                // The fix is only stored here; it is evaluated at the next three-minute check.
                mLocation = location;
                mKpi.onLocationUpdated();
            }
        };
    }

    Location getLocation() {
        return mLocation;
    }

    TitaniumLocationService.ResultListener getObserver() {
        return mObserver;
    }

    String getTag() {
        return TAG;
    }
}
