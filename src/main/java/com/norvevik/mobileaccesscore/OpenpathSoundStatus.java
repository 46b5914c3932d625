/*
 * Snapshot of microphone state and its permission setting string, both final and set once in the
 * constructor.
 */
package com.norvevik.mobileaccesscore;

/**
 * Microphone state and permission.
 */
public class OpenpathSoundStatus {
    public final boolean isMicrophoneOn;
    public final String microphonePermissionSetting;

    public OpenpathSoundStatus(boolean isMicrophoneOn, String microphonePermissionSetting) {
        this.isMicrophoneOn = isMicrophoneOn;
        this.microphonePermissionSetting = microphonePermissionSetting;
    }
}
