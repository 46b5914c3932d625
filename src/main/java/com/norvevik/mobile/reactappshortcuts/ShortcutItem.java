/*
 * Holds one launcher shortcut (type, title, icon name, user info and a numeric id) and converts it
 * between React Native bridge maps and org.json objects. fromReadableMap and toWritableMap move
 * items to and from JavaScript, while the recursive JSON converters let user info travel as a
 * string extra in an Intent and come back as a bridge map. The converters call each other for
 * nested maps and arrays, so any depth of nesting is walked.
 */
package com.norvevik.mobile.reactappshortcuts;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutItem {
    /**
     * Random id set each time the shortcut is published; it is not part of the map JavaScript
     * receives.
     */
    public long id;

    String type;
    String title;
    String icon;
    /**
     * Arbitrary nested data from JavaScript, serialised to JSON for the launch intent and parsed
     * back on launch.
     */
    ReadableMap userInfo;

    ShortcutItem() {
        // Empty for parsers
    }

    /**
     * Reads all four keys as given. A missing or null userInfo is stored as an empty map.
     */
    static ShortcutItem fromReadableMap(ReadableMap menuItem) {
        ShortcutItem item = new ShortcutItem();
        item.type = menuItem.getString("type");
        item.title = menuItem.getString("title");
        item.icon = menuItem.getString("icon");
        item.userInfo = menuItem.hasKey("userInfo") && !menuItem.isNull("userInfo")
                ? menuItem.getMap("userInfo") : Arguments.createMap();
        return item;
    }

    /**
     * Builds the map sent to JavaScript; the id is left out, so JavaScript sees only type, title,
     * icon and userInfo.
     */
    WritableMap toWritableMap() {
        WritableMap item = Arguments.createMap();
        item.putString("type", type);
        item.putString("title", title);
        item.putString("icon", icon);

        // Copy userInfo object into a writable map
        WritableMap writableUserInfo = Arguments.createMap();
        // Merging into a fresh map gives the result a writable userInfo that putMap can take.
        writableUserInfo.merge(userInfo);
        item.putMap("userInfo", writableUserInfo);

        return item;
    }

    /* Json Parsing*/
    static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        // Chooses a put method by the runtime type org.json produced for each value. Example:
        // {"a":1,"b":[true,null]} gives int a and an array holding true and null. Any other type,
        // such as a Long for a number beyond int range, is stored as its toString text, so
        // 3000000000 arrives as the string "3000000000".
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof  JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof  Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof  Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof  Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof String)  {
                map.putString(key, (String) value);
            } else if (value == JSONObject.NULL) {
                map.putNull(key);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Same dispatch as convertJsonToMap, pushing elements in index order so the array keeps its
     * order.
     */
    private static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof  JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof  Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof  Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof  Double) {
                array.pushDouble((Double) value);
            } else if (value instanceof String)  {
                array.pushString((String) value);
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    /**
     * Inverse direction, used to store user info in the launch intent; nested maps and arrays
     * recurse through both converters.
     */
    static JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // Every number is read as a double, so integer and fractional values take the
                    // same path.
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, convertMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, convertArrayToJson(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    /**
     * Mirrors convertMapToJson for arrays, appending elements in index order.
     */
    private static JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                // Null elements are written as JSONObject.NULL, so element indexes are kept.
                case Null:
                    array.put(JSONObject.NULL);
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(convertMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArrayToJson(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }
}
