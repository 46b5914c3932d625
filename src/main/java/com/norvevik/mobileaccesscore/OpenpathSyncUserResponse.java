/*
 * Parses a sync reply: fromJson wraps the whole JSON text as data, then lifts two optional parts
 * out of it into typed fields. credentialConfig and credentialActions stay null when their keys
 * are missing or hold the wrong JSON type. On the error path all three stay null.
 */
package com.norvevik.mobileaccesscore;

import com.norvevik.mobileaccesscore.helium.CredentialAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The synced user's data as the Helium API returned it, with its credential settings and pending
 * credential actions; or the error that stopped the sync.
 */
public class OpenpathSyncUserResponse extends OpenpathResponse {
    public final JSONObject data;
    public CredentialConfig credentialConfig;
    public CredentialAction[] credentialActions;

    private OpenpathSyncUserResponse(JSONObject data) {
        this.data = data;
    }

    public OpenpathSyncUserResponse(OpenpathError error) {
        super(error);
        this.data = null;
    }

    public static OpenpathSyncUserResponse fromJson(String json) throws JSONException {
        // new JSONObject throws JSONException on malformed text, and the exception propagates to
        // the caller.
        OpenpathSyncUserResponse response = new OpenpathSyncUserResponse(new JSONObject(json));
        // optJSONObject gives null for a missing or non-object value instead of throwing.
        JSONObject config = response.data.optJSONObject("credentialConfig");
        if (config != null) {
            // A missing logLevel becomes an empty string, and a missing or unconvertible
            // androidMaxReadersConnected becomes 10; for example, {"logLevel":"debug"} gives
            // logLevel "debug" and 10.
            response.credentialConfig = new CredentialConfig(config.optString("logLevel"),
                    config.optInt("androidMaxReadersConnected", 10));
        }
        JSONArray actions = response.data.optJSONArray("credentialActions");
        if (actions != null) {
            // The array is turned back into text and parsed again by
            // CredentialAction.fromJsonArray.
            response.credentialActions = CredentialAction.fromJsonArray(actions.toString());
        }
        return response;
    }

    public static class CredentialConfig {
        public final String logLevel;
        public final int androidMaxReadersConnected;

        CredentialConfig(String logLevel, int androidMaxReadersConnected) {
            this.logLevel = logLevel;
            this.androidMaxReadersConnected = androidMaxReadersConnected;
        }
    }
}
