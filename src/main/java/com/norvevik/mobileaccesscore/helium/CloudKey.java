/*
 * Holds one cloud key and converts it to and from a JSON object with the same five field names.
 */
package com.norvevik.mobileaccesscore.helium;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cloud key assigned to the user. Times are in seconds since the epoch, -1 when not set.
 */
public class CloudKey {
    public int id;
    public String name;
    public long startSeconds;
    public long endSeconds;
    public long maxDurationSeconds;

    public CloudKey(int id, String name, long startSeconds, long endSeconds, long maxDurationSeconds) {
        this.id = id;
        this.name = name;
        this.startSeconds = startSeconds;
        this.endSeconds = endSeconds;
        this.maxDurationSeconds = maxDurationSeconds;
    }

    /**
     * Reads the object that toJSON writes.
     */
    public static CloudKey fromJS(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // Only "id" is required, and getInt throws if it is missing; absent times read as -1 and
        // an absent name reads as empty text.
        return new CloudKey(obj.getInt("id"), obj.optString("name"), obj.optLong("startSeconds", -1),
                obj.optLong("endSeconds", -1), obj.optLong("maxDurationSeconds", -1));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        // org.json drops the key when the value is null, so a null name is read back by fromJS as
        // empty text.
        obj.put("name", name);
        obj.put("startSeconds", startSeconds);
        obj.put("endSeconds", endSeconds);
        obj.put("maxDurationSeconds", maxDurationSeconds);
        return obj;
    }

    public boolean equals(CloudKey key) {
        // Compares all five fields and treats two null names as equal.
        return key != null && id == key.id && (name == null ? key.name == null : name.equals(key.name))
                && startSeconds == key.startSeconds && endSeconds == key.endSeconds
                && maxDurationSeconds == key.maxDurationSeconds;
    }
}
