/*
 * Converts server JSON into user settings and cloud key objects, and packs touch and unlock events
 * into Bundles. parseUserSettings reads the user flags and hands each credential entry to
 * parseCloudKey, dropping entries it rejects. Each method catches exceptions, logs them and
 * returns null instead of a partial result.
 */
package com.norvevik.mobileaccesscore;

import android.os.Bundle;

import com.norvevik.mobileaccesscore.helium.CloudKey;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class TitaniumModelService implements ITitaniumModelService{

    @Override
    public OpenpathUserSettings parseUserSettings(JSONObject settingsResponseBody) {
        try {
            // Get user permissions
            JSONObject user = settingsResponseBody.getJSONObject("user");
            boolean remoteUnlocksAllowed = user.optBoolean("hasRemoteUnlock", false);
            boolean overridesAllowed = user.optBoolean("isOverrideAllowed", false);

            // Get Helium cloud key credentials
            JSONArray helliumCredObjs = settingsResponseBody.optJSONArray("cloudKeyCredentials");
            ArrayList<CloudKey> helliumCredentials = new ArrayList<CloudKey>();
            if (helliumCredObjs != null) {
                for (int i = 0; i < helliumCredObjs.length(); i++) {
                    // getJSONObject throws for a non-object entry and fails the whole parse,
                    // whereas a parseCloudKey failure only skips that entry.
                    CloudKey heliumCred = parseCloudKey(helliumCredObjs.getJSONObject(i));
                    if(heliumCred != null) {
                        helliumCredentials.add(heliumCred);
                    }
                }
            }

            return new OpenpathUserSettings(remoteUnlocksAllowed, overridesAllowed, helliumCredentials);
        } catch (Exception e) {
            OpenpathLogging.e("got error parsing user settings", e);
        }
        return null;
    }

    @Override
    public CloudKey parseCloudKey(JSONObject heliumCredObj) {
        try {
            // cloudKey and its integer id are required; name falls back to an empty string.
            JSONObject heliumKeyObj = heliumCredObj.optJSONObject("cloudKey");
            if (heliumKeyObj == null)
                throw new Exception("cloudKey object is not available in response");
            int keyId = heliumKeyObj.getInt("id");
            String keyName = heliumKeyObj.optString("name");

            Date startDate = TitaniumUtil.parseStringToUTCDate(heliumCredObj.optString("startDate"));
            Date endDate = TitaniumUtil.parseStringToUTCDate(heliumCredObj.optString("endDate"));
            // Milliseconds are truncated to whole seconds, e.g. 1999 ms becomes 1; -1 marks a date
            // that did not parse, and maxDurationSeconds is -1 when absent.
            long startDateInSeconds = (startDate != null) ? (startDate.getTime()/1000) : -1;
            long endDateInSeconds = (endDate != null) ? (endDate.getTime()/1000) : -1;
            long maxDurationSeconds = heliumKeyObj.optLong("maxDurationSeconds", -1);

            return new CloudKey(keyId, keyName, startDateInSeconds, endDateInSeconds, maxDurationSeconds);
        } catch (Exception e) {
            OpenpathLogging.e("got error parsing cloud key", e);
        }
        return null;
    }

    @Override
    public Bundle touchEventToBundle(int readerId, int requestId, String type, boolean isForeground) {
        Bundle bundle = null;
        try {
            // Any exception while filling the bundle discards it and returns null.
            bundle = new Bundle();
            bundle.putInt("reader_id", readerId);
            bundle.putInt("request_id", requestId);
            bundle.putString("type", type);
            bundle.putBoolean("foreground", isForeground);
        } catch (Exception e) {
            OpenpathLogging.e("error converting touch event to bundle", e);
            return null;
        }
        return bundle;
    }

    @Override
    public Bundle unlockEventToBundle(OpenpathForegroundService.AcuBatchApiRequest batchReq, String connectionType, boolean isForeground, int batchStatus, int statusCode) {
        Bundle bundle = null;
        try{
            bundle = new Bundle();
            // The mask makes the reported ID non-negative, e.g. a request ID of -1 becomes
            // 4294967295.
            long requestId = batchReq.mRequestId & 0xffffffffL; // Retain the 32 LSBs while making it Long
            // TOUCH requests are reported as "wave" and other types pass through; a null mType
            // throws and the method returns null.
            String requestType = batchReq.mType.equals(TitaniumUnlockType.TOUCH.type()) ? "wave" : batchReq.mType;

            bundle.putString("request_id", String.valueOf(requestId));
            bundle.putString("request_type", requestType);
            // Joins type and ID with a dash, e.g. type door and ID 12 give door-12.
            bundle.putString("item_key", batchReq.mItemType + "-" + batchReq.mItemId);
            bundle.putString("itemtype", batchReq.mItemType);
            bundle.putString("connection_type", connectionType);
            bundle.putString("app_state", isForeground ? "foreground" : "background");

            // Populate additional error info when HTTP 200 is not received
            if(batchStatus != 200) {
                bundle.putString("error_code", String.valueOf(statusCode));
                // Keys are per transport, so when several requests share a transport only the last
                // one's values remain.
                for(OpenpathForegroundService.AcuApiRequest acuReq : batchReq.mRequests) {
                    if(acuReq instanceof OpenpathForegroundService.AcuBleApiRequest) {
                        OpenpathForegroundService.AcuBleApiRequest bReq = (OpenpathForegroundService.AcuBleApiRequest) acuReq;
                        // "is_sent" is the negation of mPending.
                        bundle.putString("ble_acu_request_is_sent", String.valueOf(!acuReq.mPending));
                        bundle.putString("ble_unlock_state", bReq.unlockState.toString());
                    } else if(acuReq instanceof OpenpathForegroundService.AcuWifiApiRequest) {
                        OpenpathForegroundService.AcuWifiApiRequest wReq = (OpenpathForegroundService.AcuWifiApiRequest) acuReq;
                        bundle.putString("wifi_acu_request_is_sent", String.valueOf(!acuReq.mPending));
                        bundle.putString("wifi_unlock_state", wReq.unlockState.toString());
                    } else if(acuReq instanceof OpenpathForegroundService.AcuMqttApiRequest) {
                        OpenpathForegroundService.AcuMqttApiRequest mReq = (OpenpathForegroundService.AcuMqttApiRequest) acuReq;
                        bundle.putString("mqtt_acu_request_is_sent", String.valueOf(!acuReq.mPending));
                        bundle.putString("mqtt_unlock_state", mReq.unlockState.toString());
                    }
                }
            }
        } catch (Exception e){
            OpenpathLogging.e("error unlock response object to bundle", e);
            return null;
        }
        return bundle;
    }
}
