package com.telmetia.accesssdk.models.state

/**
 * Progress through the authentication flow exposed to the SDK consuming application
 */
enum class AuthenticationState {

    /**
     * Enrolling with the Mobile Access API
     */
    ENROLLING,

    /**
     * Creating a new connected account in the Mobile Access API
     */
    CREATING_CONNECTED_ACCOUNT,

    /**
     * Selecting a connected account in the Mobile Access API
     */
    SELECTING_CONNECTED_ACCOUNT,

    /**
     * Authentication Completed
     */
    COMPLETED
}
