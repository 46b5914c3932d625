package com.telmetia.accesssdk.models.requests

import java.util.UUID

/**
 * Identifies a connected account of an account on the hub.
 */
data class RetrieveConnectAccountRequest(val accountId: UUID, val connectedAccountId: UUID)
