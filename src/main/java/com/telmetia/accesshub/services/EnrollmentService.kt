/*
 * Retrofit interface for the hub's enrolment endpoints; MAHAPIService.getServiceInstance creates
 * it. Paths have no leading slash, so they resolve under the base URL's path. Each method only
 * returns a Call, which sends nothing until it is executed or enqueued.
 */
package com.telmetia.accesshub.services

import com.telmetia.accesshub.models.CreateAccountMAHResponse
import com.telmetia.accesshub.models.CreateConnectedAccountMAHResponse
import com.telmetia.accesshub.models.CreateConnectedAccountMAHWebRequest
import com.telmetia.accesshub.models.RegisterDeviceMAHResponse
import com.telmetia.accesshub.models.RegisterDeviceMAHWebRequest
import com.telmetia.accesshub.models.RetrieveConnectedAccountMAHResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.UUID

/**
 * Hub calls that enrol a device: register its key, create its account and connected accounts.
 */
interface EnrollmentService {
    @POST("mah/v1/devices")
    fun registerDevice(@Body registerDeviceRequest: RegisterDeviceMAHWebRequest): Call<RegisterDeviceMAHResponse>

    /**
     * Sends no body; the client from MAHAPIService adds the subscription key header and, when it
     * is known, the device id header.
     */
    @POST("mah/v1/accounts")
    fun createAccount(): Call<CreateAccountMAHResponse>

    /**
     * Each UUID is put into the path in its canonical dashed text form.
     */
    @POST("mah/v1/accounts/{accountId}/integrations/{integrationId}/connectedaccounts")
    fun createConnectedAccount(
        @Path("accountId") accountId: UUID,
        @Path("integrationId") integrationId: UUID,
        @Body request: CreateConnectedAccountMAHWebRequest
    ): Call<CreateConnectedAccountMAHResponse>

    @GET("mah/v1/accounts/{accountId}/connectedaccounts/{connectedAccountId}")
    fun retrieveConnectedAccount(
        @Path("accountId") accountId: UUID,
        @Path("connectedAccountId") connectedAccountId: UUID
    ): Call<RetrieveConnectedAccountMAHResponse>
}
