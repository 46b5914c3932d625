/*
 * Runs audio focus work on a background handler thread. start creates the thread,
 * requestAudioFocus asks the system for voice-call focus, and focus changes reported by the system
 * are turned into state names and fanned out to listeners registered per module. Registration and
 * notification both run on that handler thread. close drops pending work, gives focus back, stops
 * the thread and forgets all listeners. Focus requests and registrations made before start or
 * after close log an error and are dropped.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.HashMap;

class TitaniumAudioService implements ITitaniumAudioService {
  /**
   * Module-side callback that receives the focus state as the matching AudioManager constant name,
   * such as AUDIOFOCUS_LOSS.
   */
  interface AudioFocusChangeListener {
    void onAudioFocusChange(String focusState);
  }

  /**
   * Created by start and cleared by close; the handler runs all posted work on this thread's
   * looper.
   */
  private HandlerThread mAudioServiceThread;
  private Handler mAudioServiceHandler;
  /**
   * Guards start and close against each other; the other public methods read the handler field
   * without it.
   */
  private final Object lock = new Object();
  /**
   * Keyed by module name, created lazily on the handler thread at the first registration, and
   * dropped by close.
   */
  private HashMap<String, AudioFocusChangeListener> mResultHandlers;
  /**
   * A single instance, so abandonAudioFocus in close releases exactly the listener that each
   * request registered.
   */
  private final AudioFocusListener mAudioFocusListener = new AudioFocusListener();
  /**
   * Volatile because it is written on the handler thread and read by close on the caller's thread.
   */
  private volatile AudioManager mAudioManager;

  /**
   * Must run before the other methods; each call builds a new background thread and handler.
   */
  public void start() {
    synchronized (lock) {
      mAudioServiceThread = new HandlerThread("audio_service", Process.THREAD_PRIORITY_BACKGROUND);
      mAudioServiceThread.start();
      mAudioServiceHandler = new Handler(mAudioServiceThread.getLooper());
      OpenpathLogging.d("audio service started");
    }
  }

  public void close() {
    synchronized (lock) {
      if (mAudioServiceHandler != null) {
        // Drops queued requests, registrations and notifications so none of them run after close.
        mAudioServiceHandler.removeCallbacksAndMessages(null);
      }
      // Focus is given up only if a request has already stored the manager.
      AudioManager audioManager = mAudioManager;
      if (audioManager != null) {
        audioManager.abandonAudioFocus(mAudioFocusListener);
        mAudioManager = null;
      }

      boolean threadQuit = false;
      if (mAudioServiceThread != null) {
        // quitSafely lets messages that are already due finish before the looper stops; its result
        // is only logged.
        threadQuit = mAudioServiceThread.quitSafely();
        mAudioServiceThread.interrupt();
      }

      mAudioServiceHandler = null;
      mAudioServiceThread = null;
      // Listeners are forgotten, so after a restart modules must register again.
      this.mResultHandlers = null;
      OpenpathLogging.d("audio service closed " + threadQuit);
    }
  }

  public void requestAudioFocus(Context context) {
    // Reads the handler once into a local so a concurrent close cannot null it between the check
    // and the post.
    Handler handler = mAudioServiceHandler;
    if (handler == null) {
      OpenpathLogging.e("audio service handler is not set");
      return;
    }

    // The system lookup and the focus request run on the audio thread; failures are logged and not
    // rethrown to the caller.
    handler.post(() -> {
      try {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // One platform listener is reused for every request. Its callbacks are forwarded to every
        // registered module listener.
        mAudioManager = audioManager;
        // Request permanent focus.
        audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
      } catch (Exception ignored) {
        OpenpathLogging.e("error requesting audio focus");
      }
    });
  }

  public void setAudioFocusChangeListener(String moduleName, AudioFocusChangeListener audioFocusChangedListener) {
    Handler handler = mAudioServiceHandler;
    if (handler == null) {
      OpenpathLogging.e("audio service handler is not set");
      return;
    }

    handler.post(() -> {
      HashMap<String, AudioFocusChangeListener> handlers = mResultHandlers;
      if (handlers == null) {
        handlers = new HashMap<>();
        this.mResultHandlers = handlers;
      }
      // A second registration under the same module name replaces the earlier listener.
      handlers.put(moduleName, audioFocusChangedListener);
    });
  }

  /**
   * Called from the platform focus callback; posting to the handler makes the iteration run on the
   * same thread that fills the map.
   */
  private void notifyListeners(String audioFocusState) {
    Handler handler = mAudioServiceHandler;
    if (handler == null) {
      OpenpathLogging.e("audio service handler is not set");
      return;
    }

    handler.post(() -> {
      try {
        for (AudioFocusChangeListener listener : mResultHandlers.values()) {
          listener.onAudioFocusChange(audioFocusState);
        }
      } catch (Exception e) {
        OpenpathLogging.e("error notifying observers", e);
      }
    });
  }

  /**
   * Maps each platform focus code to its constant name and forwards it; the last name is kept
   * between calls.
   */
  private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    private String currentAudioFocusState;

    @Override
    public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
          currentAudioFocusState = "AUDIOFOCUS_GAIN_TRANSIENT";
          break;
        case AudioManager.AUDIOFOCUS_LOSS:
          currentAudioFocusState = "AUDIOFOCUS_LOSS";
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          currentAudioFocusState = "AUDIOFOCUS_LOSS_TRANSIENT";
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          // Lost focus for a short time, but it's ok to keep playing
          // at an attenuated level.
          currentAudioFocusState = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
          break;
        case AudioManager.AUDIOFOCUS_GAIN:
          currentAudioFocusState = "AUDIOFOCUS_GAIN";
          break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
          currentAudioFocusState = "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
          break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
          currentAudioFocusState = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
          break;
        // For any other code the previous state name is forwarded again, or null if no listed code
        // has been seen yet.
        default:
          OpenpathLogging.d("audio focus changed " + focusChange);
      }
      notifyListeners(currentAudioFocusState);
    }
  }
}
