package com.norvevik.mobileaccesscore;

import android.os.Bundle;

import org.json.JSONObject;

interface ForegroundBundleFactory {

    /**
     * Builds a Bundle for one batch item, tagged with the given ids.
     */
    Bundle createBundle(OpenpathForegroundService.BatchItem batchItem, String key, boolean isUserLogout, int id, int randomId);


    OpenpathUserSettings parseUserSettings(JSONObject rowJson);

}
