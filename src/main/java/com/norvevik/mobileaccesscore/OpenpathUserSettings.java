/*
 * Holds a user's remote-unlock and override flags and assigned keys, and converts them to and from
 * JSON. fromJson requires both flags and treats a missing key array as empty. On any error,
 * fromJson logs and returns null, while toJson logs and returns whatever it had built so far. Keys
 * are converted through the key type's own JSON methods in both directions.
 */
package com.norvevik.mobileaccesscore;

import com.norvevik.mobileaccesscore.helium.CloudKey;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenpathUserSettings {

   public boolean hasRemoteUnlock;          // Set to true if the user has the Remote Unlock permission.
   public boolean hasOverride;              // Set to true if the user has one or more overridable items.
   public ArrayList<CloudKey> cloudKeys;    // Keys assigned to the user.

    OpenpathUserSettings(boolean hasRemoteUnlock, boolean hasOverride, ArrayList cloudKeys) {
        this.hasRemoteUnlock = hasRemoteUnlock;
        this.hasOverride = hasOverride;
        this.cloudKeys = cloudKeys;
    }

    /**
     * getBoolean throws when a flag is missing, so the result is null rather than a default. Each
     * key object is turned back into a string before parsing.
     */
    public static OpenpathUserSettings fromJson(String jsonString) {
        try {
            final JSONObject obj = new JSONObject(jsonString);
            final boolean hasRemoteUnlock = obj.getBoolean("hasRemoteUnlock");
            final boolean hasOverride = obj.getBoolean("hasOverride");

            final ArrayList<CloudKey> cloudKeyList = new ArrayList<>();
            final JSONArray keyArray = obj.optJSONArray("cloudKeys");
            if (keyArray != null) {
                for (int i = 0; i < keyArray.length(); i++) {
                    cloudKeyList.add(CloudKey.fromJS(keyArray.getJSONObject(i).toString()));
                }
            }

            return new OpenpathUserSettings(hasRemoteUnlock, hasOverride, cloudKeyList);
        } catch (Exception ex) {
            OpenpathLogging.e("OpenpathUserSettings fromJson error", ex);
        }
        return null;
    }

    /**
     * This overloads rather than overrides equals(Object), so it is chosen only when the
     * argument's static type is this class. Keys are compared position by position, so the same
     * keys in a different order are not equal.
     */
    public boolean equals(OpenpathUserSettings settings) {
        final boolean sizeMatch = this.cloudKeys.size() == settings.cloudKeys.size();
        boolean listMatch = sizeMatch;
        if (listMatch) {
            for (int i = 0; i < this.cloudKeys.size(); i++) {
                CloudKey key = this.cloudKeys.get(i);
                if (!key.equals(settings.cloudKeys.get(i)))
                    listMatch = false;
            }
        }
        return (this.hasRemoteUnlock == settings.hasRemoteUnlock &&
            this.hasOverride == settings.hasOverride &&
            listMatch);
    }

    /**
     * If one key fails to convert, the error is logged and an object without "cloudKeys" is
     * returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("hasRemoteUnlock", this.hasRemoteUnlock);
            json.put("hasOverride", this.hasOverride);
            JSONArray keys = new JSONArray();
            for (CloudKey key : this.cloudKeys) {
                keys.put(key.toJSON());
            }
            json.put("cloudKeys", keys);
        }
        catch (Exception ex) {
            OpenpathLogging.e("OpenpathUserSettings toJSON error", ex);
        }
        return json;
    }
}
