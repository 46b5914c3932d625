// Stand-in for React Native's com.facebook.react.bridge.ReadableMap: a map handed in from JS.
package com.facebook.react.bridge;

public interface ReadableMap {
    ReadableMapKeySetIterator keySetIterator();
    boolean hasKey(String name);
    boolean isNull(String name);
    ReadableType getType(String name);
    boolean getBoolean(String name);
    double getDouble(String name);
    String getString(String name);
    ReadableMap getMap(String name);
    ReadableArray getArray(String name);
}
