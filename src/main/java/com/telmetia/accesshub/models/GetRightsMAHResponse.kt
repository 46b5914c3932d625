package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.UUID

/**
 * An access right of a connected account, with the payload types it can be had in.
 */
class GetRightsMAHResponse(
        @JsonProperty("id")
        val id: UUID,
        @JsonProperty("connectedAccountId")
        val connectedAccountId: UUID,
        @JsonProperty("attributes")
        val attributes: Map<String, String>?,
        @JsonProperty("payloadTypes")
        val payloadTypes: Array<String>
) : Serializable
