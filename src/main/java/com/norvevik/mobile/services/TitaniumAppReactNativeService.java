/*
 * Sends events from native code to the JavaScript side of a React Native app. checkSendEventToJs
 * nests the caller's JSON under content.data next to a type string, converts it into React Native
 * writable maps, and emits one copy per registered listener name through the device event emitter.
 * setHost must be called and at least one listener added before anything is emitted; otherwise the
 * call logs and returns false. Each listener name is stored at most once.
 */
package com.norvevik.mobile.services;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.norvevik.mobileaccesscore.OpenpathLogging;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TitaniumAppReactNativeService implements ITitaniumAppReactNativeService {
    /**
     * Null until setHost is called, and every send fails while it is null.
     */
    private ReactNativeHost host;
    /**
     * Each name here receives its own emit of every event. Null until the first addListener call.
     */
    private ArrayList<String> eventListeners;

    @Override
    public void setHost(ReactNativeHost host) {
        this.host = host;
    }

    @Override
    public boolean checkSendEventToJs(JSONObject content, String eventType) {
        // Every failure is caught, logged and turned into false: no host, no current React
        // context, no listeners, or a conversion error. True only means emitEvent did not throw;
        // nothing is emitted when the catalyst instance is inactive.
        try {
            OpenpathLogging.d("sending event to JS");
            if(host == null) {
                throw new Exception("cannot send event to JS, react native host is null");
            }

            ReactInstanceManager mReactInstanceManager = host.getReactInstanceManager();
            // No current context exists before React Native has finished creating it.
            ReactContext reactContext = mReactInstanceManager.getCurrentReactContext();
            if(reactContext == null) {
                throw new Exception("cannot send event to JS, react context is null");
            }

            // The emitted payload has the shape {type: eventType, content: {data: <converted
            // content>}}.
            WritableMap params = Arguments.createMap();
            params.putString("type", eventType);

            WritableMap data = Arguments.createMap();
            data.putMap("data", convertJsonToWritableMap(content));
            params.putMap("content", data);

            emitEvent(reactContext, params);

            return true;
        } catch (Exception e) {
            OpenpathLogging.e("error sending event to JS " + e.getMessage());
        }
        return false;
    }

    @Override
    public void addListener(String eventName) {
        OpenpathLogging.d("adding push notification event listener " + eventName);
        if(eventListeners == null) {
            eventListeners = new ArrayList<>();
        }

        // Adding a name that is already registered changes nothing.
        if(!eventListeners.contains(eventName)) {
            eventListeners.add(eventName);
        }
    }

    @Override
    public void removeListener(String eventName) {
        OpenpathLogging.d("removing push notification event listener " + eventName);
        if(eventListeners != null) {
            // Removes the single stored entry; an unknown name is a no-op.
            eventListeners.remove(eventName);
        }
    }

    private void emitEvent(ReactContext reactContext, WritableMap params) throws Exception {
        // Throwing here makes checkSendEventToJs log and return false.
        if(eventListeners == null || eventListeners.isEmpty()) {
            throw new Exception("cannot send event to JS, event lister is not available");
        }

        for( String eventName : eventListeners ) {
            if(reactContext.hasActiveCatalystInstance()) {
                // Each listener gets a fresh copy because a WritableMap handed across the bridge
                // is consumed and cannot be sent again. The active-instance check repeats for each
                // listener, and emitting is skipped silently when the check fails.
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, copyParams(params));
            }
        }

    }

    private WritableMap copyParams(WritableMap params) {
        // A new map is created and receives all of params' entries through merge.
        WritableMap copy = Arguments.createMap();
        copy.merge(params);
        return copy;
    }

    /**
     * Doubles and floats stay doubles. Integers go through getInt, and other numbers are sent as
     * doubles. Values of any other type are skipped.
     */
    private WritableMap convertJsonToWritableMap(JSONObject jsonObject) throws JSONException {
        WritableMap writableMap = Arguments.createMap();
        final Iterator<String> keyIterator = jsonObject.keys();
        while (keyIterator.hasNext()) {
            final String key = keyIterator.next();
            // Values keep the type the parser produced. 3000000000 parses as a Long, takes the
            // Number branch and is sent as the double 3.0E9.
            final Object value = jsonObject.get(key);
            if (value instanceof Float || value instanceof Double) {
                writableMap.putDouble(key, jsonObject.getDouble(key));
            } else if (value instanceof Integer) {
                writableMap.putInt(key, jsonObject.getInt(key));
            } else if (value instanceof Number) {
                writableMap.putDouble(key, jsonObject.getDouble(key));
            } else if (value instanceof String) {
                writableMap.putString(key, jsonObject.getString(key));
            } else if (value instanceof JSONObject) {
                // Nested objects and arrays are converted recursively, to any depth.
                writableMap.putMap(key, convertJsonToWritableMap(jsonObject.getJSONObject(key)));
            } else if (value instanceof JSONArray) {
                writableMap.putArray(key, convertJsonArrayToWritableArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(key, jsonObject.getBoolean(key));
            } else if (value == JSONObject.NULL) {
                writableMap.putNull(key);
            }
        }
        return writableMap;
    }

    /**
     * Long values fall to the string branch; for example, 5000000000 is pushed as "5000000000".
     * JSONObject.NULL elements are pushed as null.
     */
    private WritableArray convertJsonArrayToWritableArray(JSONArray jsonArray) throws JSONException {
        WritableArray writableArray = new WritableNativeArray();
        // Every branch pushes exactly one value, so the result has the same length and order as
        // jsonArray.
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                writableArray.pushMap(convertJsonToWritableMap((JSONObject) value));
            } else if(value instanceof JSONArray) {
                writableArray.pushArray(convertJsonArrayToWritableArray((JSONArray)value));
            } else if(value instanceof Boolean) {
                writableArray.pushBoolean((Boolean)value);
            } else if(value instanceof Integer) {
                writableArray.pushInt((Integer)value);
            } else if(value instanceof Double) {
                writableArray.pushDouble((Double)value);
            } else if(value == JSONObject.NULL) {
                writableArray.pushNull();
            } else if(value instanceof String) {
                writableArray.pushString((String)value);
            }  else {
                writableArray.pushString(value.toString());
            }
        }
        return writableArray;
    }
}
