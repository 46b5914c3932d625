/*
 * Wraps the fused location provider. start creates a background handler thread, the client, a
 * tag-keyed observer map and a callback, then requests balanced-power updates at the interval for
 * the given mode. Each update runs on that thread. It may first lengthen the interval through
 * self-regulation, then stores the fix as lastLocation and passes it to every registered observer.
 * close removes the updates, stops the thread and nulls the shared fields, so later calls do
 * nothing until start runs again.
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

class LocationService implements LocationUpdateService, LocationTracker {
  private static final int FOREGROUND_INTERVAL_MS = 10000;
  private static final int BACKGROUND_INTERVAL_MS = 120000;
  private static final int GEOFENCE_INTERVAL_MS = 900000;
  private static final int NO_MOTION_INTERVAL_MS = 1800000;
  /**
   * Ceiling for the growing self-regulated interval (600000 ms, ten minutes).
   */
  private static final int MAX_SELF_REGULATED_INTERVAL_MS = 600000;
  private static final float PROXIMITY_METERS = 200.0f;

  private HandlerThread handlerThread;
  private FusedLocationProviderClient fusedLocationClient;
  private Handler handler;
  private TimestampedLocation lastLocation = null;
  /**
   * Maps tag to LocationObserver, is replaced on each start, and is null after close.
   */
  private HashMap listeners;
  private final Object lock = new Object();
  /**
   * Updated only when a request is actually made, so a skipped request leaves the previous mode.
   */
  private LocationUpdateMode currentMode;
  private LocationCallback locationCallback;
  /**
   * Each self-regulated request adds 120000 until the value reaches 600000, giving 240000, 360000,
   * 480000, 600000 and then 600000 again. Neither start nor close resets it.
   */
  private int selfRegulatedIntervalMs = BACKGROUND_INTERVAL_MS;

  private void createLocationCallback(Context context) {
    // The callback keeps the Context passed to start and uses it for any later interval change.
    this.locationCallback = new LocationCallback() {
      @Override public void onLocationResult(LocationResult locationResult) {
        OpenpathLogging.d("received update");
        // lastLocation is replaced after selfRegulate and before the observers run.
        selfRegulate(locationResult.getLastLocation(), context);
        lastLocation = new TimestampedLocation(locationResult.getLastLocation());
        notifyObservers();
      }
    };
  }

  private void requestLocationUpdates(final Context activity, LocationUpdateMode mode) {
    // Does nothing after close or without fine location permission.
    if (fusedLocationClient != null && hasLocationPermission(activity)) {
      LocationRequest locationRequest =
          new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, intervalFor(mode)).build();
      // Passing the handler's looper makes the callback, self-regulation and observer calls all
      // run on the location thread.
      fusedLocationClient.requestLocationUpdates(locationRequest, this.locationCallback,
          handler.getLooper());
      currentMode = mode;
    }
  }

  /**
   * With BACKGROUND_SELF_REGULATED, every call lengthens the interval further, because intervalFor
   * advances the counter.
   */
  @Override public void changeInterval(Context context, LocationUpdateMode mode) {
    requestLocationUpdates(context, mode);
  }

  /**
   * Runs under the same lock as start, so starting and closing do not interleave. Nulling the
   * fields afterwards turns later requests, self-regulation and notifications into no-ops.
   */
  @Override public void close() {
    boolean quitSafely = false;
    synchronized (lock) {
      if (fusedLocationClient != null && locationCallback != null) {
        fusedLocationClient.removeLocationUpdates(locationCallback);
      }

      if (handler != null) {
        handler.removeCallbacksAndMessages(null);
      }

      if (handlerThread != null) {
        // quitSafely lets messages that are already due finish before the looper stops, and its
        // result only goes to the log.
        quitSafely = handlerThread.quitSafely();
        handlerThread.interrupt();
      }

      fusedLocationClient = null;
      handler = null;
      handlerThread = null;
      listeners = null;
    }

    OpenpathLogging.d("location service closed " + quitSafely);
  }

  /**
   * The first observer for a tag is kept and later ones for that tag are ignored, as are null
   * observers and calls made before start or after close.
   */
  @Override public void setResultListener(String tag, LocationObserver observer) {
    synchronized (lock) {
      if (listeners != null && observer != null && !listeners.containsKey(tag)) {
        OpenpathLogging.d("adding listener [tag] " + tag);
        listeners.put(tag, observer);
      }
    }
  }

  /**
   * Builds a new thread, client, map and callback on every call, so observers registered before an
   * earlier start are dropped.
   */
  @Override public void start(final Context context, final LocationUpdateMode mode) {
    synchronized (lock) {
      handlerThread = new HandlerThread("location", Process.THREAD_PRIORITY_BACKGROUND);
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
      fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
      listeners = new HashMap<String, LocationObserver>();
      createLocationCallback(context);
      requestLocationUpdates(context, mode);
      OpenpathLogging.d("location service started");
    }
  }

  private boolean hasLocationPermission(Context context) {
    return checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  private boolean checkPermission(Context context, String permission) {
    int buildVersion = Build.VERSION.SDK_INT;
    // The build version is only logged. The grant check relies on checkSelfPermission alone.
    boolean isGranted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    OpenpathLogging.d("[permission] = " + permission + " for [build version] = " + buildVersion + " [isGranted] = " + isGranted);
    return isGranted;
  }

  private int intervalFor(LocationUpdateMode mode) {
    int interval = 0;
    switch(mode) {
      case FOREGROUND:
        interval = FOREGROUND_INTERVAL_MS;
        break;
      case BACKGROUND:
        interval = BACKGROUND_INTERVAL_MS;
        break;
      case BACKGROUND_IN_GEOFENCE:
        interval = GEOFENCE_INTERVAL_MS;
        break;
      case BACKGROUND_NO_MOTION:
        interval = NO_MOTION_INTERVAL_MS;
        break;
      // The self-regulated case has a side effect: it advances selfRegulatedIntervalMs before
      // returning it.
      case BACKGROUND_SELF_REGULATED:
        if (selfRegulatedIntervalMs < MAX_SELF_REGULATED_INTERVAL_MS)
          selfRegulatedIntervalMs += BACKGROUND_INTERVAL_MS;
        interval = selfRegulatedIntervalMs;
        break;
    }
    OpenpathLogging.d("update interval = " + interval);
    return interval;
  }

  /**
   * Switches to self-regulated mode in two cases: the mode is BACKGROUND and the new fix lies
   * under 200 m from the previous one, or the mode is already self-regulated. For example, a
   * BACKGROUND fix 50 m from the previous one requests 240000 ms, and the next fix requests 360000
   * ms. Other modes are left alone.
   */
  private void selfRegulate(Location location, Context context) {
    try {
      if (fusedLocationClient == null || context == null) {
        OpenpathLogging.d("cannot self regulate proximity updates");
        return;
      } else if ((lastLocation != null && location.distanceTo(lastLocation) < PROXIMITY_METERS
          && currentMode == LocationUpdateMode.BACKGROUND)
          || currentMode == LocationUpdateMode.BACKGROUND_SELF_REGULATED) {
        changeInterval(context, LocationUpdateMode.BACKGROUND_SELF_REGULATED);
      }
    } catch (Exception err) {
      // Any failure is only logged, so the update still goes on to be stored and passed to
      // observers.
      OpenpathLogging.d("failed to self regulate proximity updates", err);
    }
  }

  private void notifyObservers() {
    Collection<LocationObserver> observers;
    synchronized (lock) {
      if (listeners == null) return;
      // Observers are copied under the lock and called outside it, so a change to the map during a
      // callback cannot disturb the loop.
      observers = new ArrayList<LocationObserver>((Collection<LocationObserver>) listeners.values());
    }

    for (LocationObserver observer : observers) {
      try {
        // Each observer is called inside its own try, so one observer that throws does not keep
        // the others from being called.
        observer.onLocationChanged(lastLocation);
      } catch (Exception error) {
        OpenpathLogging.e("error updating observers", error);
      }
    }
    OpenpathLogging.d("updated " + observers.size() + " observers");
  }
}
