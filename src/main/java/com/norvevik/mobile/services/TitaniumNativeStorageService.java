/*
 * Saves and reads the device token in a private SharedPreferences file named by the caller, always
 * under one fixed key. Both methods must be given the same storageKey to see the same value.
 */
package com.norvevik.mobile.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvevik.mobileaccesscore.OpenpathLogging;

public class TitaniumNativeStorageService implements ITitaniumNativeStorageService {
    private static final String DEVICE_TOKEN_KEY = "titanium-native-device-token";

    @Override
    public void saveDeviceToken(Context context,
                                String storageKey,
                                String deviceToken) {
        SharedPreferences prefs = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DEVICE_TOKEN_KEY, deviceToken);
        // apply() writes to disk asynchronously, but it updates the in-memory prefs at once. A
        // getDeviceToken call right after this in the same process therefore sees the new token.
        editor.apply();
        // Only the token's length is logged, not the token itself.
        OpenpathLogging.d("saved device token " + deviceToken.length());
    }

    @Override
    public String getDeviceToken(Context context, String storageKey) {
        SharedPreferences prefs = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
        // Returns an empty string when no token has been saved in this file.
        return prefs.getString(DEVICE_TOKEN_KEY, "");
    }
}
