/*
 * Turns an integer result code into display text and a help link, using only static methods and
 * one constant. The three text lookups check in the same order. Codes 200 through 299 return
 * early, a switch handles specific codes, and its default splits the rest into 1000 through 2999
 * versus everything else. Each chosen string resource is read through getStringResource, which
 * either uses the caller's context as is or forces an en-US copy of it. The help-link lookup uses
 * the same 2xx rule but builds a string from a fixed base plus a suffix picked by the code, with
 * no resource reads.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/*
    Maps raw operation codes to user-facing result, tip and description strings and to help links.
 */
abstract class OpCodeMessages
{
    /**
     * Each help link is this base with a code-specific suffix appended; getHelpUrl chooses the
     * suffix, which is not always the code itself.
     */
    private static final String HELP_URL_BASE = "https://docs.accesscloud.example/mobile-app/troubleshooting.htm#mobileErrorCode_";

    /**
     * Unlike the tip and description lookups, this never returns null: every branch assigns a
     * resource string, and getStringResource falls back to an empty string when the read fails.
     */
    static String getOpCodeResultText(int intCode, Context context, boolean useDeviceLocale)
    {
        String messageText = "";

        // Only 200 through 299 count as success; 199 or 300 go through the switch and, not being
        // listed, end in the generic error text.
        if (intCode >= 200 && intCode < 300) {
            //HTTP success classes
            return getStringResource(R.string.op_code_result_success, context, useDeviceLocale);
        } else {
            switch (intCode) {
                // Only -1 has its own case, so other negative codes such as -2 reach the default
                // branch and get the generic message.
                case -1:
                    messageText = getStringResource(R.string.op_code_result_system_offline, context, useDeviceLocale);
                    break;

                // These twelve codes share one access-denied result, even though the tip and
                // description lookups give most of them separate wording.
                case 444:
                case 445:
                case 447:
                case 474:
                case 476:
                case 477:
                case 486:
                case 490:
                case 491:
                case 492:
                case 494:
                // 1567 lies inside the 1000 to 2999 range, but because it has its own case it gets
                // the access-denied text rather than the device-error text from the default
                // branch.
                case 1567:
                    messageText = getStringResource(R.string.op_code_result_access_denied, context, useDeviceLocale);
                    break;

                case 479:
                case 480:
                    messageText = getStringResource(R.string.op_code_result_remote_unlock_denied, context, useDeviceLocale);
                    break;

                case 487:
                    messageText = getStringResource(R.string.op_code_result_missing_configuration, context, useDeviceLocale);
                    break;

                default:
                    // For example 1234 matches no case and lands here with the device-error text,
                    // while 404 falls to the generic message.
                    if (intCode >= 1000 && intCode < 3000) {
                        messageText = getStringResource(R.string.op_code_result_device_error, context, useDeviceLocale);
                    } else {
                        messageText = getStringResource(R.string.op_code_result_oops_error_occurred, context, useDeviceLocale);
                    }
                    break;
            }
        }
        return messageText;
    }

    /**
     * Returns null, not "", for 2xx codes, so callers must handle a missing tip. A null
     * requestType or outOfDate takes the non-matching branch.
     */
    static String getOpCodeTipText(int intCode, String requestType, Boolean outOfDate, Context context, boolean useDeviceLocale)
    {
        // Stays null for 2xx codes because the success branch assigns nothing.
        String tipText = null;
        if (intCode >= 200 && intCode < 300) {
            //HTTP success classes, no tip text
        } else {
            switch (intCode)
            {
                case -1:
                    tipText = getStringResource(R.string.op_code_tip_view_article_on_how_to_fix, context, useDeviceLocale);
                    break;

                case 447:
                case 476:
                    tipText = getStringResource(R.string.op_code_tip_ask_your_facility_manager_to_change_the_configuration, context, useDeviceLocale);
                    break;

                case 474:
                    // A null outOfDate counts as false, which selects the wait-for-setup tip.
                    if (outOfDate!= null && outOfDate)
                        tipText = getStringResource(R.string.op_code_tip_view_article_on_how_to_fix, context, useDeviceLocale);
                    else
                        tipText = getStringResource(R.string.op_code_tip_wait_a_few_minutes_for_setup_to_complete, context, useDeviceLocale);
                    break;

                case 494:
                    tipText = getStringResource(R.string.op_code_tip_wait_until_a_few_people_leave_so_that_you_can_enter, context, useDeviceLocale);
                    break;

                case 1567:
                    tipText = getStringResource(R.string.op_code_tip_refresh_your_entries_list_and_try_again, context, useDeviceLocale);
                    break;

                case 444:
                    tipText = getStringResource(R.string.op_code_tip_try_again_or_notify_facility_manager, context, useDeviceLocale);
                    break;

                case 445:
                    tipText = getStringResource(R.string.op_code_tip_two_different_credential_types_are_required, context, useDeviceLocale);
                    break;

                case 477:
                    // The literal goes first so a null requestType simply fails the comparison
                    // instead of throwing; the match is case-sensitive, so only exactly "override"
                    // picks the shorter tip.
                    if ("override".equals(requestType))
                    {
                        tipText = getStringResource(R.string.op_code_tip_restart_bluetooth_then_try_wave_to_unlock, context, useDeviceLocale);
                    }
                    else
                    {
                        tipText = getStringResource(R.string.op_code_tip_restart_bluetooth_then_try_wave_to_unlock_or_unlocking_from_the_app, context, useDeviceLocale);
                    }
                    break;

                case 479:
                case 480:
                    tipText = getStringResource(R.string.op_code_tip_if_by_the_door_restart_bluetooth_then_wave_to_unlock_if_remote_request_remote_unlock_permission, context, useDeviceLocale);
                    break;

                case 486:
                    tipText = getStringResource(R.string.op_code_tip_leave_this_zone_before_reentering_or_ask_your_facility_manager_to_reset_your_settings, context, useDeviceLocale);
                    break;

                case 487:
                    tipText = getStringResource(R.string.op_code_tip_view_article_on_how_to_fix, context, useDeviceLocale);
                    break;

                case 490:
                    tipText = getStringResource(R.string.op_code_tip_request_changes_to_the_entry_schedule, context, useDeviceLocale);
                    break;

                case 491:
                    tipText = getStringResource(R.string.op_code_tip_request_revert_lockdown_plan_or_request_override_permissions, context, useDeviceLocale);
                    break;

                case 492:
                    tipText = getStringResource(R.string.op_code_tip_request_changes_to_your_access_schedule, context, useDeviceLocale);
                    break;

                default:
                    // An unlisted code such as 1500 gets the Bluetooth-restart tip, while one
                    // outside 1000 to 2999, such as 462, gets the general restart tip.
                    if (intCode >= 1000 && intCode < 3000)
                    {
                        tipText = getStringResource(R.string.op_code_tip_restart_bluetooth_tap_ask_for_help, context, useDeviceLocale);
                    }
                    else
                    {
                        tipText = getStringResource(R.string.op_code_tip_restart_tap_ask_for_help_if_this_still_doesnt_work, context, useDeviceLocale);
                    }
                    break;
            }
        }
        return tipText;
    }

    //longer description without specific steps
    static String getOpCodeDescriptionText(int intCode, String requestType, Boolean outOfDate, Context context, boolean useDeviceLocale)
    {
        OpenpathLogging.d("[intCode] = " + intCode + " [requestType] = " + requestType);
        String descriptionText = null;
        // Like the tip lookup, this returns null for 2xx, so a screen showing both must handle two
        // possible nulls.
        if (intCode >= 200 && intCode < 300) {
            //HTTP success classes, no description text
        } else {
            switch(intCode)
            {
                case -1:
                    descriptionText = getStringResource(R.string.op_code_description_system_is_offline_or_device_bluetooth_internet_is_unavailable, context, useDeviceLocale);
                    break;

                case 447:
                    descriptionText = getStringResource(R.string.op_code_description_entry_has_schedule_restriction, context, useDeviceLocale);
                    break;

                case 474:
                    // Uses the same outOfDate test as the tip for 474, so the description and
                    // tip always describe the same situation.
                    if (outOfDate!= null && outOfDate)
                        descriptionText = getStringResource(R.string.op_code_description_entry_list_is_out_of_date, context, useDeviceLocale);
                    else
                        descriptionText = getStringResource(R.string.op_code_description_app_setup_in_progress, context, useDeviceLocale);
                    break;

                case 494:
                    descriptionText = getStringResource(R.string.op_code_description_occupancy_threshold_for_this_space_exceeded, context, useDeviceLocale);
                    break;

                case 1567:
                    descriptionText = getStringResource(R.string.op_code_description_try_again_or_notify_your_facility_manager, context, useDeviceLocale);
                    break;

                // These three codes get different tips but share this description.
                case 444:
                case 445:
                case 477:
                    descriptionText = getStringResource(R.string.op_code_description_unlocking_not_allowed_using_this_method, context, useDeviceLocale);
                    break;

                case 476:
                    descriptionText = getStringResource(R.string.op_code_description_entry_is_disabled_by_facility_manager, context, useDeviceLocale);
                    break;

                case 479:
                case 480:
                    descriptionText = getStringResource(R.string.op_code_description_device_may_be_too_far_from_the_entry, context, useDeviceLocale);
                    break;

                case 486:
                    descriptionText = getStringResource(R.string.op_code_description_anti_passback_restriction_in_effect, context, useDeviceLocale);
                    break;

                case 487:
                    descriptionText = getStringResource(R.string.op_code_description_feature_is_disabled_on_this_entry, context, useDeviceLocale);
                    break;

                case 490:
                    descriptionText = getStringResource(R.string.op_code_description_entry_has_access_schedule_restriction, context, useDeviceLocale);
                    break;

                case 491:
                    descriptionText = getStringResource(R.string.op_code_description_lockdown_is_in_effect, context, useDeviceLocale);
                    break;

                case 492:
                    descriptionText = getStringResource(R.string.op_code_description_method_is_not_allowed_at_this_time, context, useDeviceLocale);
                    break;

                default:
                    // Uses the same range split as the tip lookup, so an unlisted code gets a
                    // matching tip and description: 2500 gets the connection-or-unlock failure
                    // wording, 3000 the generic support wording.
                    if (intCode >= 1000 && intCode < 3000)
                    {
                        descriptionText = getStringResource(R.string.op_code_description_failed_connecting_to_or_unlocking_schlage_lock, context, useDeviceLocale);
                    }
                    else
                    {
                        descriptionText = getStringResource(R.string.op_code_description_try_again_or_notify_support, context, useDeviceLocale);
                    }
                    break;
            }
        }
        return descriptionText;
    }

    // returns the string in the context's locale, or in en-US when useDeviceLocale is false;
    // returns an empty string if the resource cannot be read
    static String getStringResource(int resId, Context context, boolean useDeviceLocale) {
        String messageText;
        try {
            // The device-locale path reads from the given context directly, so it follows whatever
            // configuration that context already carries.
            if ( useDeviceLocale ) {
                messageText = context.getResources().getString(resId);
            } else {
                messageText = getLocalizedString(resId, context);
            }
        } catch (Exception e) {
            OpenpathLogging.e("cannot return string for resource id " + resId);
            messageText = "";
        }
        return messageText;
    }

    /**
     * Returns null only for 2xx codes; any other code gets a URL because the default branch always
     * assigns one.
     */
    static String getHelpUrl( int opCode, String requestType, Boolean outOfDate )
    {
        String url = null;

        if (opCode >= 200 && opCode < 300){
            //HTTP success classes, no help link
        } else {
            switch (opCode) {
                // -1 uses the suffix "1" rather than "-1".
                case -1:
                    url = HELP_URL_BASE + "1";
                    break;
                case 444:
                    url = HELP_URL_BASE + "444";
                    break;
                case 445:
                    url = HELP_URL_BASE + "445";
                    break;
                // Several codes here (446, 462, 464, 466, 467, 484, 1576) get their own help
                // anchor but have no case in the text lookups, so their text comes only from the
                // default branch.
                case 446:
                    url = HELP_URL_BASE + "446";
                    break;
                // 481 reuses the 447 anchor, and 480 likewise reuses 479 below.
                case 447:
                case 481:
                    url = HELP_URL_BASE + "447";
                    break;
                case 462:
                    url = HELP_URL_BASE + "462";
                    break;
                case 464:
                    url = HELP_URL_BASE + "464";
                    break;
                case 466:
                    url = HELP_URL_BASE + "466";
                    break;
                case 467:
                    url = HELP_URL_BASE + "467";
                    break;
                case 474:
                    url = HELP_URL_BASE + "474";
                    break;
                case 476:
                    url = HELP_URL_BASE + "476";
                    break;
                case 477:
                    url = HELP_URL_BASE + "477";
                    break;
                case 479:
                case 480:
                    url = HELP_URL_BASE + "479";
                    break;
                case 484:
                    url = HELP_URL_BASE + "484";
                    break;
                case 486:
                    url = HELP_URL_BASE + "486";
                    break;
                case 487:
                    url = HELP_URL_BASE + "487";
                    break;
                case 490:
                    url = HELP_URL_BASE + "490";
                    break;
                case 491:
                    url = HELP_URL_BASE + "491";
                    break;
                case 492:
                    url = HELP_URL_BASE + "492";
                    break;
                case 494:
                    url = HELP_URL_BASE + "494";
                    break;
                case 1567:
                    url = HELP_URL_BASE + "1567";
                    break;
                // Other codes from 1000 to 2999, such as 1234, share the "1000" anchor in the
                // default branch, and any remaining unlisted code, such as 404, gets "11".
                case 1576:
                    url = HELP_URL_BASE + "1576";
                    break;
                default:
                    if (opCode >= 1000 && opCode < 3000)
                    {
                        url = HELP_URL_BASE + "1000";
                    }
                    else
                    {
                        url = HELP_URL_BASE + "11";
                    }
                    break;
            }
        }
        return url;
    }

    // reads the string from a copy of the context configured for the en-US locale
    private static String getLocalizedString(int id, Context context) {
        Locale wanted = new Locale("en", "US");
        // The configuration is copied so only the locale changes and the caller's context keeps
        // its settings; createConfigurationContext returns a separate context whose resources
        // resolve against en-US.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(wanted);
        context = context.createConfigurationContext(configuration);

        return context.getResources().getString(id);
    }
}
