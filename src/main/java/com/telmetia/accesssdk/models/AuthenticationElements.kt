package com.telmetia.accesssdk.models

import java.util.UUID

/**
 * The Authentication data class object.
 *
 * @property assignmentIdentity String - identity the elements are assigned to
 * @property integrationId UUID - integration ID
 * @property idToken String - ID token
 * @property accessToken String - access token
 */
data class AuthenticationElements(
        val assignmentIdentity: String,
        val integrationId: UUID,
        val idToken: String,
        val accessToken: String
) {

    /**
     * Tokens are shown by length only, so logging these elements never prints idToken or
     * accessToken. Identity and integration ID appear in full.
     */
    override fun toString(): String {
        return "AuthenticationElements: " +
                "assignmentIdentity:[$assignmentIdentity] " +
                "integrationId:[$integrationId] " +
                "idToken:[length: ${idToken.length}] " +
                "accessToken:[length: ${accessToken.length}]"
    }

}
