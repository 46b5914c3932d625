package com.telmetia.accesssdk.models.requests

import com.telmetia.accesssdk.models.Account
import java.util.UUID

/**
 * Asks the hub to create a connected account for the integration under the given account.
 */
data class CreateConnectedAccountRequest(val account: Account, val integrationId: UUID, val idToken: String)
