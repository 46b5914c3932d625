package com.norvevik.mobileaccesscore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provisioned user's data as the Helium API returned it, or the error that stopped provisioning.
 */
public class OpenpathProvisionResponse extends OpenpathResponse {
    public final JSONObject data;

    private OpenpathProvisionResponse(JSONObject data) {
        this.data = data;
    }

    public OpenpathProvisionResponse(OpenpathError error) {
        super(error);
        this.data = null;
    }

    public static OpenpathProvisionResponse fromJson(String json) throws JSONException {
        return new OpenpathProvisionResponse(new JSONObject(json));
    }
}
