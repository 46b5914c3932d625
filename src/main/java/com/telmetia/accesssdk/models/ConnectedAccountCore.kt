package com.telmetia.accesssdk.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.UUID

/**
 * A connected account as the hub describes it.
 */
data class ConnectedAccountCore(
    @JsonProperty("id") val ID: UUID,
    @JsonProperty("integrationDisplayName") val integrationDisplayName: String,
    @JsonProperty("assignmentIdentity") val assignmentIdentity: String,
    @JsonProperty("integrationID") val integrationID: UUID
) : Serializable
