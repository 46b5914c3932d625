/*
 * Watches the linear acceleration sensor and reports when the device starts and stops moving
 * through Listener. Readings above 1.0 move the device into motion and push a five-minute stop
 * timeout back, and the stop fires on the handler thread only after real movement was seen. A
 * failsafe thread checks every minute and forces motion when no sensor event came in the last 30
 * seconds. inMotion, seenMovement and lastSensorTime are shared by the sensor callback, the
 * handler thread and the failsafe thread, and start must run before detection so that the handler
 * exists.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * Detect movement of the device
 *
 */

class MovementDetector {
    /**
     * How long the failsafe thread sleeps between its checks.
     */
    private static final int CHECK_MOTION_FAILSAFE_TIME = 60000;
    /**
     * At a check, a gap longer than this since the last sensor event forces motion.
     */
    private static final int MOTION_FAILSAFE_TIME = 30000;
    /**
     * Five minutes without a reading above the threshold lets movementTimeout report a stop.
     */
    private static final int MOTION_TIMEOUT = 300000;

    /**
     * Guards running and the inMotion change in enterMotion, so that start, stop and motion entry
     * do not interleave.
     */
    private final Object lock = new Object();

    private Handler handler;
    private HandlerThread handlerThread;
    private SensorManager sensorManager;
    private Sensor sensor;
    private Thread movementFailsafeThread;
    private boolean running = false;
    private boolean movementFailsafeThreadRunning = false;
    /**
     * Only ever set to true, so no stop is reported until at least one reading has crossed the
     * threshold.
     */
    private volatile boolean seenMovement = false;
    private volatile boolean inMotion = false;
    private Listener eventHandler;
    /**
     * Starts at 0, so a first failsafe check with no sensor event at all always finds a gap above
     * 30 s.
     */
    private volatile long lastSensorTime = 0;

    private KpiTracker kpi;

    MovementDetector(Context context, Listener listener) {
        eventHandler = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager != null){
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        }
        kpi = KpiTracker.getInstance();
    }

    /**
     * Creates the thread that movementTimeout runs on; startDetecting and stopDetecting use this
     * handler once a sensor exists.
     */
    void start() {
        // Create a new thread for the movement timeout callbacks
        handlerThread = new HandlerThread("movement", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        startDetecting();
    }

    /**
     * Stopping first makes a repeat call re-register the listener and restart the failsafe thread
     * and timeout rather than keep the old ones.
     */
    void startDetecting() {
        stopDetecting();
        synchronized (lock) {
            if (!running) {
                OpenpathLogging.d("start detecting movement");
                if (sensor != null) {
                    kpi.startMotion();
                    // 100000 µs asks for about ten readings per second.
                    sensorManager.registerListener(sensorEventListener, sensor, 100000); // Sensor delay in microseconds
                    startMovementFailsafeThread();
                    refreshMovementTimeout();
                    running = true;
                } else {
                    OpenpathLogging.d("movement detection not supported");
                }
                // Also set when there is no sensor, so such devices always report being in motion.
                inMotion = true;
            }
        }
    }

    void stopDetecting() {
        synchronized (lock) {
            if (running) {
                OpenpathLogging.d("stop detecting movement");
                kpi.stopMotion();
                sensorManager.unregisterListener(sensorEventListener);
                stopMovementFailsafeThread();
                handler.removeCallbacks(movementTimeout);
                inMotion = false;
                running = false;
            }
        }
    }

    /**
     * handler is null if start never ran; otherwise all pending callbacks are dropped before the
     * looper thread quits.
     */
    void close() {
        stopDetecting();
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handlerThread.quit();
        }
    }

    /**
     * Removing before posting keeps a single pending timeout, so each qualifying reading moves the
     * stop five minutes past itself.
     */
    private void refreshMovementTimeout() {
        handler.removeCallbacks(movementTimeout);
        handler.postDelayed(movementTimeout, MOTION_TIMEOUT);
    }

    /**
     * The old thread sees it is no longer movementFailsafeThread and leaves its loop.
     */
    private void startMovementFailsafeThread() {
        stopMovementFailsafeThread();
        OpenpathLogging.v("movement failsafe thread started");
        movementFailsafeThreadRunning = true;
        movementFailsafeThread = new Thread(checkMovementFailsafe);
        movementFailsafeThread.start();
    }

    /**
     * The flag is cleared before the interrupt, so the woken thread's catch block does not start a
     * replacement.
     */
    private void stopMovementFailsafeThread() {
        if (movementFailsafeThreadRunning) {
            OpenpathLogging.v("movement failsafe thread stopped");
            movementFailsafeThreadRunning = false;
            movementFailsafeThread.interrupt();
        }
    }

    /**
     * Runs on the handler thread; without a seen movement the device stays marked in motion.
     */
    private Runnable movementTimeout =
        () -> {
            if(inMotion && seenMovement) {
                OpenpathLogging.d("movement stopped");
                inMotion = false;
                eventHandler.onMovementStopped();
            }
        };

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        private float accelMovingAvg = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            kpi.incMotionEvent();
            // Updated on every event, also below the threshold, which keeps the failsafe from
            // forcing motion while the sensor delivers.
            lastSensorTime = System.currentTimeMillis();
            // Get the accelerometer x,y,z.
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // calculate the 3-dimensional acceleration
            float accelCur = (float) Math.sqrt(x * x + y * y + z * z);
            // moving average of the acceleration
            accelMovingAvg = accelMovingAvg * 0.9f + 0.1f * accelCur;
            // check if accelerating (above the threshold)
            if (accelCur > 1.0f) {
                refreshMovementTimeout();
                // Movement detected
                seenMovement = true;
                // enterMotion is true only on the change into motion, so onMovementDetected fires
                // once per motion period. Example: x = y = z = 0.6 gives sqrt(1.08) ≈ 1.04, above
                // 1.0; 0.5 each gives 0.87 and is ignored.
                if (enterMotion()) {
                    OpenpathLogging.d("detected movement");
                    eventHandler.onMovementDetected();
                }
                refreshMovementTimeout();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Do nothing
        }
    };

    private Runnable checkMovementFailsafe =
        () -> {
            while(movementFailsafeThreadRunning && movementFailsafeThread == Thread.currentThread() && !Thread.interrupted()) {
                try {
                    Thread.sleep(CHECK_MOTION_FAILSAFE_TIME);
                    kpi.incMotionEvent();
                    // Example: last event at t = 0 and check at t = 60000 gives 60000 > 30000, so
                    // the timeout is reset and motion forced.
                    if(System.currentTimeMillis()-lastSensorTime > MOTION_FAILSAFE_TIME) {
                        refreshMovementTimeout();
                        if(enterMotion()) {
                            // Movement detected
                            OpenpathLogging.d("haven't seen any sensor data in a while, forcing detected movement");
                            eventHandler.onMovementDetected();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt while still flagged as running starts a replacement thread.
                    // This thread then exits, as it is no longer movementFailsafeThread.
                    if(movementFailsafeThreadRunning && movementFailsafeThread == Thread.currentThread()) startMovementFailsafeThread();
                }
            }
        };

    // Sets inMotion under the lock; true only for the caller that changed it, so movement is
    // reported once.
    private boolean enterMotion() {
        synchronized (lock) {
            boolean wasInMotion = inMotion;
            inMotion = true;
            return !wasInMotion;
        }
    }

    /**
     * Read without the lock; inMotion is volatile, so the latest value from any thread is seen.
     */
    boolean isInMotion() {
        return inMotion;
    }

    /**
     * onMovementDetected comes from the sensor callback or the failsafe thread, onMovementStopped
     * from the handler thread.
     */
    interface Listener {
        void onMovementDetected();
        void onMovementStopped();
    }

}
