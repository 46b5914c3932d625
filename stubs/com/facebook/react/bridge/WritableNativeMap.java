// Stand-in for React Native's com.facebook.react.bridge.WritableNativeMap: kept in a plain
// LinkedHashMap instead of native memory; toString() gives the JSON that JS would receive.
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override public boolean hasNextKey() { return keys.hasNext(); }
            @Override public String nextKey() { return keys.next(); }
        };
    }
    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    /**
     * A missing key counts as null here, while React Native throws NoSuchKeyException for it.
     */
    @Override public boolean isNull(String name) { return values.get(name) == null; }
    @Override public ReadableType getType(String name) { return ReadableType.of(values.get(name)); }
    @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }
    @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
    @Override public String getString(String name) { return (String) values.get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }

    @Override public void putNull(String key) { values.put(key, null); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    /**
     * Any ReadableMap is kept by reference here; React Native accepts only a WritableNativeMap or
     * null and consumes it.
     */
    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

    @Override public void merge(ReadableMap source) {
        ReadableMapKeySetIterator keys = source.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            values.put(key, ((WritableNativeMap) source).values.get(key));
        }
    }

    @Override public String toString() {
        return toJson(this).toString();
    }

    static Object toJson(Object value) {
        try {
            if (value instanceof WritableNativeMap) {
                JSONObject json = new JSONObject();
                for (Map.Entry<String, Object> e : ((WritableNativeMap) value).values.entrySet()) {
                    json.put(e.getKey(), toJson(e.getValue()));
                }
                return json;
            }
            if (value instanceof WritableNativeArray) {
                return ((WritableNativeArray) value).toJson();
            }
            return value == null ? JSONObject.NULL : value;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
