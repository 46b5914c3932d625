/*
 * Suspending steps of enrollment: creating an account, retrieving or creating a connected account,
 * and registering the device. Three of the four return accesshub response models, while
 * createConnectedAccount returns the SDK's own CreateConnectedAccountResponse.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesshub.models.CreateAccountMAHResponse
import com.telmetia.accesshub.models.RegisterDeviceMAHResponse
import com.telmetia.accesshub.models.RegisterDeviceMAHWebRequest
import com.telmetia.accesshub.models.RetrieveConnectedAccountMAHResponse
import com.telmetia.accesssdk.models.requests.CreateConnectedAccountRequest
import com.telmetia.accesssdk.models.requests.RetrieveConnectAccountRequest
import com.telmetia.accesssdk.models.responses.CreateConnectedAccountResponse

interface EnrollmentProvidable {
    suspend fun createAccount(): CreateAccountMAHResponse
    suspend fun retrieveConnectedAccount(retrieveConnectAccountRequest: RetrieveConnectAccountRequest): RetrieveConnectedAccountMAHResponse
    suspend fun createConnectedAccount(request: CreateConnectedAccountRequest): CreateConnectedAccountResponse
    /**
     * Takes an accesshub web request model directly, not an SDK request type.
     */
    suspend fun registerDevice(registerDeviceRequest: RegisterDeviceMAHWebRequest): RegisterDeviceMAHResponse
}
