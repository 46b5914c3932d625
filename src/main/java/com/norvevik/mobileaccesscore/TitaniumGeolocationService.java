/*
 * Keeps the most recent location delivered to its listener and offers it either as a latitude,
 * longitude and accuracy list or as a proximity proof string, each only while fresh. start() spins
 * up a background HandlerThread and builds the listener on it, so getObserver() returns null until
 * that posted task runs. Freshness uses the time the location was wrapped, not the fix time, with
 * a one-hour window.
 */
package com.norvevik.mobileaccesscore;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.ArrayList;

class TitaniumGeolocationService implements ITitaniumGeolocationService {
    private final String TAG = "TitaniumGeolocationService";
    /**
     * One hour; both getters drop a location older than this, with age clamped to zero if the
     * clock went back.
     */
    private final int GEOLOCATION_VALIDITY_TIMEFRAME = 60 * 60 * 1000;
    /**
     * getProximity rejects accuracy above 500 m; exactly 500 m is accepted.
     */
    private final float GEOLOCATION_HORIZONTAL_ACCURACY_LIMIT = 500;
    private TitaniumGeolocation mLocation;
    private TitaniumLocationService.ResultListener mObserver;
    private Handler mGeolocationHandler;
    private HandlerThread mGeolocationThread;
    /**
     * Guards creation and teardown of the thread and handler pair.
     */
    private final Object lock = new Object();

    @Override
    public void start() {
        synchronized (lock) {
            mGeolocationThread = new HandlerThread("geolocation", Process.THREAD_PRIORITY_BACKGROUND);
            mGeolocationThread.start();
            mGeolocationHandler = new Handler(mGeolocationThread.getLooper());
            mGeolocationHandler.post(this::setLocationObserver);
            OpenpathLogging.d("TitaniumGeolocationService started");
        }
    }

    @Override
    public void close() {
        boolean gracefully = false;
        synchronized (lock) {
            if (mGeolocationHandler != null) {
                // Pending tasks, including a not-yet-run observer setup, are dropped before the
                // looper quits.
                mGeolocationHandler.removeCallbacksAndMessages(null);
            }
            if (mGeolocationThread != null) {
                // quitSafely lets already-due messages finish; its result is only logged.
                gracefully = mGeolocationThread.quitSafely();
                mGeolocationThread.interrupt();
            }
            mGeolocationHandler = null;
            mGeolocationThread = null;
        }
        OpenpathLogging.d("TitaniumGeolocationService closed " + gracefully);
    }

    @Override
    public ArrayList<Double> getProximity() {
        // Empty when no valid fix exists, otherwise exactly three values in order: latitude,
        // longitude, accuracy in metres.
        final ArrayList<Double> ret = new ArrayList<>();
        if (mLocation != null) {
            long locationAge = 0;
            if (System.currentTimeMillis() > mLocation.getTimestamp()) {
                locationAge = System.currentTimeMillis() - mLocation.getTimestamp();
            }
            if (locationAge <= GEOLOCATION_VALIDITY_TIMEFRAME) {
                if (!(mLocation.getAccuracy() > GEOLOCATION_HORIZONTAL_ACCURACY_LIMIT)) {
                    ret.add(mLocation.getLatitude());
                    ret.add(mLocation.getLongitude());
                    ret.add((double) mLocation.getAccuracy());
                    OpenpathLogging.d("valid prox " + (ret.size() == 3));
                }
            }
        }
        return ret;
    }

    @Override
    public String getProximityProof(double desiredRange) {
        // An empty string means no location or a stale one; accuracy is not filtered here, unlike
        // getProximity.
        String results = "";
        if (mLocation != null) {
            long locationAge = 0;
            if (System.currentTimeMillis() > mLocation.getTimestamp()) {
                locationAge = System.currentTimeMillis() - mLocation.getTimestamp();
            }
            if (locationAge <= GEOLOCATION_VALIDITY_TIMEFRAME) {
                TitaniumProximityProof proximityProof = new TitaniumProximityProof(mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getAccuracy(), desiredRange);
                // The proof is built from position, accuracy and the requested range, with the
                // current time in milliseconds passed as a string.
                results = proximityProof.generateHash(String.valueOf(System.currentTimeMillis()));
            }
        }
        return results;
    }

    void setLocationObserver() {
        mObserver = new TitaniumLocationService.ResultListener() {
            @Override
            public void onLocationUpdate(TitaniumGeolocation location) {
                mLocation = location;
            }
        };
    }

    @Override
    public TitaniumLocationService.ResultListener getObserver() {
        return mObserver;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
