package com.norvevik.mobileaccesscore;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Utility class for all result code functionality and logic
 */
class TitaniumProton {
    /**
     * Every more-information link is this prefix followed by a code, so 447 ends in
     * "mobileErrorCode_447".
     */
    final private static String BASE_TROUBLESHOOTING_URL = "https://docs.accessvendor.example/mobile-app/troubleshooting.htm#mobileErrorCode_";

    /**
     * This gets a string to show for a user based on the integer code given.
     *
     * @param intCode The integer code to convert to a string
     * @param context Context to get the resources
     * @param useDeviceLocale Whether or not to use the device locale for the string
     */
    static String getIntCodeResult(int intCode, Context context, boolean useDeviceLocale) {
        // 2xx is checked first, so no success code can reach the branches below.
        if (intCode >= 200 && intCode < 300) {
            return resourceToString(R.string.op_code_result_success, context, useDeviceLocale);
        } else if (intCode == -1) {
            // -1 is the only negative value with its own message. Any other negative code falls
            // through to the generic error.
            return resourceToString(R.string.op_code_result_system_offline, context, useDeviceLocale);
        } else if (intCode == 447
                || intCode == 474
                || intCode == 494
                || intCode == 1567
                || intCode == 444
                || intCode == 445
                || intCode == 476
                || intCode == 477) {
            // 1567 lies inside the 1000–2999 device range but is matched here first, so it reads
            // as access denied, not device error. Keep these specific branches above the range
            // check.
            return resourceToString(R.string.op_code_result_access_denied, context, useDeviceLocale);
        } else if (intCode == 479 || intCode == 480) {
            return resourceToString(R.string.op_code_result_remote_unlock_denied, context, useDeviceLocale);
        } else if (intCode == 486 || intCode == 490 || intCode == 491 || intCode == 492) {
            // These codes show the same summary as the group above. They differ only in their
            // description, tip and link.
            return resourceToString(R.string.op_code_result_access_denied, context, useDeviceLocale);
        } else if (intCode == 487) {
            return resourceToString(R.string.op_code_result_missing_configuration, context, useDeviceLocale);
        } else if (intCode >= 1000 && intCode < 3000) {
            // Upper bound is exclusive: 1000 through 2999. Codes that reach this branch have no
            // specific mapping above.
            return resourceToString(R.string.op_code_result_device_error, context, useDeviceLocale);
        } else {
            // Catch-all for 3xx, unlisted 4xx, other negatives and codes of 3000 or more.
            return resourceToString(R.string.op_code_result_oops_error_occurred, context, useDeviceLocale);
        }
    }

    /**
     * This gets a description to show for a user based on the integer code given.
     *
     * @param intCode The integer code to convert to a string
     * @param requestType The type of request that was made
     * @param outOfDate Whether or not the org is out of date
     * @param context Context to get the resources
     * @param useDeviceLocale Whether or not to use the device locale for the string
     */
    static String getIntCodeDescription(int intCode, String requestType, Boolean outOfDate, Context context, boolean useDeviceLocale) {
        // requestType is only logged here. The description does not depend on it.
        OpenpathLogging.d("[intCode] = " + intCode + " [requestType] = " + requestType);

        // Success has no description, so callers must handle a null return.
        if (intCode >= 200 && intCode < 300) {
            return null;
        } else if (intCode == -1) {
            return resourceToString(R.string.op_code_description_system_is_offline_or_device_bluetooth_internet_is_unavailable, context, useDeviceLocale);
        } else if (intCode == 447) {
            return resourceToString(R.string.op_code_description_entry_has_schedule_restriction, context, useDeviceLocale);
        } else if (intCode == 474) {
            // outOfDate is a boxed Boolean. A null value counts as false and avoids an unboxing
            // NullPointerException.
            if (outOfDate != null && outOfDate) {
                return resourceToString(R.string.op_code_description_entry_list_is_out_of_date, context, useDeviceLocale);
            } else {
                return resourceToString(R.string.op_code_description_app_setup_in_progress, context, useDeviceLocale);
            }
        } else if (intCode == 494) {
            return resourceToString(R.string.op_code_description_occupancy_threshold_for_this_space_exceeded, context, useDeviceLocale);
        } else if (intCode == 1567) {
            // Must stay before the 1000–2999 range check, or 1567 would get the lock-failure text.
            return resourceToString(R.string.op_code_description_try_again_or_notify_your_facility_manager, context, useDeviceLocale);
        } else if (intCode == 444 || intCode == 445) {
            return resourceToString(R.string.op_code_description_unlocking_not_allowed_using_this_method, context, useDeviceLocale);
        } else if (intCode == 476) {
            return resourceToString(R.string.op_code_description_entry_is_disabled_by_facility_manager, context, useDeviceLocale);
        } else if (intCode == 477) {
            return resourceToString(R.string.op_code_description_unlocking_not_allowed_using_this_method, context, useDeviceLocale);
        } else if (intCode == 479 || intCode == 480) {
            return resourceToString(R.string.op_code_description_device_may_be_too_far_from_the_entry, context, useDeviceLocale);
        } else if (intCode == 486) {
            return resourceToString(R.string.op_code_description_anti_passback_restriction_in_effect, context, useDeviceLocale);
        } else if (intCode == 487) {
            return resourceToString(R.string.op_code_description_feature_is_disabled_on_this_entry, context, useDeviceLocale);
        } else if (intCode == 490) {
            return resourceToString(R.string.op_code_description_entry_has_access_schedule_restriction, context, useDeviceLocale);
        } else if (intCode == 491) {
            return resourceToString(R.string.op_code_description_lockdown_is_in_effect, context, useDeviceLocale);
        } else if (intCode == 492) {
            return resourceToString(R.string.op_code_description_method_is_not_allowed_at_this_time, context, useDeviceLocale);
        } else if (intCode >= 1000 && intCode < 3000) {
            // Only codes in 1000–2999 that are not matched above reach this branch.
            return resourceToString(R.string.op_code_description_failed_connecting_to_or_unlocking_schlage_lock, context, useDeviceLocale);
        }
        // Fallback for every code not listed, including ones that do have their own
        // troubleshooting link.
        return resourceToString(R.string.op_code_description_try_again_or_notify_support, context, useDeviceLocale);
    }

    /**
     * This gets a tip to show for a user based on the integer code given.
     *
     * @param intCode The integer code to convert to a string
     * @param requestType The type of request that was made
     * @param outOfDate Whether or not the org is out of date
     * @param context Context to get the resources
     * @param useDeviceLocale Whether or not to use the device locale for the string
     */
    static String getIntCodeTip(int intCode, String requestType, Boolean outOfDate, Context context, boolean useDeviceLocale) {
        // Success has no tip, so callers must handle a null return.
        if (intCode >= 200 && intCode < 300) {
            return null;
        } else if (intCode == -1) {
            return resourceToString(R.string.op_code_tip_view_article_on_how_to_fix, context, useDeviceLocale);
        } else if (intCode == 447) {
            return resourceToString(R.string.op_code_tip_ask_your_facility_manager_to_change_the_configuration, context, useDeviceLocale);
        } else if (intCode == 474) {
            // As in the description, a null outOfDate is treated as false.
            if (outOfDate != null && outOfDate) {
                return resourceToString(R.string.op_code_tip_view_article_on_how_to_fix, context, useDeviceLocale);
            } else {
                return resourceToString(R.string.op_code_tip_wait_a_few_minutes_for_setup_to_complete, context, useDeviceLocale);
            }
        } else if (intCode == 494) {
            return resourceToString(R.string.op_code_tip_wait_until_a_few_people_leave_so_that_you_can_enter, context, useDeviceLocale);
        } else if (intCode == 1567) {
            return resourceToString(R.string.op_code_tip_refresh_your_entries_list_and_try_again, context, useDeviceLocale);
        } else if (intCode == 444) {
            return resourceToString(R.string.op_code_tip_try_again_or_notify_facility_manager, context, useDeviceLocale);
        } else if (intCode == 445) {
            return resourceToString(R.string.op_code_tip_two_different_credential_types_are_required, context, useDeviceLocale);
        } else if (intCode == 476) {
            return resourceToString(R.string.op_code_tip_ask_your_facility_manager_to_change_the_configuration, context, useDeviceLocale);
        } else if (intCode == 477) {
            // The literal comes first so that a null requestType is safe and takes the else
            // branch.
            if ("override".equals(requestType)) {
                return resourceToString(R.string.op_code_tip_restart_bluetooth_then_try_wave_to_unlock, context, useDeviceLocale);
            } else {
                return resourceToString(R.string.op_code_tip_restart_bluetooth_then_try_wave_to_unlock_or_unlocking_from_the_app, context, useDeviceLocale);
            }
        } else if (intCode == 479 || intCode == 480) {
            // 479 and 480 share one tip, matching their shared summary and description.
            return resourceToString(R.string.op_code_tip_if_by_the_door_restart_bluetooth_then_wave_to_unlock_if_remote_request_remote_unlock_permission, context, useDeviceLocale);
        } else if (intCode == 486) {
            return resourceToString(R.string.op_code_tip_leave_this_zone_before_reentering_or_ask_your_facility_manager_to_reset_your_settings, context, useDeviceLocale);
        } else if (intCode == 487) {
            return resourceToString(R.string.op_code_tip_view_article_on_how_to_fix, context, useDeviceLocale);
        } else if (intCode == 490) {
            return resourceToString(R.string.op_code_tip_request_changes_to_the_entry_schedule, context, useDeviceLocale);
        } else if (intCode == 491) {
            return resourceToString(R.string.op_code_tip_request_revert_lockdown_plan_or_request_override_permissions, context, useDeviceLocale);
        } else if (intCode == 492) {
            return resourceToString(R.string.op_code_tip_request_changes_to_your_access_schedule, context, useDeviceLocale);
        } else if (intCode >= 1000 && intCode < 3000) {
            return resourceToString(R.string.op_code_tip_restart_bluetooth_tap_ask_for_help, context, useDeviceLocale);
        }
        // Fallback for any code not matched above.
        return resourceToString(R.string.op_code_tip_restart_tap_ask_for_help_if_this_still_doesnt_work, context, useDeviceLocale);
    }

    /**
     * This gets a more information link to show for a user based on the integer code given.
     *
     * @param intCode The integer code to convert to a string
     * @param requestType The type of request that was made
     * @param outOfDate Whether or not the org is out of date
     */
    static String getIntCodeMoreInformationLink(int intCode, String requestType, Boolean outOfDate) {
        // Success has no link, so callers must handle a null return.
        if (intCode >= 200 && intCode < 300) {
            return null;
        }
        switch (intCode) {
            case -1:
                // -1 maps to anchor "1", not "-1".
                return BASE_TROUBLESHOOTING_URL + "1";
            case 462:
                return BASE_TROUBLESHOOTING_URL + "462";
            case 464:
                return BASE_TROUBLESHOOTING_URL + "464";
            case 466:
                return BASE_TROUBLESHOOTING_URL + "466";
            case 467:
                return BASE_TROUBLESHOOTING_URL + "467";
            case 474:
                if (outOfDate != null && outOfDate) {
                    return BASE_TROUBLESHOOTING_URL + "474";
                }
                return BASE_TROUBLESHOOTING_URL + "474";
            case 476:
                return BASE_TROUBLESHOOTING_URL + "476";
            case 477:
                return BASE_TROUBLESHOOTING_URL + "477";
            case 479:
            case 480:
                // 480 reuses the 479 anchor.
                return BASE_TROUBLESHOOTING_URL + "479";
            case 481:
                // 481 reuses the 447 anchor.
                return BASE_TROUBLESHOOTING_URL + "447";
            case 484:
                return BASE_TROUBLESHOOTING_URL + "484";
            case 486:
                return BASE_TROUBLESHOOTING_URL + "486";
            case 487:
                return BASE_TROUBLESHOOTING_URL + "487";
            case 490:
                return BASE_TROUBLESHOOTING_URL + "490";
            case 491:
                return BASE_TROUBLESHOOTING_URL + "491";
            case 492:
                return BASE_TROUBLESHOOTING_URL + "492";
            case 494:
                return BASE_TROUBLESHOOTING_URL + "494";
            // 1567 and 1576 fall in the 1000–2999 range but each has its own anchor ahead of the
            // default.
            case 1567:
                return BASE_TROUBLESHOOTING_URL + "1567";
            case 1576:
                return BASE_TROUBLESHOOTING_URL + "1576";
            case 447:
                return BASE_TROUBLESHOOTING_URL + "447";
            case 444:
                return BASE_TROUBLESHOOTING_URL + "444";
            case 445:
                return BASE_TROUBLESHOOTING_URL + "445";
            case 446:
                return BASE_TROUBLESHOOTING_URL + "446";
            default:
                // Other codes in 1000–2999 share anchor "1000". Everything else, including 3000
                // and up, uses "11".
                if (intCode >= 1000 && intCode < 3000) {
                    return BASE_TROUBLESHOOTING_URL + "1000";
                } else {
                    return BASE_TROUBLESHOOTING_URL + "11";
                }
        }
    }

    /**
     * This gets a string single resource item using the given context or using the default locale.
     *
     * @param resourceValue The resource id value to get a string for
     * @param context Context to get the resources
     * @param useDeviceLocale Whether or not to use the device locale for the string
     */
    static String resourceToString(int resourceValue, Context context, boolean useDeviceLocale) {
        // Never returns null. If the lookup throws, for example on an unknown resource id, the
        // failure is logged and an empty string is returned.
        String result = "";
        try {
            // The device locale follows the user's language. Otherwise the US English text is
            // forced, whatever the device setting.
            if (useDeviceLocale) {
                result = context.getResources().getString(resourceValue);
            } else {
                result = getDefaultString(resourceValue, context);
            }
        } catch (Exception e) {
            OpenpathLogging.e("cannot return string for resource id " + resourceValue);
        }
        return result;
    }

    /**
     * This gets the resource string value in the US english locale.
     *
     * @param resourceValue The resource id value to get a string for
     * @param context Context to get the resources
     */
    private static String getDefaultString(int resourceValue, Context context) {
        Locale locale = Locale.US;
        // The configuration is copied so that changing its locale does not alter the caller's
        // context.
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(locale);

        // A separate configuration context resolves resources for the US locale without affecting
        // the app's own context.
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources().getString(resourceValue);
    }
}
