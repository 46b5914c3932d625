/*
 * Converts between formats. It parses JSON event data into a CloudKey and JSON user settings into
 * an OpenpathUserSettings, and packs touch and unlock event fields into Android Bundles.
 */
package com.norvevik.mobileaccesscore;

import android.os.Bundle;

import com.norvevik.mobileaccesscore.helium.CloudKey;

import org.json.JSONObject;

interface ITitaniumModelService {

  CloudKey parseCloudKey(JSONObject eventData);

  OpenpathUserSettings parseUserSettings(JSONObject userSettings);

  Bundle touchEventToBundle(
          int eventId,
          int flags,
          String lockId,
          boolean success
  );

  Bundle unlockEventToBundle(
          OpenpathForegroundService.AcuBatchApiRequest items,
          String mUnlockType,
          boolean hasAccess,
          int notificationId,
          int notificationTag
  );
}
