package com.norvevik.mobileaccesscore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the user accepted the terms of use of an org, and the local file that holds them.
 */
public class OpenpathTermsOfUseStatus {
    public final boolean isAccepted;
    public final String localFileName;

    public OpenpathTermsOfUseStatus(boolean isAccepted, String localFileName) {
        this.isAccepted = isAccepted;
        this.localFileName = localFileName;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("isAccepted", isAccepted);
            json.put("localFileName", localFileName == null ? JSONObject.NULL : localFileName);
        } catch (JSONException e) {
            OpenpathLogging.e("OpenpathTermsOfUseStatus toJSON error", e);
        }
        return json;
    }
}
