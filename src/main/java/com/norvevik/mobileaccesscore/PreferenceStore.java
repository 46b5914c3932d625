/*
 * Reads and writes SDK settings in Android SharedPreferences. Most access goes through static
 * helpers that open the named preferences file on each call; only getProvisionedAt uses the
 * instance built by create(). Keys are a fixed prefix plus an id, e.g. reader 7 maps to
 * "reader-error-notification-7". Most values live in the file named by preferenceName, but
 * credential id, mobile id and environment are read from a per-user file named preferenceName +
 * "-" + userId. Writes use apply(), so they reach disk asynchronously while a read right after
 * sees the new in-memory value. Missing keys fall back to true, false, "", -1 or null, depending
 * on the getter.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class PreferenceStore {

    /**
     * Used only by getProvisionedAt. The static helpers ignore it and open their own
     * SharedPreferences.
     */
    private SharedPreferences prefs;

    static String preferencesName = "titanium-preferences";

    private PreferenceStore(Context context, String preferenceName) {
        prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    static PreferenceStore create(Context context, String preferenceName) {
        return new PreferenceStore(context, preferenceName);
    }

    // reader error notification preferences 
    static void clearReaderErrorNotification(Context context, String preferenceName, int readerId) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Stores false rather than removing the key. The reader then stays disabled until
        // enableReaderErrorNotification stores true again.
        prefs.edit().putBoolean("reader-error-notification-" + readerId, false).apply();
    }

    static void enableReaderErrorNotification(Context context, String preferenceName, int readerId) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("reader-error-notification-" + readerId, true).apply();
    }

    static boolean isReaderErrorNotificationEnabled(Context context, String preferenceName, int readerId) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Defaults to true, so a reader id that was never cleared counts as enabled.
        return prefs.getBoolean("reader-error-notification-" + readerId, true);
    }

    // entry error notification preferences 
    static void clearEntryErrorNotification(Context context, String preferenceName, int entryId) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("entry-error-notification-" + entryId, false).apply();
    }

    static void enableEntryErrorNotification(Context context, String preferenceName, int entryId) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("entry-error-notification-" + entryId, true).apply();
    }

    static boolean isEntryErrorNotificationEnabled(Context context, String preferenceName, int entryId) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Same rule as reader errors: enabled unless explicitly cleared for this entry id.
        return prefs.getBoolean("entry-error-notification-" + entryId, true);
    }

    // useropal preferences 
    static boolean containsUserOpal(Context context, String preferenceName, String value) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // The opals are kept as one comma-separated string under "userOpals"; this class only
        // reads that string.
        String savedOpals = prefs.getString("userOpals", "");
        String[] opals = savedOpals.split(",");
        boolean containsOpal = false;
        // Checks every element without stopping at the first match. Matching is exact and
        // case-sensitive, e.g. stored "a,b" with value "b" gives true.
        for (String opal : opals) {
            if (opal.equals(value)) {
                containsOpal = true;
            }
        }

        return containsOpal;
    }

    static ArrayList getUserOpals(Context context, String preferenceName) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        ArrayList opals = new ArrayList();
        String savedOpals = prefs.getString("userOpals", "");
        // Unlike containsUserOpal, empty elements are dropped, e.g. "a,,b" yields [a, b]. split
        // also discards trailing empties, so "a,b," yields [a, b] too.
        if (!savedOpals.equals("")) {
            String[] savedOpalsArray = savedOpals.split(",");
            for (String opal : savedOpalsArray) {
                if (opal != null && !opal.equals("")) {
                    opals.add(opal);
                }
            }
        }

        return opals;
    }

    static String getActiveUserOpal(Context context, String preferenceName) {
        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Returns "" when no active user is stored.
        return prefs.getString("activeUserOpal", "");
    }

    // useropal settings preferences 
    static void setUserSettings(Context context, String preferenceName, String userId, OpenpathUserSettings settings) {

        OpenpathLogging.d("setUserSettings " + userId);

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // There is no separator between the prefix and the id, e.g. user 42 maps to
        // "op-user-settings42". settings must be non-null because toJson is called on it.
        prefs.edit().putString("op-user-settings" + userId, settings.toJson().toString()).apply();
    }

    static String getUserSettings(Context context, String preferenceName, String userId) {

        OpenpathLogging.d("getUserSettings " + userId);
        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Returns the stored JSON text, not a parsed object. "" means nothing is stored for this
        // user.
        return prefs.getString("op-user-settings" + userId, "");
    }

    // credentialId preferences
    static int getCredentialId(Context context, String preferenceName, String userId) {

        OpenpathLogging.d("getting user credentialId " + userId);
        // Opens the per-user file, e.g. preferenceName "p" with user "42" opens "p-42". Returns -1
        // when no credential id is stored there.
        SharedPreferences prefs = context.getSharedPreferences(preferenceName + "-" + userId, Context.MODE_PRIVATE);
        return prefs.getInt("credentialId", -1);
    }

    // mobileid preferences
    static int getMobileId(Context context, String preferenceName, String userId) {

        OpenpathLogging.d("getting user mobileId " + userId);
        SharedPreferences prefs = context.getSharedPreferences(preferenceName + "-" + userId, Context.MODE_PRIVATE);
        // Reads the same per-user file as getCredentialId and returns -1 when the key is absent.
        return prefs.getInt("mobileId", -1);
    }

    // video scopes preferences
    static void setHasVideoScopesForUser(Context context, String preferenceName, String userId, boolean hasVideoScopes) {

        OpenpathLogging.d("setHasVideoScopesForUser " + userId + " " + hasVideoScopes);

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Unlike the credential and mobile ids, this flag lives in the shared file and is keyed
        // per user by prefix plus userId.
        prefs.edit().putBoolean("op-video-scopes-" + userId, hasVideoScopes).apply();
    }

    static boolean getHasVideoScopesForUser(Context context, String preferenceName, String userId) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        boolean hasVideoScopes = prefs.getBoolean("op-video-scopes-" + userId, false);

        OpenpathLogging.d("getHasVideoScopesForUser " + userId + " " + hasVideoScopes);

        return hasVideoScopes;
    }

    // telmetia enroll preferences
    static void setTelmetiaIsEnrolledForUser(Context context, String preferenceName, String userId, boolean hasDevice) {

        OpenpathLogging.d("setTelmetiaIsEnrolledForUser " + userId + " " + hasDevice);

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Also stored in the shared file, keyed by user id. The getter below returns false when
        // the flag was never set.
        prefs.edit().putBoolean("telmetia-enrolled-" + userId, hasDevice).apply();
    }

    static boolean getTelmetiaIsEnrolledForUser(Context context, String preferenceName, String userId) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        boolean hasDevice = prefs.getBoolean("telmetia-enrolled-" + userId, false);

        OpenpathLogging.d("getTelmetiaIsEnrolledForUser " + userId + " " + hasDevice);

        return hasDevice;
    }

    // environment preferences
    static String getUserEnvironment(Context context, String preferenceName, String userId) {

        OpenpathLogging.d("getting user environment " + userId);
        SharedPreferences prefs = context.getSharedPreferences(preferenceName + "-" + userId, Context.MODE_PRIVATE);
        // Returns null, not "", when no environment is stored, so callers must null-check the
        // result.
        return prefs.getString("env", null);
    }

    // device token preferences
    static String getDeviceToken(Context context, String preferenceName) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Returns "" when no token has been saved.
        return prefs.getString("sdk-device-token", "");
    }

    static void saveDeviceToken(Context context, String preferenceName, String token) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // putString with a null value removes the key, so a later getDeviceToken then returns "".
        editor.putString("sdk-device-token", token).apply();

        OpenpathLogging.d("saved device token");
    }

    static boolean areExternalLogsDeleted(Context context, String preferenceName) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return prefs.getBoolean("areExternalLogsDeleted", false);
    }

    static void setExternalLogsDeleted(Context context, String preferenceName, boolean value) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("areExternalLogsDeleted", value).apply();
    }

    long getProvisionedAt() {

        // Reads through the instance's prefs, so it uses the file passed to create(). Returns -1
        // when the key is absent.
        return prefs.getLong("provisionedAt", -1L);
    }

    // TermsOfUse preferences
    static TermsOfUseStatus getTermsOfUseStatus(Context context, int versionId, String preferenceName) {

        OpenpathLogging.d("getTermsOfUseStatus");
        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // The key includes the app version name. A status saved under one app version is therefore
        // not found after the version name changes, and the method returns null.
        String serializedTermsOfUse = prefs.getString(getTermsOfUseKey(context, versionId), "");
       
        // An absent key and unparsable JSON both give null. Only the absent case logs as missing;
        // the parse case logs the parse error.
        if (serializedTermsOfUse.isEmpty()) {
            OpenpathLogging.e("getTermsOfUseStatus: value is null");
            return null;
        }
        TermsOfUseStatus termsOfUse = null;
        try {
            termsOfUse = TermsOfUseStatus.fromJson(serializedTermsOfUse);
        } catch (JSONException e) {
            OpenpathLogging.e("error parsing TermsOfUseStatus from storage", e);
        }

        return termsOfUse;
    }

    private static String getAppVersionName(Context context) {
        String versionName = "";

        try {
            // If the package lookup fails, the name stays "", which gives keys such as
            // "terms-of-use--3".
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            OpenpathLogging.e("error getting app version");
        }

        return versionName;
    }

    private static String getTermsOfUseKey(Context context, int versionId) {
        String appVersionName = getAppVersionName(context);
        // For example, version name "2.1" with versionId 3 gives "terms-of-use-2.1-3". Locale.US
        // keeps the %d digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%s%s-%d", "terms-of-use-", appVersionName, versionId);
    }

    static void setTermsOfUseStatus(Context context, String preferenceName, int versionId, TermsOfUseStatus termsOfuse) {

        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Uses the same versioned key as getTermsOfUseStatus. The key comes from the versionId
        // argument, not from the versionId stored inside termsOfuse.
        JSONObject json = termsOfuse.toJson();
        String serializedTermsOfUse = json.toString();
        String key = getTermsOfUseKey(context, versionId);
        prefs.edit().putString(key, serializedTermsOfUse).apply();
    }

    static boolean fileExists(String filePath) {
        // Also true for directories, because File.exists does not check the file type.
        return new File(filePath).exists();
    }

}
