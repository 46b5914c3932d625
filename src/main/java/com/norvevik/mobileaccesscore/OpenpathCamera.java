package com.norvevik.mobileaccesscore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A camera of an entry, as the ACU configuration lists it.
 */
public class OpenpathCamera {
    public final int id;
    public final String name;

    public OpenpathCamera(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static OpenpathCamera fromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        return new OpenpathCamera(obj.getInt("id"), obj.optString("name"));
    }
}
