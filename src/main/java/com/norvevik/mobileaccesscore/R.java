package com.norvevik.mobileaccesscore;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_notification = 2131689476;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_notification = 2131231028;
        public static int ic_notification_icon_trans = 2131231029;
        public static int openpath_config_foreground_notification_icon = 2131231124;

        private drawable() {
        }
    }

    public static final class string {
        public static int op_ble_restart_error = 2131886528;
        public static int op_ble_scan_error = 2131886529;
        public static int op_clear_user_data_error = 2131886532;
        public static int op_code_description_anti_passback_restriction_in_effect = 2131886533;
        public static int op_code_description_app_setup_in_progress = 2131886534;
        public static int op_code_description_device_may_be_too_far_from_the_entry = 2131886535;
        public static int op_code_description_entry_has_access_schedule_restriction = 2131886536;
        public static int op_code_description_entry_has_schedule_restriction = 2131886537;
        public static int op_code_description_entry_is_disabled_by_facility_manager = 2131886538;
        public static int op_code_description_entry_list_is_out_of_date = 2131886539;
        public static int op_code_description_failed_connecting_to_or_unlocking_schlage_lock = 2131886540;
        public static int op_code_description_feature_is_disabled_on_this_entry = 2131886541;
        public static int op_code_description_lockdown_is_in_effect = 2131886542;
        public static int op_code_description_method_is_not_allowed_at_this_time = 2131886543;
        public static int op_code_description_occupancy_threshold_for_this_space_exceeded = 2131886544;
        public static int op_code_description_system_is_offline_or_device_bluetooth_internet_is_unavailable = 2131886545;
        public static int op_code_description_try_again_or_notify_support = 2131886546;
        public static int op_code_description_try_again_or_notify_your_facility_manager = 2131886547;
        public static int op_code_description_unlocking_not_allowed_using_this_method = 2131886548;
        public static int op_code_result_access_denied = 2131886549;
        public static int op_code_result_device_error = 2131886550;
        public static int op_code_result_missing_configuration = 2131886551;
        public static int op_code_result_oops_error_occurred = 2131886552;
        public static int op_code_result_remote_unlock_denied = 2131886553;
        public static int op_code_result_success = 2131886554;
        public static int op_code_result_system_offline = 2131886555;
        public static int op_code_tip_ask_your_facility_manager_to_change_the_configuration = 2131886556;
        public static int op_code_tip_if_by_the_door_restart_bluetooth_then_wave_to_unlock_if_remote_request_remote_unlock_permission = 2131886557;
        public static int op_code_tip_leave_this_zone_before_reentering_or_ask_your_facility_manager_to_reset_your_settings = 2131886558;
        public static int op_code_tip_refresh_your_entries_list_and_try_again = 2131886559;
        public static int op_code_tip_request_changes_to_the_entry_schedule = 2131886560;
        public static int op_code_tip_request_changes_to_your_access_schedule = 2131886561;
        public static int op_code_tip_request_revert_lockdown_plan_or_request_override_permissions = 2131886562;
        public static int op_code_tip_restart_bluetooth_tap_ask_for_help = 2131886563;
        public static int op_code_tip_restart_bluetooth_then_try_wave_to_unlock = 2131886564;
        public static int op_code_tip_restart_bluetooth_then_try_wave_to_unlock_or_unlocking_from_the_app = 2131886565;
        public static int op_code_tip_restart_tap_ask_for_help_if_this_still_doesnt_work = 2131886566;
        public static int op_code_tip_try_again_or_notify_facility_manager = 2131886567;
        public static int op_code_tip_two_different_credential_types_are_required = 2131886568;
        public static int op_code_tip_view_article_on_how_to_fix = 2131886569;
        public static int op_code_tip_wait_a_few_minutes_for_setup_to_complete = 2131886570;
        public static int op_code_tip_wait_until_a_few_people_leave_so_that_you_can_enter = 2131886571;
        public static int op_fix_ble_notification_content_text = 2131886572;
        public static int op_fix_ble_notification_content_title = 2131886573;
        public static int op_foreground_service_content_text = 2131886574;
        public static int op_foreground_service_content_title = 2131886575;
        public static int op_foreground_service_learn_more_button = 2131886576;
        public static int op_foreground_service_not_bound = 2131886577;
        public static int op_foreground_service_open_app_button = 2131886578;
        public static int op_generate_certificate_error = 2131886579;
        public static int op_hardware_service_nfc_error = 2131886580;
        public static int op_item_notification_content_text = 2131886581;
        public static int op_logout_error = 2131886582;
        public static int op_saving_user_data_combined_error = 2131886584;
        public static int op_saving_user_data_json_exception_error = 2131886585;
        public static int op_send_feedback_combined_error = 2131886586;
        public static int op_send_feedback_helium_api_error = 2131886587;
        public static int op_send_feedback_network_call_error = 2131886588;
        public static int op_setup_mobile_tokens_helium_api_error = 2131886589;
        public static int op_setup_mobile_tokens_helium_api_json_exception_error = 2131886590;
        public static int op_setup_mobile_tokens_helium_api_user_status_suspended_error = 2131886591;
        public static int op_setup_mobile_tokens_network_call_error = 2131886592;
        public static int op_sync_mobile_combined_error = 2131886593;
        public static int op_sync_mobile_helium_api_credential_not_found_error = 2131886594;
        public static int op_sync_mobile_helium_api_error = 2131886595;
        public static int op_sync_mobile_helium_api_re_provision_error = 2131886596;
        public static int op_sync_mobile_helium_api_user_hard_deleted_error = 2131886597;
        public static int op_sync_mobile_helium_api_user_status_suspended_error = 2131886598;
        public static int op_sync_mobile_json_exception_error = 2131886599;
        public static int op_sync_mobile_network_call_error = 2131886600;
        public static int op_sync_mobile_package_name_not_found_error = 2131886601;
        public static int op_token_parsing_error = 2131886602;
        public static int op_token_validation_helium_api_error = 2131886603;
        public static int op_token_validation_json_exception_error = 2131886604;
        public static int op_token_validation_network_call_error = 2131886605;
        public static int op_token_validation_token_invalid_error = 2131886606;
        public static int op_token_validation_token_invalid_json_exception_error = 2131886607;
        public static int op_unlock_failed_notification_content_text = 2131886608;
        public static int op_unlock_failed_notification_title_text = 2131886609;
        public static int op_unprovision_mobile_general_error = 2131886610;
        public static int op_unprovision_mobile_helium_api_error = 2131886611;
        public static int op_unprovision_mobile_no_users_found = 2131886612;
        public static int op_unprovision_mobile_user_not_found = 2131886613;
        public static int op_user_switch_error = 2131886614;
        public static int op_user_switch_user_not_found_error = 2131886615;
        public static int openpath_config_foreground_notification_title = 2131886617;
        public static int aiddescription = 2131886115;
        public static int op_app_name = 2131886527;
        public static int servicedesc = 2131886681;

        private string() {
        }
    }
}
