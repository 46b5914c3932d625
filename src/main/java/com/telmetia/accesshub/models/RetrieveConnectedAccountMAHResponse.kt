package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.UUID

/**
 * A connected account as the hub returns it.
 */
class RetrieveConnectedAccountMAHResponse(
        @JsonProperty("id")
        val id: UUID,
        @JsonProperty("integrationDisplayName")
        val integrationDisplayName: String,
        @JsonProperty("integrationId")
        val integrationID: UUID,
        @JsonProperty("assignmentIdentity")
        val assignmentIdentity: String
) : Serializable
