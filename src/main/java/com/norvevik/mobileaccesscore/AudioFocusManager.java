/*
 * Requests voice-call audio focus and passes focus changes, as text names, to registered
 * observers, with all work done on one background handler thread. start() must run first: it
 * creates the thread and handler that requestAudioFocus, addObserver and notifyObservers post to,
 * and each of them only logs and returns while the handler is null. The shared FocusChangeListener
 * receives the system callbacks, maps the int code to a name and posts the notification back onto
 * the handler. close() drops queued tasks, abandons focus, stops the thread and clears the
 * observers, so a later start() begins with no observers.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

class AudioFocusManager implements AudioFocusService {

    /**
     * Raw map from caller key to FocusObserver. It is created lazily by the first addObserver task
     * on the handler thread and set back to null by close().
     */
    private HashMap observers;
    private final Object lock = new Object();
    private HandlerThread handlerThread;
    private Handler handler;
    private final FocusChangeListener focusChangeListener = new FocusChangeListener();
    /**
     * Volatile because the requestAudioFocus task writes it on the handler thread while close()
     * reads it on the caller's thread. It holds the manager whose focus close() abandons.
     */
    private volatile AudioManager audioManager;

    interface FocusObserver {
        void onFocusChanged(String focusChange);
    }

    // The handler is set and cleared under the lock by start() and close().
    private Handler currentHandler() {
        synchronized (lock) {
            return handler;
        }
    }

    @Override
    public void requestAudioFocus(Context ctx) {

        Handler handler = currentHandler();
        if (handler == null) {
            OpenpathLogging.e("audio service handler is not set");
            return;
        }

        // The service lookup and the focus request run on the background thread, not the caller's.
        // A failure there is only logged, and the caller never learns whether focus was granted.
        handler.post(() -> {
            try {
                AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                // One listener is reused for every request; close() abandons its focus.
                this.audioManager = audioManager;
                audioManager.requestAudioFocus(focusChangeListener,
                        AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            } catch (Exception e) {
                OpenpathLogging.e("error requesting audio focus");
            }
        });
    }

    @Override
    public void close() {

        boolean quitSafely = false;
        synchronized (lock) {

            if (handler != null) {
                // Queued tasks are removed before focus is abandoned, so a pending request or
                // registration does not run after this point.
                handler.removeCallbacksAndMessages(null);
            }
            AudioManager audioManager = this.audioManager;
            if (audioManager != null) {
                // The same listener instance passed to requestAudioFocus is used here, which is
                // how the system matches this abandon to that request.
                audioManager.abandonAudioFocus(focusChangeListener);
                this.audioManager = null;
            }
            if (handlerThread != null) {
                // quitSafely lets messages that are already due finish before the looper stops.
                // Its result is only used in the log line below.
                quitSafely = handlerThread.quitSafely();
                handlerThread.interrupt();
            }

            handler = null;
            handlerThread = null;
            observers = null;
        }

        OpenpathLogging.d("audio service closed " + quitSafely);
    }

    @Override
    public void start() {

        synchronized (lock) {
            handlerThread = new HandlerThread("audio_service", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            OpenpathLogging.d("audio service started");
        }
    }

    @Override
    public void addObserver(String key, FocusObserver observer) {

        Handler handler = currentHandler();
        if (handler == null) {
            OpenpathLogging.e("audio service handler is not set");
            return;
        }

        handler.post(() -> {
            HashMap observers = this.observers;
            if (observers == null) {
                observers = new HashMap();
                this.observers = observers;
            }
            // put replaces any observer already stored under the same key, so each key holds at
            // most one observer.
            observers.put(key, observer);
        });
    }

    private void notifyObservers(String focusChange) {

        Handler handler = currentHandler();
        if (handler == null) {
            OpenpathLogging.e("audio service handler is not set");
            return;
        }

        // Observers are called on the handler thread in HashMap order, which is unspecified. If no
        // observer was ever added, observers is null; the resulting exception is caught and
        // logged, and no one is notified.
        handler.post(() -> {
            try {
                Collection values = observers.values();
                Iterator iterator = values.iterator();
                while (iterator.hasNext()) {
                    FocusObserver observer = (FocusObserver) iterator.next();
                    observer.onFocusChanged(focusChange);
                }
            } catch(Exception e) {
                OpenpathLogging.e("error notifying observers", e);
            }
        });
    }

    private class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

        private String focusState;

        FocusChangeListener() {

        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Turns the system's int focus code into the constant's name as a string, e.g.
            // AUDIOFOCUS_LOSS becomes "AUDIOFOCUS_LOSS".
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = "AUDIOFOCUS_GAIN";
                    break;
                // Indicates that we gain audio focus, but will probably for a short period of time.
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    focusState = "AUDIOFOCUS_GAIN_TRANSIENT";
                    break;
                // Indicates that we gain audio focus, but will probably for a short period of time, and that it is ok if other apps duck their audio.
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    focusState = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    focusState = "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
                    break;
                // Indicates a temporary loss of audio focus.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    focusState = "AUDIOFOCUS_LOSS_TRANSIENT";
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusState = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                    break;
                // Indicates a complete loss of audio focus.
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusState = "AUDIOFOCUS_LOSS";
                    break;
                // An unlisted code is only logged. focusState keeps its previous value, which is
                // null if no listed code has arrived yet.
                default:
                    OpenpathLogging.d("audio focus changed " + focusChange);
            }
            // This runs on whatever thread the system delivers the callback on. notifyObservers
            // hands the work to the handler thread and does nothing after close().
            notifyObservers(focusState);
        }
    }
}
