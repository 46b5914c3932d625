/*
 * Holds the numeric id of a credential action read from a JSON object.
 */
package com.norvevik.mobileaccesscore.helium;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialActionType {
    public int id;

    private CredentialActionType(int id) {
        this.id = id;
    }

    static CredentialActionType fromJsonObject(JSONObject object) throws JSONException {
        // "id" is required; getInt throws JSONException when it is missing or not a number.
        return new CredentialActionType(object.getInt("id"));
    }
}
