/*
 * Contract for starting and closing audio focus handling, requesting focus, and adding observers
 * by key.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;

interface AudioFocusService {

    void start();
    void close();
    void requestAudioFocus(Context ctx);
    void addObserver(String key, AudioFocusManager.FocusObserver observer);

}
