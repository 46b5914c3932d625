package com.norvevik.mobileaccesscore;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Debounces callbacks per key.
 * A call for a key that has no pending callback schedules one after the interval.
 * A call for a key whose callback is still pending pushes that callback back by the interval.
 * The callback for a key runs once the interval passes without further calls for that key.
 *
 * @param <T> Key
 */
/* package */class Debouncer<T> {
    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
    private final ConcurrentHashMap<T, Debouncer<T>.TimerTask> delayedMap = new ConcurrentHashMap<T, Debouncer<T>.TimerTask>();
    private Callback<T> callback;
    private int interval;
    public Debouncer(Callback<T> callback, int interval) {
        this.callback = callback;
        this.interval = interval;
    }

    /**
     * Schedule a callback to be called for the key.
     * If a callback for the key is already pending, it is postponed by the interval instead.
     * @param key key passed to the callback
     */
    /* package */void call(T key) {
        Debouncer<T>.TimerTask timerTask = new TimerTask(key);
        Debouncer<T>.TimerTask prev;
        do {
            prev = delayedMap.putIfAbsent(key, timerTask);
            if (null == prev) {
                scheduledExecutorService.schedule(timerTask, interval, TimeUnit.MILLISECONDS);
            }
        } while (prev != null && !prev.extend());   // retry if the pending callback has already run
    }

    /* package */void terminate() {
        scheduledExecutorService.shutdownNow();
    }

    private class TimerTask implements Runnable {
        private final T key;
        private long dueTime;
        private final Object lock = new Object();

        TimerTask(T key) {
            this.key = key;
            extend();
        }
        /**
         * Postpones the callback by the interval.
         * @return false if the callback has already run, true otherwise
         */
        boolean extend() {
            synchronized (lock) {
                if (dueTime < 0) { // Callback has already run.
                    return false;
                }
                dueTime = System.currentTimeMillis() + interval;
                return true;
            }
        }

        public void run() {
            synchronized(lock) {
                long timeLeft = dueTime - System.currentTimeMillis();
                if (timeLeft > 0) {
                    // Re-schedule task
                    scheduledExecutorService.schedule(this, timeLeft, TimeUnit.MILLISECONDS);
                } else {
                    // Mark as terminated and invoke callback
                    dueTime = -1;
                    try {
                        OpenpathLogging.d("callback for key " + key);
                        callback.call(key);
                    } finally {
                        delayedMap.remove(key);
                    }
                }
            }
        }
    }

    @FunctionalInterface
    /* package */interface Callback<T> {
        void call(T key);
    }
}
