// Stand-in for LiveKit's React Native SDK setup (npm @livekit/react-native,
// com.livekit.reactnative.LiveKitReactNative): the WebRTC audio that it sets up lives in the React
// Native runtime, which cannot run on the JVM, so there is nothing to set up.
package com.livekit.reactnative;

import android.content.Context;

import com.livekit.reactnative.audio.AudioType;

public class LiveKitReactNative {
    public static void setup(Context context, AudioType audioType) {
    }
}
