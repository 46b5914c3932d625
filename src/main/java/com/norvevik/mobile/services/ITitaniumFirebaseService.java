/*
 * Declares fetching the device token, which is delivered through a listener callback.
 */
package com.norvevik.mobile.services;

public interface ITitaniumFirebaseService {
    void getDeviceToken(TitaniumFirebaseService.DeviceTokenListener deviceTokenListener);
}
