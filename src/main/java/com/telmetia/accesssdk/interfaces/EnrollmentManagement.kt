/*
 * Callback-style entry points for enrollment: retrieving or creating a connected account and
 * enrolling the device, each taking a request object and a delegate for the outcome.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.delegates.CreateConnectedAccountDelegate
import com.telmetia.accesssdk.delegates.RetrieveConnectedAccountDelegate
import com.telmetia.accesssdk.models.requests.CreateConnectedAccountRequest
import com.telmetia.accesssdk.models.requests.EnrollmentRequest
import com.telmetia.accesssdk.models.requests.RetrieveConnectAccountRequest

interface EnrollmentManagement {

    fun retrieveConnectedAccount(retrieveConnectAccountRequest: RetrieveConnectAccountRequest, completion: RetrieveConnectedAccountDelegate)

    fun createConnectedAccount(createConnectedAccountRequest: CreateConnectedAccountRequest,  completion: CreateConnectedAccountDelegate)

    /**
     * The outcome arrives through one of EnrollDeviceDelegate's two overloads, success or failure.
     */
    fun enrollDevice(request: EnrollmentRequest, completion: EnrollDeviceDelegate)

}
