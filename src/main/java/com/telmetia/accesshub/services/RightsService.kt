/*
 * Retrofit interface for reading an account's access rights and asking for the payloads of one
 * right; paths resolve under the hub base URL.
 */
package com.telmetia.accesshub.services

import com.telmetia.accesshub.models.AccessPayloadsMAHResponse
import com.telmetia.accesshub.models.AccessPayloadsMAHWebRequest
import com.telmetia.accesshub.models.GetRightsMAHResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.UUID

/**
 * Hub calls for the access rights of an account and the payloads of a right.
 */
interface RightsService {
    @GET("mah/v1/accounts/{accountId}/accessrights")
    fun accessRights(@Path("accountId") accountId: UUID): Call<Array<GetRightsMAHResponse>>

    @POST("mah/v1/accounts/{accountId}/accessrights/{rightId}/payloads")
    fun accessPayloads(
        @Path("accountId") accountId: UUID,
        @Path("rightId") rightId: UUID,
        @Body request: AccessPayloadsMAHWebRequest
    ): Call<AccessPayloadsMAHResponse>
}
