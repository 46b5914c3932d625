/*
 * Callback interface for authentication: one overload receives an AuthenticationState update, the
 * other a MobileAccessException failure.
 */
package com.telmetia.accesssdk.delegates

import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.models.state.AuthenticationState

interface AuthenticateDelegate {
    fun authenticate(stateUpdated: AuthenticationState)

    fun authenticate(failed: MobileAccessException)
}
