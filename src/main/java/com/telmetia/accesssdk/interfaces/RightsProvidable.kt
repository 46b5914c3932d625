/*
 * Suspending fetch of BLE connected account rights for an account ID.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.models.BLEConnectedAccountRight
import java.util.UUID

interface RightsProvidable {
    suspend fun retrieveRights(accountID: UUID): Array<BLEConnectedAccountRight>
}
