/*
 * Keeps the latest location handed to its observer and turns it into proximity data, either as a
 * latitude, longitude and accuracy list or as a token string. start creates a background
 * HandlerThread and builds the observer there. close drops pending posts and stops that thread.
 * The observer writes lastLocation and both getters read it without taking lock, which guards only
 * start and close. Staleness is measured from TimestampedLocation's creation time.
 */
package com.norvevik.mobileaccesscore;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.ArrayList;

class GeolocationProvider implements GeolocationService {

  private final String serviceName = "TitaniumGeolocationService";
  /**
   * 3,600,000 ms, so in both getters a fix older than one hour counts as stale.
   */
  private final int maxLocationAgeMillis = 60 * 60 * 1000;
  /**
   * Accuracy 499.9 m passes and 500.1 m is dropped; exactly 500 passes because the test is
   * strictly greater-than.
   */
  private final float maxAccuracyMeters = 500f;

  private TimestampedLocation lastLocation = null;

  private Handler handler;
  private HandlerThread handlerThread;
  private LocationTracker.LocationObserver listener;
  private final Object lock = new Object();

  void createLocationListener() {
    listener =
      new LocationTracker.LocationObserver() {
        @Override
        public void onLocationChanged(TimestampedLocation location) {
          // Each callback replaces the stored fix, so a newer fix with poor accuracy displaces an
          // older, better one.
          lastLocation = location;
        }
      };
  }

  @Override
  public void start() {
    synchronized (lock) {
      handlerThread = new HandlerThread("geolocation", Process.THREAD_PRIORITY_BACKGROUND);
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
      // The observer is built on the handler thread, so getObserver returns null until this post has
      // run.
      handler.post(this::createLocationListener);
      OpenpathLogging.d(serviceName + " started");
    }
  }

  @Override
  public void close() {
    boolean quit;
    synchronized (lock) {
      if (handler != null) {
        // Also removes the createLocationListener post if it has not run yet, in which case no
        // observer gets built.
        handler.removeCallbacksAndMessages(null);
      }
      if (handlerThread != null) {
        // quitSafely lets messages that are already due run before the looper stops; its result is
        // only logged.
        quit = handlerThread.quitSafely();
        handlerThread.interrupt();
      } else {
        quit = false;
      }
      // With both fields nulled, a second close logs false and a later start builds a fresh
      // thread; listener is kept, so getObserver still returns the old observer.
      handler = null;
      handlerThread = null;
    }
    OpenpathLogging.d(serviceName + " closed " + quit);
  }

  @Override
  public String getProximityProof(double scaleFactor) {
    long now = System.currentTimeMillis();
    // Empty string when there is no fix or it is stale; accuracy is not checked here, unlike
    // getProximity.
    if (lastLocation == null || now - lastLocation.getCreationTime() > maxLocationAgeMillis) {
      return "";
    }
    // The token comes from the raw fix and scaleFactor, stamped with the current time in
    // milliseconds as a decimal string.
    return new PpvTokenBuilder(
        lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), scaleFactor)
      .buildToken(String.valueOf(System.currentTimeMillis()));
  }

  @Override
  public ArrayList getProximity() {
    ArrayList proxyData = new ArrayList<>();
    long now = System.currentTimeMillis();

    // Returns an empty list unless a fix exists, is at most an hour old and has accuracy within
    // 500 m; a NaN accuracy also passes because the check is negated.
    if (
      lastLocation != null &&
      now - lastLocation.getCreationTime() <= maxLocationAgeMillis &&
      !(lastLocation.getAccuracy() > maxAccuracyMeters)
    ) {
      proxyData.add(lastLocation.getLatitude());
      proxyData.add(lastLocation.getLongitude());
      // The float accuracy is widened, so all three entries are Double.
      proxyData.add((double) lastLocation.getAccuracy());
      OpenpathLogging.d("valid prox " + (proxyData.size() == 3));
    }
    return proxyData;
  }

  @Override
  public String getTag() {
    return serviceName;
  }

  @Override
  public LocationTracker.LocationObserver getObserver() {
    return listener;
  }
}
