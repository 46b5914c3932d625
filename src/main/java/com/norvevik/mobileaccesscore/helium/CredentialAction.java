/*
 * Parses a JSON array text into CredentialAction objects, each built by fromJsonObject from six
 * required keys, two of them nested objects passed to their own parsers. Errors raised inside the
 * per-object parser are rethrown unchanged through sneakyThrow, so the JSONException declared on
 * fromJsonArray still covers them.
 */
package com.norvevik.mobileaccesscore.helium;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CredentialAction {
    public int id;
    public CredentialActionType credentialActionType;
    public CredentialIdentity requestedByIdentity;
    public String reason;
    public String expiresAt;
    public String requestedAt;

    private CredentialAction(int id, CredentialActionType credentialActionType, CredentialIdentity requestedByIdentity, String reason, String expiresAt, String requestedAt) {
        this.id = id;
        this.credentialActionType = credentialActionType;
        this.requestedByIdentity = requestedByIdentity;
        this.reason = reason;
        this.expiresAt = expiresAt;
        this.requestedAt = requestedAt;
    }

    /**
     * A missing or wrongly typed key, or a failure inside a nested parser, ends the whole parse;
     * no partly filled object is returned.
     */
    private static CredentialAction fromJsonObject(JSONObject object) {
        int id;
        CredentialActionType credentialActionType;
        CredentialIdentity requestedByIdentity;
        String reason;
        String expiresAt;
        String requestedAt;

        try {
            id = object.getInt("id");
            credentialActionType = CredentialActionType.fromJsonObject(object.getJSONObject("credentialActionType"));
            requestedByIdentity = CredentialIdentity.fromJsonObject(object.getJSONObject("requestedByIdentity"));
            reason = object.getString("reason");
            expiresAt = object.getString("expiresAt");
            requestedAt = object.getString("requestedAt");
        } catch (Throwable t) {
            // sneakyThrow always throws; writing throw before the call tells the compiler this
            // path ends, so the locals below are never read unset.
            throw sneakyThrow(t);
        }

        return new CredentialAction(id, credentialActionType, requestedByIdentity, reason, expiresAt, requestedAt);
    }

    public static CredentialAction[] fromJsonArray(String jsonArray) throws JSONException {
        CredentialAction[] credentialActions;

        JSONArray arrayObject = new JSONArray(jsonArray);
        // The text "[]" yields a zero-length array, not null.
        credentialActions = new CredentialAction[arrayObject.length()];
        for (int idx = 0; idx < arrayObject.length(); ++idx) {
            credentialActions[idx] = fromJsonObject(arrayObject.getJSONObject(idx));
        }

        return credentialActions;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
