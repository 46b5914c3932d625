/*
 * Holds one lockdown plan with all fields final, and serializes it to JSON for callers. toJSON
 * writes every field under its own name. It turns the two dates into ISO 8601 UTC strings through
 * OpenpathDateUtil and writes JSONObject.NULL for a missing date.
 */
package com.norvevik.mobileaccesscore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lockdown plan of an org.
 */
public class OpenpathLockdownPlan {
    public final int id;
    public final String name;
    public final String opal;
    public final int ordinal;
    public final boolean isActive;
    public final java.util.Date activeUntil;
    public final java.util.Date stateChangedAt;
    public final boolean canTrigger;
    public final boolean canRevert;

    public OpenpathLockdownPlan(int id, String name, String opal, int ordinal, boolean isActive, java.util.Date activeUntil, java.util.Date stateChangedAt, boolean canTrigger, boolean canRevert) {
        this.id = id;
        this.name = name;
        this.opal = opal;
        this.ordinal = ordinal;
        this.isActive = isActive;
        this.activeUntil = activeUntil;
        this.stateChangedAt = stateChangedAt;
        this.canTrigger = canTrigger;
        this.canRevert = canRevert;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("opal", opal);
        json.put("ordinal", ordinal);
        json.put("isActive", isActive);
        // JSONObject.put with a plain null would remove the key, while NULL keeps it as an
        // explicit null; for example, a null activeUntil gives "activeUntil": null instead of no
        // key at all.
        json.put("activeUntil", activeUntil == null ? JSONObject.NULL : OpenpathDateUtil.parseDateToISOString(activeUntil));
        json.put("stateChangedAt", stateChangedAt == null ? JSONObject.NULL : OpenpathDateUtil.parseDateToISOString(stateChangedAt));
        json.put("canTrigger", canTrigger);
        json.put("canRevert", canRevert);
        return json;
    }
}
