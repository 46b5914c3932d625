package com.norvevik.mobileaccesscore;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class TitaniumJsonUtils {

    /**
     * Merges source into target in place and returns target, or returns source when target is
     * null. Source values win, except where both hold JSONObjects, which merge recursively.
     * Example: source {a:{x:1}} and target {a:{y:2},b:3} give {a:{x:1,y:2},b:3}.
     */
    static JSONObject deepMerge(JSONObject source, JSONObject target) throws JSONException {
        // if target is null we just use source since we won't have a target JSON to merge to
        if (target == null) return source;
        @SuppressWarnings("unchecked") Iterator<String> keys = source.keys(); // NOSONAR
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (target.has(key) && target.get(key) instanceof JSONObject) {
                if (value instanceof JSONObject) {
                    deepMerge((JSONObject) value, target.getJSONObject(key));
                } else {
                    target.put(key, value);
                }
            } else {
                target.put(key, value);
            }
        }
        return target;
    }
}
