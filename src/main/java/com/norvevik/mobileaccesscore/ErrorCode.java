/*
 * Catalogue of the errors the library reports, each tying a string code of the form area-number to
 * a string resource id and a public flag. toError turns a constant into an OpenpathError that
 * carries the code, the message resolved in en-US, the message in the context's current language
 * and the given exception. The en-US text comes from a temporary context that getDefaultString
 * builds, so each toError call resolves the same resource twice under two locales. Several
 * constants share one message resource while keeping distinct codes.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The number before the dash matches the group a constant sits in, for example 2 for sync, 7 for
 * unprovisioning and 8 for BLE; the number after it tells errors within that area apart.
 */
enum ErrorCode {
    //Generic Errors
    SERVICE_NOT_AVAILABLE_ERROR("0-102", R.string.op_foreground_service_not_bound, true),

    //Switch User
    USER_SWITCH_ERROR("4-201", R.string.op_user_switch_error, true),
    USER_SWITCH_USER_NOT_FOUND_ERROR("4-102", R.string.op_user_switch_user_not_found_error, true),

    TOKEN_PARSING_ERROR("1-101", R.string.op_token_parsing_error, true),
    TOKEN_VALIDATION_HELIUM_API_ERROR("1-102", R.string.op_token_validation_helium_api_error, true),
    TOKEN_VALIDATION_NETWORK_CALL_ERROR("1-103", R.string.op_token_validation_network_call_error, true),
    TOKEN_VALIDATION_JSON_EXCEPTION_ERROR("1-104", R.string.op_token_validation_json_exception_error, true),
    TOKEN_VALIDATION_TOKEN_INVALID_ERROR("1-105", R.string.op_token_validation_token_invalid_error, true),
    TOKEN_VALIDATION_TOKEN_INVALID_JSON_EXCEPTION_ERROR("1-106", R.string.op_token_validation_token_invalid_json_exception_error, true),
    GENERATE_CERTIFICATE_ERROR("1-108", R.string.op_generate_certificate_error, true),
    SETUP_MOBILE_TOKENS_HELIUM_API_ERROR("1-109", R.string.op_setup_mobile_tokens_helium_api_error, true),
    SETUP_MOBILE_TOKENS_HELIUM_API_JSON_EXCEPTION_ERROR("1-110", R.string.op_setup_mobile_tokens_helium_api_json_exception_error, true),
    SETUP_MOBILE_TOKENS_NETWORK_CALL_ERROR("1-111", R.string.op_setup_mobile_tokens_network_call_error, true),
    CLEAR_USER_DATA_ERROR("1-107", R.string.op_clear_user_data_error, true),
    SAVING_USER_DATA_JSON_EXCEPTION_ERROR("1-112", R.string.op_saving_user_data_json_exception_error, true),
    SAVING_USER_DATA_COMBINED_ERROR("1-113", R.string.op_saving_user_data_combined_error, true),
    SETUP_MOBILE_TOKENS_HELIUM_API_USER_STATUS_SUSPENDED_ERROR("1-114",
            R.string.op_setup_mobile_tokens_helium_api_user_status_suspended_error, true),
    /**
     * Shares its message resource with SERVICE_NOT_AVAILABLE_ERROR and the other
     * FOREGROUND_SERVICE_NOT_BOUND constants, so only the code (1-115 here, 2-110 for sync) shows
     * which area failed.
     */
    PROVISIONING_FOREGROUND_SERVICE_NOT_BOUND_ERROR("1-115", R.string.op_foreground_service_not_bound, true),

    //Sync
    SYNC_MOBILE_HELIUM_API_ERROR("2-101", R.string.op_sync_mobile_helium_api_error, true),
    SYNC_MOBILE_NETWORK_CALL_ERROR("2-102", R.string.op_sync_mobile_network_call_error, true),
    SYNC_MOBILE_JSON_EXCEPTION_ERROR("2-103", R.string.op_sync_mobile_json_exception_error, true),
    SYNC_MOBILE_COMBINED_ERROR("2-104", R.string.op_sync_mobile_combined_error, true),
    SYNC_MOBILE_PACKAGE_NAME_NOT_FOUND_ERROR("2-105", R.string.op_sync_mobile_package_name_not_found_error, true),
    SYNC_MOBILE_HELIUM_API_RE_PROVISION_ERROR("2-106", R.string.op_sync_mobile_helium_api_re_provision_error, true),
    SYNC_MOBILE_HELIUM_API_CREDENTIAL_NOT_FOUND_ERROR("2-107", R.string.op_sync_mobile_helium_api_credential_not_found_error, true),
    SYNC_MOBILE_HELIUM_API_USER_STATUS_SUSPENDED_ERROR("2-108", R.string.op_sync_mobile_helium_api_user_status_suspended_error, true),
    SYNC_MOBILE_HELIUM_API_USER_HARD_DELETED_ERROR("2-109", R.string.op_sync_mobile_helium_api_user_hard_deleted_error, true),
    SYNC_MOBILE_FOREGROUND_SERVICE_NOT_BOUND_ERROR("2-110", R.string.op_foreground_service_not_bound, true),

    //Feedback
    SEND_FEEDBACK_COMBINED_ERROR("3-101", R.string.op_send_feedback_combined_error, true),
    SEND_FEEDBACK_NETWORK_CALL_ERROR("3-102", R.string.op_send_feedback_network_call_error, true),
    SEND_FEEDBACK_HELIUM_API_ERROR("3-103", R.string.op_send_feedback_helium_api_error, true),
    SEND_FEEDBACK_FOREGROUND_SERVICE_NOT_BOUND_ERROR("3-104", R.string.op_foreground_service_not_bound, true),

    //Logout
    LOGOUT_ERROR("5-101", R.string.op_logout_error, false),

    //Hardware Service
    HARDWARE_SERVICE_NFC_ERROR("6-101", R.string.op_hardware_service_nfc_error, true),

    //Unprovisioning
    UNPROVISION_MOBILE_HELIUM_API_ERROR("7-101", R.string.op_unprovision_mobile_helium_api_error, true),
    UNPROVISION_MOBILE_GENERAL_ERROR("7-102", R.string.op_unprovision_mobile_general_error, true),
    UNPROVISION_MOBILE_USER_NOT_FOUND_ERROR("7-103", R.string.op_unprovision_mobile_user_not_found, true),
    UNPROVISION_MOBILE_NO_USERS_FOUND_ERROR("7-104", R.string.op_unprovision_mobile_no_users_found, true),

    //BLE
    BLE_SCAN_ERROR("8-101", R.string.op_ble_scan_error, false),
    /**
     * LOGOUT_ERROR, BLE_SCAN_ERROR and this constant pass isPublic false; every other constant
     * passes true.
     */
    BLE_RESTART_ERROR("8-102", R.string.op_ble_restart_error, false),

    //Get/Set User
    SWITCH_USER_FOREGROUND_SERVICE_NOT_BOUND_ERROR("9-101", R.string.op_foreground_service_not_bound, true),

    //getSDKVersion
    SDK_VERSION_FOREGROUND_SERVICE_NOT_BOUND_ERROR("10-101", R.string.op_foreground_service_not_bound, true);

    /**
     * Set once by the constructor; message holds a string resource id, not the text, so the text
     * is looked up again on every call.
     */
    private String code;
    private int message;
    private boolean isPublic;

    ErrorCode(String code, int message, boolean isPublic) {
        this.code = code;
        this.message = message;
        this.isPublic = isPublic;
    }

    /**
     * Gives the en-US text whatever language the device uses, through getDefaultString.
     */
    public String message(Context context) {
        return getDefaultString(context, message);
    }

    /**
     * Resolves with the context's own configuration, so the text follows the device language; on
     * an en-US device it equals message(context).
     */
    public String localizedMessage(Context context) {
        return context.getResources().getString(this.message);
    }

    /**
     * For SYNC_MOBILE_NETWORK_CALL_ERROR this yields an OpenpathError with code "2-102", the en-US
     * text, the device-language text and the exception as passed, which may be null.
     */
    public OpenpathError toError(Context context, Exception exception) {
        return new OpenpathError(code, message(context), localizedMessage(context), exception);
    }

    private String getDefaultString(Context context, int stringId) {
        Locale locale = Locale.US;
        Configuration originalConfiguration = context.getResources().getConfiguration();
        // setLocale works on this copy, so the context's own configuration, and with it
        // localizedMessage, keeps the device language.
        Configuration loggingConfiguration = new Configuration(originalConfiguration);
        loggingConfiguration.setLocale(locale);
        // A separate context whose resources resolve strings under the en-US copy; it is used for
        // this one lookup only.
        Context logContext = context.createConfigurationContext(loggingConfiguration);
        return logContext.getResources().getString(stringId);
    }

    public String code() {
        return code;
    }

    public boolean isPublic() {
        return this.isPublic;
    }
}
