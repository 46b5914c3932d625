package com.telmetia.accesssdk.models.responses

import com.telmetia.accesssdk.models.AccessPayload

/**
 * Response model for retrieving access payloads
 */
class RetrieveAccessPayloadsResponse (
    /**
     * An array of [AccessPayload]
     */
    val accessPayloads: Array<AccessPayload>
)
