/*
 * Pairs the hub's description of a connected account with its access token. The token is the only
 * part that changes after construction, through updateAccessToken. The ID, integration id and
 * assignment identity are read through from core and left out of JSON, so the serialized form
 * holds just core and accessToken.
 */
package com.telmetia.accesssdk.models

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.telmetia.accesssdk.utilities.UUIDUtility
import java.io.Serializable
import java.util.UUID

/**
 * A connected account with the access token that the app authenticated it with.
 */
class ConnectedAccount(
    @JsonProperty("core") val core: ConnectedAccountCore,
    @JsonProperty("accessToken") accessToken: String
) : Serializable {
    @JsonProperty("accessToken")
    var accessToken: String = accessToken
        private set

    @get:JsonIgnore
    val ID: UUID get() = core.ID
    @get:JsonIgnore
    val integrationId: UUID get() = core.integrationID
    @get:JsonIgnore
    val assignmentIdentity: String get() = core.assignmentIdentity

    fun updateAccessToken(newAccessToken: String) {
        accessToken = newAccessToken
    }

    /**
     * Only the token's length is printed, so the token itself does not appear in logs or string
     * output.
     */
    override fun toString() = "ConnectedAccount: core: [$core], accessToken: [length: ${accessToken.length}]"

    companion object {
        /**
         * Uses the all-zero ID, which the ConnectedAccount?.isEmpty extension treats as empty.
         */
        val empty = ConnectedAccount(ConnectedAccountCore(UUIDUtility.empty(), "", "", UUIDUtility.empty()), "")
    }
}
