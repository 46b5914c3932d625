/*
 * Holds the scheduled state of one item and converts it to JSON or to a readable string. Its flags
 * are nullable Boolean objects, so each one can be true, false or unknown. toJson keeps that third
 * state as a JSON null.
 */
package com.norvevik.mobileaccesscore;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenpathItemState {
    public int itemId;                      // id of the item

    public String itemType;

    /**
     * These flags may be null. Callers must unbox them with care, because auto-unboxing a null
     * Boolean throws a NullPointerException.
     */
    public Boolean isScheduledUnlocked;
    public Boolean isScheduledNoAccess;
    public Boolean isScheduledRemoteUnlockAllowed;
    public Boolean isScheduledTouchAllowed;
    public Boolean isScheduledOverrideAllowed;
    public Boolean isScheduledAvailableRevert;

    public OpenpathItemState(int itemId, String itemType,
                      Boolean isScheduledUnlocked,
                      Boolean isScheduledNoAccess,
                      Boolean isScheduledRemoteUnlockAllowed,
                      Boolean isScheduledTouchAllowed,
                      Boolean isScheduledOverrideAllowed,
                      Boolean isScheduledAvailableRevert) {

        this.itemId = itemId;
        this.itemType = itemType;

        this.isScheduledUnlocked = isScheduledUnlocked;
        this.isScheduledNoAccess = isScheduledNoAccess;
        this.isScheduledRemoteUnlockAllowed = isScheduledRemoteUnlockAllowed;
        this.isScheduledTouchAllowed = isScheduledTouchAllowed;
        this.isScheduledOverrideAllowed = isScheduledOverrideAllowed;
        this.isScheduledAvailableRevert = isScheduledAvailableRevert;
    }

    /**
     * Builds a new object on each call with exactly eight keys, so the output always has the same
     * shape whatever the flags hold.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("itemId", itemId);
        obj.put("itemType", itemType);
        // A null flag is mapped to JSONObject.NULL because org.json's put with a plain null
        // removes the key. This way the key stays present with a JSON null value. The same mapping
        // applies to each flag below.
        obj.put("isScheduledUnlocked", isScheduledUnlocked == null ? JSONObject.NULL : isScheduledUnlocked);
        obj.put("isScheduledNoAccess", isScheduledNoAccess == null ? JSONObject.NULL : isScheduledNoAccess);
        obj.put("isScheduledRemoteUnlockAllowed", isScheduledRemoteUnlockAllowed == null ? JSONObject.NULL : isScheduledRemoteUnlockAllowed);
        obj.put("isScheduledTouchAllowed", isScheduledTouchAllowed == null ? JSONObject.NULL : isScheduledTouchAllowed);
        obj.put("isScheduledOverrideAllowed", isScheduledOverrideAllowed == null ? JSONObject.NULL : isScheduledOverrideAllowed);
        obj.put("isScheduledAvailableRevert", isScheduledAvailableRevert == null ? JSONObject.NULL : isScheduledAvailableRevert);

        return obj;
    }

    @Override
    public String toString() {
        // String concatenation prints null flags and a null itemType as the text "null". itemType
        // is wrapped in single quotes, so an empty type shows as ''.
        return "OpenpathItemState{" +
                "itemId=" + itemId +
                ", itemType='" + itemType + '\'' +
                ", isScheduledUnlocked=" + isScheduledUnlocked +
                ", isScheduledNoAccess=" + isScheduledNoAccess +
                ", isScheduledRemoteUnlockAllowed=" + isScheduledRemoteUnlockAllowed +
                ", isScheduledTouchAllowed=" + isScheduledTouchAllowed +
                ", isScheduledOverrideAllowed=" + isScheduledOverrideAllowed +
                ", isScheduledAvailableRevert=" + isScheduledAvailableRevert +
                '}';
    }
}
