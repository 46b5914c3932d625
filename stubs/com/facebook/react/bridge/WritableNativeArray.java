// Stand-in for React Native's com.facebook.react.bridge.WritableNativeArray: kept in a plain
// ArrayList instead of native memory; toString() gives the JSON that JS would receive.
package com.facebook.react.bridge;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override public int size() { return values.size(); }
    @Override public ReadableType getType(int index) { return ReadableType.of(values.get(index)); }
    @Override public boolean getBoolean(int index) { return (Boolean) values.get(index); }
    @Override public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }
    @Override public String getString(int index) { return (String) values.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
    @Override public ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }

    @Override public void pushNull() { values.add(null); }
    @Override public void pushBoolean(boolean value) { values.add(value); }
    @Override public void pushDouble(double value) { values.add(value); }
    @Override public void pushInt(int value) { values.add(value); }
    @Override public void pushString(String value) { values.add(value); }
    /**
     * Any ReadableMap is kept by reference here; React Native accepts only a WritableNativeMap or
     * null and consumes it, so it cannot be reused afterwards.
     */
    @Override public void pushMap(ReadableMap value) { values.add(value); }
    @Override public void pushArray(ReadableArray value) { values.add(value); }

    JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (Object value : values) {
            json.put(WritableNativeMap.toJson(value));
        }
        return json;
    }

    @Override public String toString() {
        return toJson().toString();
    }
}
