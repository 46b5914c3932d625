/*
 * Carries an ID token and an access token for an authentication call.
 */
package com.telmetia.accesssdk.interfaces

open class BaseAuthenticateRequest(val idToken: String, val accessToken: String) {
    /**
     * Prints only each token's length, never the token text.
     */
    override fun toString(): String {
        return "AuthenticateRequest: idToken:[length: ${idToken.length}] accessToken:[length: ${accessToken.length}]"
    }
}
