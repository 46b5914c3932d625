/*
 * Audio focus contract: start and close bracket use, and focus changes reach listeners registered
 * by string key.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;

interface ITitaniumAudioService {

  void start();

  void close();

  void requestAudioFocus(Context context);

  void setAudioFocusChangeListener(String key,
                                   TitaniumAudioService.AudioFocusChangeListener listener);
}
