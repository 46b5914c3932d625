package com.telmetia.accesssdk.utilities

/**
 * Constants used for standardizing analytic logging
 */
class AnalyticsConstants {
    /**
     * Each value is a compile-time constant, so Kotlin copies the string into every caller at
     * build time, and a changed value reaches other modules only after they are rebuilt. The
     * strings are the text written to the logs. Editing one changes what entries for that task
     * record, and any matching on the old text stops finding them. The platinum actions such as
     * "connect", "send payload" and "disconnect" contain no device word of their own, so only
     * PLATINUM_CATEGORY ties them to the platinum device. Casing is not uniform: "Update
     * AccessToken" and "Select ConnectedAccount" sit beside lowercase names elsewhere, so any
     * comparison must use the exact value. TIME_LABEL marks a duration measured in milliseconds.
     */
    companion object {

        /**
         * Category associated with connected account log tasks
         */
        const val CONNECTED_ACCOUNT_CATEGORY = "connected account"

        /**
         * Category associated with account log tasks
         */
        const val ACCOUNT_CATEGORY = "account"

        /**
         * Category associated with platinum device log tasks
         */
        const val PLATINUM_CATEGORY = "platinum device"

        /**
         * Name of connected account creation log task
         */
        const val CONNECTED_ACCOUNT_CREATION_ACTION = "connected account creation"

        /**
         * Name of the ConnectedAccount storage to disk log task
         */
        const val CONNECTED_ACCOUNT_STORAGE_ACTION = "connected account storage"

        /**
         * Name of enrollment action done when storing the retrieved Account to disk during the enrolling authentication activity
         */
        const val ENROLLMENT_STORAGE_SUCCESS_ACTION = "enrollment storage succeeded"

        /**
         * Name of enrollment action done when storing the selected ConnectedAccount to disk during the enrolling authentication activity
         */
        const val ENROLLMENT_CONNECTED_ACCOUNT_SELECT_SUCCESS_ACTION = "enrollment connected account select succeeded"

        /**
         * Name of the ConnectedAccount retrieval from disk log task
         */
        const val CONNECTED_ACCOUNT_RETRIEVAL_ACTION = "connected account retrieval"

        /**
         * Name of the Account storage to disk task
         */
        const val ACCOUNT_STORAGE_ACTION = "account storage"

        /**
         * Name of the Account retrieval from disk task
         */
        const val ACCOUNT_RETRIEVAL_ACTION = "account retrieval"

        /**
         * Name of the update access token log task
         */
        const val UPDATE_ACCESS_TOKEN_ACTION = "Update AccessToken"

        /**
         * Name of the ConnectedAccount selection log task
         */
        const val SELECT_CONNECTED_ACCOUNT_ACTION = "Select ConnectedAccount"

        /**
         * Name of the update access token succeeded log task
         */
        const val UPDATE_ACCESS_TOKEN_SUCCEEDED_ACTION = "update access token succeeded"

        /**
         * Name of the update access token failed log task
         */
        const val UPDATE_ACCESS_TOKEN_FAILURE_ACTION = "update access token failed"

        /**
         * Name of the authentication succeeded log task
         */
        const val AUTH_SUCCEEDED_ACTION = "authentication succeeded"

        /**
         * Name of the authentication failed log task
         */
        const val AUTH_FAILURE_ACTION = "authentication failed"

        /**
         * Name of the search for devices log task
         */
        const val SEARCH_FOR_DEVICES_STARTED_ACTION = "search for devices started"

        /**
         * Name of the search for devices failed log task
         */
        const val SEARCH_FOR_DEVICES_FAILURE_ACTION = "search for devices failed"

        /**
         * Name of the platinum operation failed log task
         */
        const val PLATINUM_OPERATION_FAILED_ACTION = "platinum operation failed"

        /**
         * Name of the platinum disconnect log task
         */
        const val PLATINUM_DISCONNECT_ACTION = "disconnect"

        /**
         * Name of the platinum disconnect succeeded log task
         */
        const val PLATINUM_DISCONNECT_SUCCEEDED_ACTION = "disconnect succeeded"

        /**
         * Name of the platinum disconnect failure log task
         */
        const val PLATINUM_DISCONNECT_FAILURE_ACTION = "disconnect failure"

        /**
         * Name of the platinum connect log task
         */
        const val PLATINUM_CONNECT_ACTION = "connect"

        /**
         * Name of the platinum connect succeeded log task
         */
        const val PLATINUM_CONNECT_SUCCEEDED_ACTION = "connect succeeded"

        /**
         * Name of the platinum connect failure log task
         */
        const val PLATINUM_CONNECT_FAILURE_ACTION = "connect failure"

        /**
         * Name of the platinum send payload log task
         */
        const val PLATINUM_SEND_ACTION = "send payload"

        /**
         * Name of the platinum send payload succeeded log task
         */
        const val PLATINUM_SEND_SUCCEEDED_ACTION = "send payload succeeded"

        /**
         * Name of the platinum send payload failed log task
         */
        const val PLATINUM_SEND_FAILED_ACTION = "send payload failed"

        /**
         * Name of the platinum retrieve rights succeeded log task
         */
        const val RETRIEVE_RIGHTS_SUCCEEDED_ACTION = "retrieve rights succeeded"

        /**
         * Name of the platinum retrieve rights failed log task
         */
        const val RETRIEVE_RIGHTS_FAILURE_ACTION = "retrieve rights failed"

        /**
         * Name of the platinum retrieve payloads succeeded log task
         */
        const val RETRIEVE_PAYLOADS_SUCCEEDED_ACTION = "retrieve payloads succeeded"

        /**
         * Name of the platinum retrieve payloads failed log task
         */
        const val RETRIEVE_PAYLOADS_FAILURE_ACTION = "retrieve payloads failed"

        /**
         * Label used when displaying the time a task takes to be completed in [ms]
         */
        const val TIME_LABEL = "Time: [ms]"
    }
}
