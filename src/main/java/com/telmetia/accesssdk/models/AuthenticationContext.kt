/*
 * Pairs authentication elements with a delegate held only by a weak reference, so this context
 * alone does not keep the delegate alive.
 */
package com.telmetia.accesssdk.models

import com.telmetia.accesssdk.delegates.AuthenticateDelegate
import java.lang.ref.WeakReference

/**
 * The AuthenticationContext data class object.
 */
data class AuthenticationContext(
        val authenticationElements: AuthenticationElements,
        val authenticateDelegate: WeakReference<AuthenticateDelegate>
) {

    override fun toString(): String {
        // Leaves out the delegate; the elements print only the lengths of their tokens.
        return "AuthenticationContext: " +
                "authenticationElements:[$authenticationElements]"
    }

}
