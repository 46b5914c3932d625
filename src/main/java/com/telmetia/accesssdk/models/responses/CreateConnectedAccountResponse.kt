package com.telmetia.accesssdk.models.responses

import com.telmetia.accesssdk.models.ConnectedAccountCore

/**
 * Response model when creating a [ConnectedAccountCore]
 */
data class CreateConnectedAccountResponse (

    /**
     * The [ConnectedAccountCore] associated with the request to create it.
     * Returned so the SDK consumer can extract some data values about the connected account
     */
    val connectedAccountCore: ConnectedAccountCore
) {
    /**
     * Overrides the generated data class text so logs show a labelled, bracketed account core.
     */
    override fun toString(): String {
        return "CreateConnectedAccountResponse: connectedAccountCore: [$connectedAccountCore]"
    }
}
