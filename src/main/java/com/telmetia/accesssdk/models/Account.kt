package com.telmetia.accesssdk.models

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.telmetia.accesssdk.utilities.UUIDUtility
import com.telmetia.accesssdk.utilities.isEmpty
import java.io.Serializable
import java.util.UUID

/**
 * The hub account of this device: the device id from registration and the account id.
 */
data class Account(
    @JsonProperty("deviceID") val deviceID: UUID,
    @JsonProperty("accountID") val accountID: UUID
) : Serializable {
    /**
     * True until both ids are known.
     */
    @get:JsonIgnore
    val isEmpty: Boolean
        get() = deviceID.isEmpty() || accountID.isEmpty()

    companion object {
        val empty = Account(UUIDUtility.empty(), UUIDUtility.empty())
    }
}
