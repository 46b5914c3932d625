/*
 * Adds to payload retrieval and the lifecycle a no-tour payload delete and a lookup by access
 * right ID and device ID.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.models.NoTourPayload
import java.util.UUID

interface InitializableNoTourPayloadManagement: PayloadManagement, Initializable {

    fun deleteNoTourPayload(noTourPayload: NoTourPayload)

    fun retrieveNoTourPayloads(accessRightID: UUID, deviceID: String): Array<NoTourPayload>

}
