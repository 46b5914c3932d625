/*
 * Holds a credential identity's id and email read from a JSON object.
 */
package com.norvevik.mobileaccesscore.helium;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialIdentity {
    public int id;
    public String email;

    private CredentialIdentity(int id, String email) {
        this.id = id;
        this.email = email;
    }

    static CredentialIdentity fromJsonObject(JSONObject object) throws JSONException {
        // Only "id" is required; a missing email becomes empty text, not null.
        return new CredentialIdentity(object.getInt("id"), object.optString("email"));
    }
}
