package com.norvevik.mobileaccesscore;

import android.os.Bundle;

import org.json.JSONObject;

interface ForegroundBundleFactory {

    /**
     * Builds a Bundle for one batch item, tagged with the given connection type, app state and result.
     */
    Bundle createBundle(OpenpathForegroundService.BatchItem batchItem, String connectionType, boolean isForeground, int httpStatusCode, int errorCode);


    OpenpathUserSettings parseUserSettings(JSONObject data);

}
