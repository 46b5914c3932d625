/*
 * Puts the audio manager into communication mode and, on Android 12 and later, moves call audio to
 * the built-in speaker when that device is listed.
 */
package com.norvevik.mobile.intercom

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Configures the [AudioManager] for an intercom call.
 */
fun AudioManager.configureIntercomAudio() {
    mode = AudioManager.MODE_IN_COMMUNICATION

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val speakerDevice =
            availableCommunicationDevices.lastOrNull {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            }
        // If no speaker is listed, the current communication device is left as it is.
        speakerDevice?.let(::setCommunicationDevice)
    }
}
