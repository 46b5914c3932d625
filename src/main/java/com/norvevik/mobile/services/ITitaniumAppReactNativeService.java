/*
 * Declares how the React Native host is set, how JSON events are sent to JavaScript, and how
 * listener names are registered.
 */
package com.norvevik.mobile.services;

import com.facebook.react.ReactNativeHost;

import org.json.JSONObject;

public interface ITitaniumAppReactNativeService {
    void setHost(ReactNativeHost host);
    boolean checkSendEventToJs(JSONObject content, String type);
    void addListener(String eventName);
    void removeListener(String eventName);
}
