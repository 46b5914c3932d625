/*
 * Reports whether authentication has happened, runs an authentication request that reports back
 * through an AuthenticateDelegate, and replaces the connected account's access token.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.delegates.AuthenticateDelegate
import com.telmetia.accesssdk.exceptions.MobileAccessException

interface AuthenticationManagement {
    fun isAuthenticated(): Boolean
    @Throws(MobileAccessException::class)
    fun authenticate(request: BaseAuthenticateRequest, completion: AuthenticateDelegate)
    @Throws(MobileAccessException::class)
    fun updateConnectedAccountAccessToken(accessToken: String)
}
