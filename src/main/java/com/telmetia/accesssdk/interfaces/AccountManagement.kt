package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.models.Account
import com.telmetia.accesssdk.models.ConnectedAccount
import com.telmetia.accesssdk.models.EnrollmentResult
import com.telmetia.accesssdk.models.PlenaryCredentials
import java.util.UUID

/**
 * Internal store for the enrolled account and its connected accounts. With no account, the account
 * getters give the empty account and connected account; the selection and credentials may be null.
 */
interface AccountManagement {
    fun storeEnrollmentResult(enrollmentResult: EnrollmentResult)
    fun storeConnectedAccount(connectedAccount: ConnectedAccount)
    fun updateAccessToken(accessToken: String)
    fun retrieveAccount(): Account
    fun selectConnectedAccount(connectedAccountIdentifier: UUID)
    fun isConnectedAccountSelected(): Boolean
    fun getSelectedConnectedAccount(): ConnectedAccount?
    fun clearSelectedAccount()
    fun isEnrolled(): Boolean
    fun confirmEnrollment(): Boolean
    /**
     * The lookup needs both the integration ID and the assignment identity, and returns
     * ConnectedAccount.empty when nothing matches.
     */
    fun findConnectedAccount(integrationId: UUID, assignmentIdentity: String): ConnectedAccount
    fun retrievePlenaryCredentials(): PlenaryCredentials?
}
