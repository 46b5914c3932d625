/*
 * Persists app state in Android SharedPreferences: error-notification switches per entry and per
 * reader, per-user flags and settings JSON, the device token, the comma-joined list of stored user
 * opals, the active opal and terms-of-use progress. Each static method that touches preferences
 * reopens the file named by its caller on every call, so callers share state only through that
 * file. The one instance method instead reads from the file bound in the private constructor.
 * Per-item values share one file and are kept apart by appending an id to a key prefix, while
 * credential id, mobile id and environment live in a separate file per opal. Writes use apply(),
 * so the in-memory value changes at once and the disk write happens later.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

class TitaniumStorage {
    /**
     * Bound once in the constructor; only getUserProvisionedTimestamp reads it, while the static
     * methods reopen files by name.
     */
    private SharedPreferences mSharedPreferences;

    private static final String USER_OPALS_KEY = "userOpals";
    private static final String ACTIVE_USER_OPAL_KEY = "activeUserOpal";
    private static final String MOBILE_ID_KEY = "mobileId";
    private static final String CREDENTIAL_ID_KEY = "credentialId";
    /**
     * Completed by getTermsOfUseKey with the app version name and the terms version id.
     */
    private static final String TERMS_OF_USE_KEY = "terms-of-use-";
    private static final String ENVIRONMENT_KEY = "env";
    private static final String USER_SETTINGS_KEY = "op-user-settings";
    /**
     * The user id is appended, so each user gets an independent key.
     */
    private static final String VIDEO_SCOPES_KEY = "op-video-scopes-";
    /**
     * The entry id is appended; for example, entry 42 is stored under entry-error-notification-42.
     */
    private static final String ENTRY_ERROR_NOTIFICATION_KEY = "entry-error-notification-";
    private static final String READER_ERROR_NOTIFICATION_KEY = "reader-error-notification-";
    private static final String TELMETIA_ENROLLED_KEY = "telmetia-enrolled-";
    private static final String ARE_EXTERNAL_LOGS_DELETED_KEY = "areExternalLogsDeleted";
    private static final String SDK_DEVICE_TOKEN_KEY = "sdk-device-token";

    /**
     * Not final, so it can be reassigned; the storage methods use the name passed to them rather
     * than this field.
     */
    static String SHARED_PREFERENCES_NAME = "titanium-preferences";

    private TitaniumStorage(Context context, String name) {
        mSharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Creates a fresh wrapper on every call; no instance is cached.
     */
    static TitaniumStorage getInstance(Context context, String name) {
        return new TitaniumStorage(context, name);
    }

    long getUserProvisionedTimestamp() {
        // Returns -1 when provisionedAt has never been written; no method in this class writes it.
        return mSharedPreferences.getLong("provisionedAt", -1);
    }

    static void enableErrorNotificationsForEntry(Context context, String name, int entryId) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(ENTRY_ERROR_NOTIFICATION_KEY + entryId, true).apply();
    }

    static void disableErrorNotificationsForEntry(Context context, String name, int entryId) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(ENTRY_ERROR_NOTIFICATION_KEY + entryId, false).apply();
    }

    static boolean getErrorNotificationsForEntryState(Context context, String name, int entryId) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Defaults to true, so an entry with no stored value counts as enabled until
        // disableErrorNotificationsForEntry runs.
        return preferences.getBoolean(ENTRY_ERROR_NOTIFICATION_KEY + entryId, true);
    }

    static void enableErrorNotificationsForReader(Context context, String name, int readerId) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(READER_ERROR_NOTIFICATION_KEY + readerId, true).apply();
    }

    static void disableErrorNotificationsForReader(Context context, String name, int readerId) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(READER_ERROR_NOTIFICATION_KEY + readerId, false).apply();
    }

    static boolean getErrorNotificationsForReaderState(Context context, String name, int readerId) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Also defaults to true for a reader that was never toggled.
        return preferences.getBoolean(READER_ERROR_NOTIFICATION_KEY + readerId, true);
    }

    static void setIsExternalStorageDeleted(Context context, String name, boolean isDeleted) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(ARE_EXTERNAL_LOGS_DELETED_KEY, isDeleted).apply();
    }

    static boolean getIsExternalStorageDeleted(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Defaults to false until setIsExternalStorageDeleted stores a value.
        return preferences.getBoolean(ARE_EXTERNAL_LOGS_DELETED_KEY, false);
    }

    static void setTelmetiaIsEnrolledForUser(Context context, String name, final String userId, boolean isEnrolled) {
        OpenpathLogging.d("setTelmetiaIsEnrolledForUser " + userId + " " + isEnrolled);
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(TELMETIA_ENROLLED_KEY + userId, isEnrolled).apply();
    }

    static boolean getTelmetiaIsEnrolledForUser(Context context, String name, final String userId) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Defaults to false for a user with no stored flag.
        boolean isTelmetiaEnrolled = preferences.getBoolean(TELMETIA_ENROLLED_KEY + userId, false);
        OpenpathLogging.d("getTelmetiaIsEnrolledForUser " + userId + " " + isTelmetiaEnrolled);
        return isTelmetiaEnrolled;
    }

    static void saveDeviceToken(Context context, String name, String token) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        preferences.edit().putString(SDK_DEVICE_TOKEN_KEY, token).apply();
        OpenpathLogging.d("saved device token");
    }

    static String getDeviceToken(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no token has been saved.
        return preferences.getString(SDK_DEVICE_TOKEN_KEY, "");
    }

    static void setHasVideoScopesForUser(Context context, String name, final String userId, boolean hasVideoScopes) {
        OpenpathLogging.d("setHasVideoScopesForUser " + userId + " " + hasVideoScopes);
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(VIDEO_SCOPES_KEY + userId, hasVideoScopes).apply();
    }

    static boolean getHasVideoScopesForUser(Context context, String name, final String userId) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        boolean hasVideoScopes = preferences.getBoolean(VIDEO_SCOPES_KEY + userId, false);
        OpenpathLogging.d("getHasVideoScopesForUser " + userId + " " + hasVideoScopes);
        return hasVideoScopes;
    }

    static boolean isUserOpalStored(Context context, String name, final String userOpal) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // The opal list is one comma-joined string. With nothing stored, the split yields a single
        // empty string, so only an empty userOpal matches. Comparison is exact and case-sensitive.
        String[] opals = preferences.getString(USER_OPALS_KEY, "").split(",");
        for (String opal: opals) {
            if (opal.equals(userOpal)) {
                return true;
            }
        }
        return false;
    }

    static String getActiveUserOpal(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Returns an empty string when no active opal is set.
        return preferences.getString(ACTIVE_USER_OPAL_KEY, "");
    }

    static void setUserSettings(Context context, String name, final String userId, OpenpathUserSettings settings) {
        OpenpathLogging.d("setUserSettings " + userId);
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Stores the settings as JSON text under the per-user key, replacing any earlier value.
        preferences.edit().putString(USER_SETTINGS_KEY + userId, settings.toJson().toString()).apply();
    }

    static String getUserSettingsString(Context context, String name, final String userId) {
        OpenpathLogging.d("getUserSettings " + userId);
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Returns the raw JSON text, or an empty string when none is saved; parsing is left to the
        // caller.
        return preferences.getString(USER_SETTINGS_KEY + userId, "");
    }

    static TitaniumTermsOfUseProgress getTermsOfUseProgress(Context context, int versionId, String name) {
        OpenpathLogging.d("getTermsOfUseStatus");
        // The key includes the current app version name, so progress saved under another version
        // is not found and the method returns null.
        String json = context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(getTermsOfUseKey(context, versionId), "");
        if (json.isEmpty()) {
            OpenpathLogging.e("getTermsOfUseStatus: value is null");
            return null;
        }

        try {
            return TitaniumTermsOfUseProgress.fromJson(json);
        } catch (JSONException e) {
            OpenpathLogging.e("error parsing TermsOfUseStatus from storage", e);
        }

        return null;
    }

    private static String getAppVersion(Context context) {
        String versionName = "";
        try {
            // Flags 0 request no extra package data; only versionName is read.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            OpenpathLogging.e("error getting app version");
        }

        // Reached only when the package lookup fails, which leaves an empty version in the key.
        return versionName;
    }

    private static String getTermsOfUseKey(Context context, int versionId) {
        // For version name 3.2.1 and versionId 7 this yields terms-of-use-3.2.1-7; Locale.US keeps
        // the number in ASCII digits.
        return String.format(Locale.US,"%s%s-%d", TERMS_OF_USE_KEY, getAppVersion(context), versionId);
    }

    static void setTermsOfUseProgress(Context context, String name, int versionId, TitaniumTermsOfUseProgress status) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Serialization happens first; toJson returns whatever fields it managed to set even if a
        // put fails.
        String json = status.toJson().toString();
        String key = getTermsOfUseKey(context, versionId);
        sharedPreferences.edit().putString(key, json).apply();
    }

    static ArrayList<String> getUserOpals(Context context, String name) {
        ArrayList<String> opals = new ArrayList<>();

        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        String opalsString = preferences.getString(USER_OPALS_KEY, "");

        // Skips splitting when nothing is stored, so an empty list comes back.
        if (!opalsString.equals("")) {
            String[] opalsArray = opalsString.split(",");
            for (String opal: opalsArray) {
                // Drops empty pieces; for example, a,,b gives [a, b].
                if ((opal != null) && (!opal.equals(""))) {
                    opals.add(opal);
                }
            }
        }

        return opals;
    }

    static int getUserCredentialId(Context context, String name, String opal){
        OpenpathLogging.d("getting user credentialId " + opal);
        // Per-opal values live in their own file named name-opal, for example
        // titanium-preferences-abc; the result is -1 when absent.
        return context.getSharedPreferences(name + "-" + opal, Context.MODE_PRIVATE)
                .getInt(CREDENTIAL_ID_KEY, -1);
    }

    static int getUserMobileId(Context context, String name, String opal){
        OpenpathLogging.d("getting user mobileId " + opal);
        // Uses the same per-opal file as the credential id, with -1 when absent.
        return context.getSharedPreferences(name + "-" + opal, Context.MODE_PRIVATE)
                .getInt(MOBILE_ID_KEY, -1);
    }

    static String getUserEnvironment(Context context, String name, String opal){
        OpenpathLogging.d("getting user environment " + opal);
        // Returns null rather than an empty string when no environment is stored.
        return context.getSharedPreferences(name + "-" + opal, Context.MODE_PRIVATE)
                .getString(ENVIRONMENT_KEY, null);
    }

    static boolean fileExists(String filename) {
        // Checks the given path as it stands and does not touch preferences.
        File file = new File(filename);
        return file.exists();
    }
}
