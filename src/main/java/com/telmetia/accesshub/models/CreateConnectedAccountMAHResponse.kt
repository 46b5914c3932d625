/*
 * Models the server's reply to the create-connected-account admin call, binding each JSON key for
 * both Gson and Jackson; the display name stays mutable while the ids are fixed.
 */
package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.UUID

/**
 *
 * MAHResponse For CREATE CONNECTED ACCOUNT ADMIN CALL
 */
data class CreateConnectedAccountMAHResponse(
        @SerializedName("id")
        @JsonProperty("id")
        val id: UUID,
        @SerializedName("integrationDisplayName")
        @JsonProperty("integrationDisplayName")
        var integrationDisplayName: String,
        @SerializedName("integrationId")
        @JsonProperty("integrationId")
        val integrationID: UUID,
        @SerializedName("assignmentIdentity")
        @JsonProperty("assignmentIdentity")
        val assignmentIdentity: String
) : Serializable {
    /**
     * Replaces the generated toString; equals and hashCode are still generated from all four
     * constructor properties.
     */
    override fun toString(): String {
        // Each value is bracketed, so an empty value shows as "[]".
        return "CreateConnectedAccountMAHResponse: " +
                "id: [$id], " +
                "integrationDisplayName: [$integrationDisplayName], " +
                "integrationID: [$integrationID], " +
                "assignmentIdentity: [$assignmentIdentity]"
    }
}
