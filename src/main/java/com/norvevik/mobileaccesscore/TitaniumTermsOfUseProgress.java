/*
 * Immutable terms-of-use progress record that TitaniumStorage saves as JSON text. On write, toJson
 * drops null dates and a null file name, because JSONObject.put with a null value removes the key.
 * On read, a missing optional key comes back as null, so the record round-trips. versionId and
 * isSavedToServer are required on read, and their absence throws JSONException. Date text
 * conversion comes from the inherited OpenpathDateUtil helpers.
 */
package com.norvevik.mobileaccesscore;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class TitaniumTermsOfUseProgress extends OpenpathDateUtil {
     private final int versionId;
     private final Date acceptedAt;
     private final boolean isSavedToServer;
     private final Date lastCheckedAt;
     private final String localFileName;

    public TitaniumTermsOfUseProgress(
            int versionId,
            Date acceptedAt,
            boolean isSavedToServer,
            Date lastCheckedAt,
            String localFileName)
    {

        this.versionId = versionId;
        this.acceptedAt = acceptedAt;
        this.isSavedToServer = isSavedToServer;
        this.lastCheckedAt = lastCheckedAt;
        this.localFileName = localFileName;
    }

    public static TitaniumTermsOfUseProgress fromJson(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);

        int versionId = jsonObject.getInt("versionId");

        // optString returns an empty string for a missing key, which maps to null instead of a
        // parse attempt.
        String acceptedAtString = jsonObject.optString("acceptedAt");
        Date acceptedAt = acceptedAtString.isEmpty() ? null : parseStringToUTCDate(acceptedAtString);

        boolean isSavedToServer = jsonObject.getBoolean("isSavedToServer");

        String lastCheckedAtString = jsonObject.optString("lastCheckedAt");
        Date lastCheckedAt = lastCheckedAtString.isEmpty() ? null : parseStringToUTCDate(lastCheckedAtString);

        String localFileName = null;
        // getString throws when the key is missing, so localFileName stays null.
        try {
            localFileName = jsonObject.getString("localFileName");
        } catch (JSONException ignored) {
        }

        return new TitaniumTermsOfUseProgress(versionId, acceptedAt, isSavedToServer, lastCheckedAt, localFileName);
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("versionId", versionId);
            object.put("acceptedAt", acceptedAt != null ? parseDateToISOString(acceptedAt) : null);
            object.put("isSavedToServer", isSavedToServer);
            object.put("lastCheckedAt", lastCheckedAt != null ? parseDateToISOString(lastCheckedAt) : null);
            object.put("localFileName", localFileName);

        } catch (Exception e) {
            // Any failure is logged, and the partly filled object is still returned.
            OpenpathLogging.e("TermsOfUseStatus toJSON error", e);
        }

        return object;
    }

    public Date getAcceptedAt() {
        return acceptedAt;
    }

    public Date getLastCheckedAt() {
        return lastCheckedAt;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public int getVersionId() {
        return versionId;
    }

    public boolean isSavedToServer() {
        return isSavedToServer;
    }
}
