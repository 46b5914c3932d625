/*
 * Delivers periodic device locations to registered listeners through the fused location provider
 * on a dedicated handler thread. start builds the thread, client, listener map and callback, then
 * requests updates at an interval chosen by the proximity mode; close tears all of it down. Each
 * result first runs self-regulation, which may re-request updates with a longer interval, then
 * replaces the stored location and passes it to each registered listener. One lock guards the
 * thread, client and listener map, and listeners are called outside it.
 */
package com.norvevik.mobileaccesscore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

class TitaniumLocationService implements ITitaniumLocationService{

    /**
     * Receives each new location on the location handler thread, outside the lock, once per fused
     * result.
     */
    interface ResultListener {
        void onLocationUpdate(TitaniumGeolocation loc);
    }
    private FusedLocationProviderClient mFusedLocationClient;
    private HandlerThread mGeolocationThread;
    private Handler mGeolocationHandler;
    private LocationCallback mLocationCallback;
    /**
     * Intervals are in milliseconds as passed to LocationRequest.Builder: 10 s in foreground, 2
     * min in background, 15 min inside a geofence and 30 min without motion.
     */
    private final int LOCATION_FOREGROUND_REQUEST_INTERVAL = 10000;
    private final int LOCATION_BACKGROUND_REQUEST_INTERVAL = 120000;
    private final int LOCATION_BACKGROUND_IN_GEOFENCE_REQUEST_INTERVAL = 900000;
    private final int LOCATION_BACKGROUND_NO_MOTION_REQUEST_INTERVAL = 1800000;
    /**
     * Ceiling for the self-regulated back-off, 10 min, reached from the 2 min start in four 2 min
     * steps.
     */
    private final int LOCATION_BACKGROUND_SELF_REGULATED_REQUEST_INTERVAL_LIMIT = 600000;
    /**
     * Compared against Location.distanceTo; a smaller movement while in BACKGROUND mode switches
     * to the self-regulated back-off.
     */
    private final float LOCATION_TOLERATED_DISTANCE_CHANGE = 200f; // 200 meters (~1/8 mile)
    /**
     * Last location handed to listeners and the reference point for the next self-regulation
     * distance check, so it must be replaced only after that check.
     */
    private TitaniumGeolocation mLocation = null;
    private HashMap<String, ResultListener> mResultHandlers;
    /**
     * Guards the thread, handler, client and listener map across start, close, listener
     * registration and the observer snapshot.
     */
    private final Object lock = new Object();
    /**
     * Current self-regulated interval; it only grows, and neither start nor close resets it.
     */
    private int mUpdateInterval = LOCATION_BACKGROUND_REQUEST_INTERVAL;
    /**
     * Mode of the last request that actually went out; it keeps its old value when a request is
     * skipped.
     */
    private ProximityProofType mProximityProofType;

    private void setLocationCallback(Context context){
        mLocationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult){
                OpenpathLogging.d("received update");
                // Runs before mLocation is overwritten so the distance is measured from the
                // previously reported location, not the new one.
                selfRegulateLocationUpdate(locationResult.getLastLocation(), context);
                mLocation = new TitaniumGeolocation(locationResult.getLastLocation());
                updateLocationObservers();
            }
        };
    }

    @Override
    public void start(Context context, ProximityProofType proximityProofType){
        synchronized (lock) {
            // This thread supplies the looper on which fused location results are delivered.
            mGeolocationThread = new HandlerThread("location", Process.THREAD_PRIORITY_FOREGROUND);
            mGeolocationThread.start();
            mGeolocationHandler = new Handler(mGeolocationThread.getLooper());
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            mResultHandlers = new HashMap<String, ResultListener>();
            // The callback must exist before the request, because setLocationRequest registers
            // mLocationCallback.
            setLocationCallback(context);
            setLocationRequest(context, proximityProofType);
            OpenpathLogging.d("location service started");
        }
    }

    @Override
    public void close(){
        boolean interrupted = false;
        synchronized (lock) {
            if(mFusedLocationClient != null && mLocationCallback != null) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
            if(mGeolocationHandler != null) {
                mGeolocationHandler.removeCallbacksAndMessages(null);
            }
            if (mGeolocationThread != null) {
                // quitSafely lets already-queued messages finish first; its result is what the
                // closing log reports.
                interrupted = mGeolocationThread.quitSafely();
                mGeolocationThread.interrupt();
            }
            mFusedLocationClient = null;
            mGeolocationHandler = null;
            mGeolocationThread = null;
            // With the map null, later listener registrations and observer notifications do
            // nothing until start runs again.
            mResultHandlers = null;
        }
        OpenpathLogging.d("location service closed " + interrupted);
    }

    @Override
    public void changeInterval(Context context, ProximityProofType proximityProofType){
        setLocationRequest(context, proximityProofType);
    }

    @Override
    public void setResultListener(String ID, ResultListener rl){
        synchronized (lock) {
            // Null listeners, calls before start or after close, and IDs already present are
            // ignored, so the first listener registered under an ID stays.
            if(mResultHandlers != null && rl != null && !mResultHandlers.containsKey(ID)) {
                OpenpathLogging.d("adding listener [tag] " + ID);
                mResultHandlers.put(ID, rl);
            }
        }
    }

    private void setLocationRequest(Context context, ProximityProofType proximityProofType) {
        // Without a client or fine location permission no request is made, and mProximityProofType
        // is left unchanged.
        if(mFusedLocationClient != null && hasPermissions(context)) {
            LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                    getLocationUpdateInterval(proximityProofType)).build();
            // Re-registers the same callback with the handler thread's looper, so results keep
            // arriving on that thread at the new interval.
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, mGeolocationHandler.getLooper());
            mProximityProofType = proximityProofType;
        }
    }

    private boolean hasPermissions(Context context) {
        return isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean isPermissionGranted(Context context, String permission){
        boolean isGranted = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        OpenpathLogging.d("[permission] = " + permission + " for [build version] = " + Build.VERSION.SDK_INT + " [isGranted] = " + isGranted);
        return isGranted;
    }

    private int getLocationUpdateInterval(ProximityProofType proximityProofType) {
        int updateInterval = 0;
        // A null mode throws here; each enum value has a case, so the initial 0 is never returned
        // for a non-null mode.
        switch (proximityProofType){
            case FOREGROUND:
                updateInterval = LOCATION_FOREGROUND_REQUEST_INTERVAL;
                break;
            case BACKGROUND:
                updateInterval = LOCATION_BACKGROUND_REQUEST_INTERVAL;
                break;
            case BACKGROUND_IN_GEOFENCE:
                updateInterval = LOCATION_BACKGROUND_IN_GEOFENCE_REQUEST_INTERVAL;
                break;
            case BACKGROUND_NO_MOTION:
                updateInterval = LOCATION_BACKGROUND_NO_MOTION_REQUEST_INTERVAL;
                break;
            case BACKGROUND_SELF_REGULATED:
                // Back off gradually up to the limit
                if(mUpdateInterval < LOCATION_BACKGROUND_SELF_REGULATED_REQUEST_INTERVAL_LIMIT){
                  mUpdateInterval += LOCATION_BACKGROUND_REQUEST_INTERVAL;
                }
                updateInterval = mUpdateInterval;

        }

        OpenpathLogging.d("update interval = " + updateInterval);
        return updateInterval;
    }

    private void selfRegulateLocationUpdate(Location location, Context context) {
        try {
            if(mFusedLocationClient == null || context == null) {
                OpenpathLogging.d("cannot self regulate proximity updates");
            } else if(mLocation != null && location.distanceTo(mLocation) < LOCATION_TOLERATED_DISTANCE_CHANGE
                    && mProximityProofType == ProximityProofType.BACKGROUND
                    || mProximityProofType == ProximityProofType.BACKGROUND_SELF_REGULATED)  {
                changeInterval(context, ProximityProofType.BACKGROUND_SELF_REGULATED);
            }
        } catch (Exception e) {
            OpenpathLogging.d("failed to self regulate proximity updates", e);
        }
    }

    private void updateLocationObservers() {
        Collection<ResultListener> listeners;
        synchronized (lock) {
            if(mResultHandlers == null) return;
            // Copied under the lock so listeners run without holding it and may register others
            // without disturbing this loop.
            listeners = new ArrayList<ResultListener>(mResultHandlers.values());
        }
        for (ResultListener listener : listeners) {
            try {
                // Reads the field at call time; a listener's exception is logged and the remaining
                // listeners still run.
                listener.onLocationUpdate(mLocation);
            } catch (Exception e) {
                OpenpathLogging.e("error updating observers " + e);
            }
        }
        OpenpathLogging.d("updated " + listeners.size() + " observers");
    }

    /**
     * Selects the update interval; BACKGROUND_SELF_REGULATED is also entered automatically from
     * BACKGROUND.
     */
    enum ProximityProofType {
        FOREGROUND,
        BACKGROUND,
        BACKGROUND_IN_GEOFENCE,
        BACKGROUND_NO_MOTION,
        BACKGROUND_SELF_REGULATED
    };

}
