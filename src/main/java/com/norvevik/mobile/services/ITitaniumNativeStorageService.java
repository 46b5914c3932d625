/*
 * Declares saving and reading a device token under a storage key, using an Android Context.
 */
package com.norvevik.mobile.services;

import android.content.Context;

public interface ITitaniumNativeStorageService {
    void saveDeviceToken(Context context, String storageKey, String deviceToken);
    String getDeviceToken(Context context, String storageKey);
}
