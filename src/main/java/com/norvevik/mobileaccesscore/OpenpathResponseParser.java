/*
 * Turns server JSON into objects and builds a Bundle report for a batch request. parseUserSettings
 * reads the user's remote-unlock and override flags and converts each cloud key credential through
 * parseCloudKey. createBundle flattens a batch item into string fields and adds per-channel
 * details on failure. Each method logs any exception and returns null instead of throwing.
 */
package com.norvevik.mobileaccesscore;

import android.os.Bundle;

import com.norvevik.mobileaccesscore.helium.CloudKey;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class OpenpathResponseParser implements ForegroundBundleFactory {
  /**
   * A missing "user" object makes the whole parse return null. The flags default to false, and an
   * absent credentials array gives an empty list.
   */
  @Override public OpenpathUserSettings parseUserSettings(JSONObject data) {
    try {
      JSONObject userData = data.getJSONObject("user");
      boolean hasRemoteUnlock =
          userData.optBoolean("hasRemoteUnlock", false);
      boolean isOverrideAllowed =
          userData.optBoolean("isOverrideAllowed", false);

      JSONArray cloudKeys =
          data.optJSONArray("cloudKeyCredentials");

      ArrayList<CloudKey> parsedCloudKeys = new ArrayList<>();
      if (cloudKeys != null) {
        for(int i = 0; i < cloudKeys.length(); i++) {
          // An entry whose cloud key fails to parse is skipped. An entry that is not a JSON object
          // throws and fails the whole parse.
          CloudKey cloudKey = parseCloudKey(cloudKeys.getJSONObject(i));
          if (cloudKey != null) {
            parsedCloudKeys.add(cloudKey);
          }
        }
      }
      return new OpenpathUserSettings(hasRemoteUnlock, isOverrideAllowed, parsedCloudKeys);
    } catch (Exception err) {
      OpenpathLogging.e("got error parsing user settings", err);
      return null;
    }
  }

  /**
   * The nested "cloudKey" object and its integer id are required, and name defaults to an empty
   * string. Dates come from the outer credential and are stored as epoch seconds, with -1 where
   * parseDate gives null: 1500 ms becomes 1.
   */
  public CloudKey parseCloudKey(JSONObject cloudKeyCredential) {
    try {
      JSONObject cloudKey = cloudKeyCredential.optJSONObject("cloudKey");
      if (cloudKey == null) {
        throw new Exception("cloudKey object is not available in response");
      }

      int id = cloudKey.getInt("id");
      String name = cloudKey.optString("name");
      Date startDate =
          TitaniumUtil.parseDate(cloudKeyCredential.optString("startDate"));
      Date endDate =
          TitaniumUtil.parseDate(cloudKeyCredential.optString("endDate"));
      long startSeconds = startDate != null ? startDate.getTime() / 1000 : -1;
      long endSeconds = endDate != null ? endDate.getTime() / 1000 : -1;
      // -1 means no maximum duration was given.
      long maxDuration =
          cloudKey.optLong("maxDurationSeconds", -1);

      return new CloudKey(id, name, startSeconds, endSeconds, maxDuration);
    } catch (Exception err) {
      OpenpathLogging.e("got error parsing cloud key", err);
      return null;
    }
  }

  @Override public Bundle createBundle(
      OpenpathForegroundService.BatchItem batchItem, String connectionType,
      boolean isForeground, int httpStatusCode, int errorCode) {
    try {
      Bundle bundle = new Bundle();
      // Keeps the low 32 bits as a non-negative number, so an id of -1 is reported as 4294967295.
      long requestId = batchItem.id & 0xffffffffL;
      // A touch trigger is reported as "wave", and every other type passes through unchanged. A
      // null requestType throws and the method returns null.
      String token = batchItem.requestType.equals(EventTriggerType.TOUCH.type())
          ? "wave"
          : batchItem.requestType;
      String itemKey = batchItem.itemType + "-" + batchItem.itemId;
      String appState = isForeground
          ? "foreground"
          : "background";

      bundle.putString("request_id", String.valueOf(requestId));
      bundle.putString("request_type", token);
      bundle.putString("item_key", itemKey);
      bundle.putString("itemtype", batchItem.itemType);
      bundle.putString("connection_type", connectionType);
      bundle.putString("app_state", appState);

      // Per-channel details are added only for a non-200 status. A request counts as sent when it
      // is no longer active, and a later request of the same channel overwrites an earlier one's
      // fields.
      if (httpStatusCode != 200) {
        bundle.putString("error_code", String.valueOf(errorCode));
        for (OpenpathForegroundService.PendingRequest pendingRequest : (ArrayList<OpenpathForegroundService.PendingRequest>) batchItem.pendingRequests) {
          if (pendingRequest instanceof OpenpathForegroundService.BleRequest) {
            bundle.putString("ble_acu_request_is_sent", String.valueOf(!pendingRequest.active));
            bundle.putString("ble_unlock_state", ((OpenpathForegroundService.BleRequest)pendingRequest).state.toString());
          } else if (pendingRequest instanceof OpenpathForegroundService.WifiRequest) {
            bundle.putString("wifi_acu_request_is_sent", String.valueOf(!pendingRequest.active));
            bundle.putString("wifi_unlock_state", ((OpenpathForegroundService.WifiRequest)pendingRequest).state.toString());
          } else if (pendingRequest instanceof OpenpathForegroundService.CloudRequest) {
            bundle.putString("mqtt_acu_request_is_sent", String.valueOf(!pendingRequest.active));
            bundle.putString("mqtt_unlock_state", ((OpenpathForegroundService.CloudRequest)pendingRequest).state.toString());
          }

        }
      }

      return bundle;
    } catch (Exception err) {
      OpenpathLogging.e("error unlock response object to bundle", err);
      return null;
    }
  }
}
