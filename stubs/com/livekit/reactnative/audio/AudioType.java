// Stand-in for LiveKit's com.livekit.reactnative.audio.AudioType: the kind of audio a call uses.
package com.livekit.reactnative.audio;

public abstract class AudioType {
    public static class CommunicationAudioType extends AudioType {
    }
}
