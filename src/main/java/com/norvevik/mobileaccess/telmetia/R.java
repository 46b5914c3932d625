package com.norvevik.mobileaccess.telmetia;

/**
 * Master R class
 */
public final class R {
    private R() {}

    /**
     * Contains references to the res/color assets
     */
    public static final class color {
        private color() {}

        public static int black = 2131099681;
        public static int purple_200 = 2131100431;
        public static int purple_500 = 2131100432;
        public static int purple_700 = 2131100433;
        public static int teal_200 = 2131100447;
        public static int teal_700 = 2131100448;
        public static int white = 2131100451;
    }

    /**
     * Contains references to the res/drawable assets
     */
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131231019;
        public static int ic_launcher_foreground = 2131231020;
    }

    /**
     * Contains references to the res/layout assets
     */
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;
        public static int activity_test = 2131558429;
    }

    /**
     * Contains references to the res/mipmap assets
     */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689475;
    }

    /**
     * Contains references to the res/raw assets
     */
    public static final class raw {
        private raw() {}

        public static int credential_gatt_profile = 2131820546;
    }

    /**
     * Contains references to the res/string assets
     */
    public static final class string {
        private string() {}

        public static int account_manager_confirm_enrollment_failed_error_description = 2131886107;
        public static int account_manager_confirm_enrollment_failure_reason = 2131886108;
        public static int account_manager_initialize_failed_error_description = 2131886109;
        public static int account_manager_initialize_failed_failure_reason = 2131886110;
        public static int account_not_found_error_description = 2131886111;
        public static int account_not_found_failure_reason = 2131886112;
        public static int account_persister_initialize_failed_error_description = 2131886113;
        public static int account_persister_recovery_suggestion = 2131886114;
        public static int aiddescription = 2131886115;
        public static int already_connected_failure_reason = 2131886117;
        public static int already_connected_recovery_suggestion = 2131886118;
        public static int already_in_selected_state_failure_reason = 2131886119;
        public static int app_name = 2131886122;
        public static int attempt_authentication_after_initializing_recovery_suggestion = 2131886147;
        public static int attempt_recovery_failed_error_description = 2131886148;
        public static int authenticate_failed_account_credentials_not_found_failure_reason = 2131886149;
        public static int authenticate_failed_create_connected_account_error_description = 2131886150;
        public static int authenticate_failed_error_description = 2131886151;
        public static int authenticate_failed_retrieve_account_error_description = 2131886152;
        public static int authenticate_failed_select_connected_account_error_description = 2131886153;
        public static int authenticate_failed_update_access_token_error_description = 2131886154;
        public static int authenticate_the_sdk_recovery_suggestion = 2131886155;
        public static int ble_manager_factory_analytics_failed_to_instantiate_failure_reason = 2131886157;
        public static int ble_manager_factory_failed_to_instantiate_error_description = 2131886158;
        public static int ble_manager_factory_payload_manager_not_instantiated_failure_reason = 2131886159;
        public static int ble_manager_factory_rights_manager_not_instantiated_failure_reason = 2131886160;
        public static int ble_operation_exception_caught_failure_reason = 2131886161;
        public static int cancel_search_failed_error_description = 2131886175;
        public static int cancel_search_failed_failure_reason = 2131886176;
        public static int config_null_exception = 2131886227;
        public static int connected_account_not_found_failed_failure_reason = 2131886228;
        public static int convert_decoded_jwt_to_json_failed_failure_reason = 2131886229;
        public static int create_account_failed_error_description = 2131886230;
        public static int create_account_failed_failure_reason = 2131886231;
        public static int create_connected_account_failed_error_description = 2131886232;
        public static int create_connected_account_failed_failure_reason = 2131886233;
        public static int create_connected_account_failed_public_key_error_description = 2131886234;
        public static int default_recovery_suggestion = 2131886238;
        public static int dependency_assembly_instantiation_failure_reason = 2131886240;
        public static int dependency_assembly_unavailable_failure_reason = 2131886241;
        public static int enrollment_request_failed_error_description = 2131886242;
        public static int enrollment_request_failed_failure_reason = 2131886243;
        public static int export_public_key_failed_error_description = 2131886306;
        public static int export_public_key_failed_failure_reason = 2131886307;
        public static int export_public_key_recovery_suggestion = 2131886308;
        public static int find_connected_account_failed_error_description = 2131886313;
        public static int find_connected_account_failed_failure_reason = 2131886314;
        public static int format_failure_retry_payloads_recovery_suggestion = 2131886315;
        public static int format_failure_retry_rights_recovery_suggestion = 2131886316;
        public static int get_analytics_service_failed_error_description = 2131886318;
        public static int get_analytics_service_failed_failure_reason = 2131886319;
        public static int get_key_management_failed_error_description = 2131886320;
        public static int get_key_management_failed_failure_reason = 2131886321;
        public static int get_secure_storage_failed_error_description = 2131886322;
        public static int get_secure_storage_failed_failure_reason = 2131886323;
        public static int id_token_missing_claim_failure_reason = 2131886333;
        public static int initialization_manager_already_initialized_failure_reason = 2131886338;
        public static int initialization_manager_already_initialized_recovery_suggestion = 2131886339;
        public static int initialization_manager_already_uninitialized_failure_reason = 2131886340;
        public static int initialization_manager_failed_to_initialize_error_description = 2131886341;
        public static int initialization_manager_failed_to_uninitialize_error_description = 2131886342;
        public static int initialization_manager_initialize_the_sdk_recovery_suggestion = 2131886343;
        public static int initialization_manager_multithreading_recovery_suggestion = 2131886344;
        public static int initialize_and_enroll_recovery_suggestion = 2131886345;
        public static int initialize_the_sdk_recovery_suggestion = 2131886346;
        public static int integration_id_missing_error_description = 2131886347;
        public static int invalid_integration_id_error_description = 2131886348;
        public static int invalid_integration_id_failure_reason = 2131886349;
        public static int invalid_uuid_failure_reason = 2131886350;
        public static int jwt_encoding_failed_error_description = 2131886352;
        public static int jwt_improper_element_count_failure_reason = 2131886353;
        public static int jwt_parse_claim_failed_failure_reason = 2131886354;
        public static int jwt_token_expiry_msg = 2131886355;
        public static int mah_400_error_code_enrollment_error_description = 2131886373;
        public static int mah_400_error_code_enrollment_failure_reason = 2131886374;
        public static int mah_400_error_code_enrollment_recovery_suggestion = 2131886375;
        public static int mah_400_error_code_generic_failure_reason = 2131886376;
        public static int mah_400_error_code_payloads_error_description = 2131886377;
        public static int mah_400_error_code_rights_error_description = 2131886378;
        public static int mah_401_error_code_enrollment_error_description = 2131886379;
        public static int mah_401_error_code_enrollment_failure_reason = 2131886380;
        public static int mah_401_error_code_enrollment_recovery_suggestion = 2131886381;
        public static int mah_401_error_code_generic_failure_reason = 2131886382;
        public static int mah_401_error_code_payloads_error_description = 2131886383;
        public static int mah_401_error_code_rights_error_description = 2131886384;
        public static int mah_403_error_code_enrollment_error_description = 2131886385;
        public static int mah_403_error_code_enrollment_failure_reason = 2131886386;
        public static int mah_403_error_code_enrollment_recovery_suggestion = 2131886387;
        public static int mah_403_error_code_generic_failure_reason = 2131886388;
        public static int mah_403_error_code_payloads_error_description = 2131886389;
        public static int mah_403_error_code_payloads_recovery_suggestion = 2131886390;
        public static int mah_403_error_code_rights_error_description = 2131886391;
        public static int mah_403_error_code_rights_recovery_suggestion = 2131886392;
        public static int mah_404_error_code_enrollment_error_description = 2131886393;
        public static int mah_404_error_code_enrollment_failure_reason = 2131886394;
        public static int mah_404_error_code_enrollment_recovery_suggestion = 2131886395;
        public static int mah_404_error_code_generic_failure_reason = 2131886396;
        public static int mah_404_error_code_payloads_error_description = 2131886397;
        public static int mah_404_error_code_rights_error_description = 2131886398;
        public static int mah_409_error_code_error_description = 2131886399;
        public static int mah_409_error_code_failure_reason = 2131886400;
        public static int mah_409_error_code_recovery_suggestion = 2131886401;
        public static int mah_415_error_code_enrollment_error_description = 2131886402;
        public static int mah_415_error_code_failure_reason = 2131886403;
        public static int mah_415_error_code_payloads_error_description = 2131886404;
        public static int mah_415_error_code_payloads_recovery_suggestion = 2131886405;
        public static int mah_415_error_code_rights_error_description = 2131886406;
        public static int mah_415_error_code_rights_recovery_suggestion = 2131886407;
        public static int mah_500_error_code_enrollment_error_description = 2131886408;
        public static int mah_500_error_code_enrollment_failure_reason = 2131886409;
        public static int mah_500_error_code_payloads_error_description = 2131886410;
        public static int mah_500_error_code_payloads_failure_reason = 2131886411;
        public static int mah_500_error_code_rights_error_description = 2131886412;
        public static int mah_500_error_code_rights_failure_reason = 2131886413;
        public static int mah_unknown_error_code_enrollment_error_description = 2131886414;
        public static int mah_unknown_error_code_enrollment_failure_reason = 2131886415;
        public static int mah_unknown_error_code_payloads_error_description = 2131886416;
        public static int mah_unknown_error_code_payloads_failure_reason = 2131886417;
        public static int mah_unknown_error_code_rights_error_description = 2131886418;
        public static int mah_unknown_error_code_rights_failure_reason = 2131886419;
        public static int malformed_jwt_token_failure_reason = 2131886420;
        public static int no_bluetooth_device_provided_failure_reason = 2131886519;
        public static int not_authenticated_failure_reason = 2131886520;
        public static int not_connected_failure_reason = 2131886521;
        public static int not_connected_recovery_suggestion = 2131886522;
        public static int not_initialized_failure_reason = 2131886523;
        public static int parse_jwt_failed_error_description = 2131886619;
        public static int property_uninitialized_mid_operation_failure_reason = 2131886627;
        public static int public_key_failed_failure_reason = 2131886628;
        public static int re_enroll_device_or_contact_support_recovery_suggestion = 2131886630;
        public static int re_enroll_device_recovery_suggestion = 2131886631;
        public static int reattempt_authentication_recovery_suggestion = 2131886632;
        public static int reattempt_device_operation_or_reauthenticate_recovery_suggestion = 2131886633;
        public static int register_device_failed_error_description = 2131886634;
        public static int register_device_failed_failure_reason = 2131886635;
        public static int register_device_failed_public_key_error_description = 2131886636;
        public static int reinitialize_recovery_suggestion = 2131886637;
        public static int reinitialize_the_sdk_or_contact_support_recovery_suggestion = 2131886638;
        public static int retrieve_access_payloads_failed_error_description = 2131886639;
        public static int retrieve_access_payloads_failed_failure_reason = 2131886640;
        public static int retrieve_account_failed_error_description = 2131886641;
        public static int retrieve_account_failed_failure_reason = 2131886642;
        public static int retrieve_ble_connected_rights_failed_error_description = 2131886643;
        public static int retrieve_ble_connected_rights_failed_failure_reason = 2131886644;
        public static int retrieve_ble_rights_failed_error_description = 2131886645;
        public static int retrieve_connected_account_failed_error_description = 2131886646;
        public static int retrieve_connected_account_failed_failure_reason = 2131886647;
        public static int retrieve_connected_account_failed_public_key_error_description = 2131886648;
        public static int retrieve_connected_accounts_failed_error_description = 2131886649;
        public static int retrieve_connected_accounts_failed_failure_reason = 2131886650;
        public static int retrieve_failed_error_description = 2131886651;
        public static int retrieve_failed_failure_reason = 2131886652;
        public static int retrieve_no_tour_payload_failure_reason = 2131886653;
        public static int retrieve_no_tour_payloads_failed_error_description = 2131886654;
        public static int retrieve_no_tour_payloads_failed_failure_reason = 2131886655;
        public static int retrieve_payloads_from_server_failed_error_description = 2131886656;
        public static int retrieve_payloads_from_server_failed_failure_reason = 2131886657;
        public static int retrieve_plenary_credentials_account_failed_error_description = 2131886658;
        public static int retrieve_plenary_credentials_account_failed_failure_reason = 2131886659;
        public static int retrieve_plenary_credentials_connected_account_failed_error_description = 2131886660;
        public static int retrieve_plenary_credentials_connected_account_failed_failure_reason = 2131886661;
        public static int retrieve_plenary_credentials_failed_recovery_suggestion = 2131886662;
        public static int retrieve_rights_from_server_failed_failure_reason = 2131886663;
        public static int retry_payloads_operation_recovery_suggestion = 2131886664;
        public static int retry_rights_operation_recovery_suggestion = 2131886665;
        public static int retry_with_valid_id_token_recovery_suggestion = 2131886666;
        public static int retry_with_valid_integration_id_recovery_suggestion = 2131886667;
        public static int sdk_configuration_not_initialized_failure_reason = 2131886670;
        public static int sdk_exceeded_export_retry_amount_failure_reason = 2131886671;
        public static int search_for_devices_failed_error_description = 2131886672;
        public static int select_connected_account_failed_error_description = 2131886677;
        public static int select_connected_account_failed_failure_reason = 2131886678;
        public static int select_connected_account_failed_recovery_suggestion = 2131886679;
        public static int send_payload_failure_reason = 2131886680;
        public static int servicedesc = 2131886681;
        public static int setup_objects_instantiation_error_description = 2131886682;
        public static int store_access_payloads_failed_error_description = 2131886694;
        public static int store_access_payloads_failed_failure_reason = 2131886695;
        public static int store_account_failed_error_description = 2131886696;
        public static int store_account_failed_failure_reason = 2131886697;
        public static int store_ble_connected_rights_failed_error_description = 2131886698;
        public static int store_ble_connected_rights_failed_failure_reason = 2131886699;
        public static int store_connected_account_failed_error_description = 2131886700;
        public static int store_connected_account_failed_failure_reason = 2131886701;
        public static int store_connected_accounts_failed_error_description = 2131886702;
        public static int store_connected_accounts_failed_failure_reason = 2131886703;
        public static int store_enrollment_result_failed_error_description = 2131886704;
        public static int store_enrollment_result_failed_failure_reason = 2131886705;
        public static int store_enrollment_result_failed_recovery_suggestion = 2131886706;
        public static int store_failed_error_description = 2131886707;
        public static int store_failed_failure_reason = 2131886708;
        public static int store_no_tour_payloads_failed_error_description = 2131886709;
        public static int store_no_tour_payloads_failed_failure_reason = 2131886710;
        public static int store_updated_access_token_failed_error_description = 2131886711;
        public static int store_updated_access_token_failed_failure_reason = 2131886712;
        public static int transition_to_specific_state_failed_error_description = 2131886718;
        public static int transition_to_specific_state_failed_failure_reason = 2131886719;
        public static int transition_to_state_failed_error_description = 2131886720;
        public static int transition_to_state_failed_failure_reason = 2131886721;
        public static int transition_to_state_failed_recovery_suggestion = 2131886722;
        public static int unable_to_authenticate_error_description = 2131886723;
        public static int unable_to_complete_enrollment_error_description = 2131886724;
        public static int unable_to_export_public_keys_error_description = 2131886725;
        public static int unable_to_initialize_object_error_description = 2131886726;
        public static int unable_to_perform_ble_operation_error_description = 2131886727;
        public static int unable_to_retrieve_authentication_manager_error_description = 2131886728;
        public static int unable_to_retrieve_device_search_manager_error_description = 2131886729;
        public static int unable_to_retrieve_payload_manager_error_description = 2131886730;
        public static int unable_to_retrieve_rights_manager_error_description = 2131886731;
        public static int unable_to_transition_states_error_description = 2131886732;
        public static int unable_to_transition_to_idle_error_description = 2131886733;
        public static int unable_to_transition_to_idle_failure_reason = 2131886734;
        public static int update_access_token_failed_error_description = 2131886736;
        public static int update_access_token_failed_failure_reason = 2131886737;
        public static int update_access_token_without_selected_connected_account_error_description = 2131886738;
        public static int update_access_token_without_selected_connected_account_failure_reason = 2131886739;
        public static int update_access_token_without_selected_connected_account_recovery_suggestion = 2131886740;
        public static int wait_for_operation_to_complete_recovery_suggestion = 2131886741;
    }

    /**
     * Contains references to the res/style assets
     */
    public static final class style {
        private style() {}

        public static int Theme_TelmetiaIoTSDKAndroidFunctional = 2131952194;
    }

    /**
     * Contains references to the res/xml assets
     */
    public static final class xml {
        private xml() {}

        public static int apduservice = 2132082688;
    }
}
