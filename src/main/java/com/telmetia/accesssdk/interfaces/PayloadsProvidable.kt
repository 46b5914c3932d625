/*
 * Suspending payload fetch for an account ID, shaped by a PayloadsProvidableRequest, returning an
 * array of Payload.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.models.Payload
import com.telmetia.accesssdk.models.requests.PayloadsProvidableRequest
import java.util.UUID

interface PayloadsProvidable {
    suspend fun retrievePayloads(request: PayloadsProvidableRequest, accountID: UUID): Array<Payload>
}
