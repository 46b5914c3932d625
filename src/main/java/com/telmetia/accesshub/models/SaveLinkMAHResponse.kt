/*
 * Holds two string ids, a card-digitized flag and a deep link UUID. Gson and Jackson map each to
 * identical JSON keys, and every field is a mutable var.
 */
package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.UUID

/**
 * Response
 * {
 * "accountHubId": "8eb5f171-65b7-4244-8908-a0e8f6ed0b7d",
 * "serviceProviderId": "a8c0f6e3-73d1-4709-a17a-22e4bd32b184",
 * "isCardDigitized": true,
 * "deepLinkId": "0281ad5e-8164-4e50-a3a6-b0522c619d02"
 * }
 */
data class SaveLinkMAHResponse(@SerializedName("accountHubId") @JsonProperty("accountHubId") var accountHubID: String,
                               @SerializedName("serviceProviderId") @JsonProperty("serviceProviderId") var serviceProviderID: String,
                               @SerializedName("isCardDigitized") @JsonProperty("isCardDigitized") var isCardDigitized: Boolean,
                               @SerializedName("deepLinkId") @JsonProperty("deepLinkId") var deepLinkId: UUID) : Serializable {

    /**
     * Replaces the data-class default so output uses the JSON key names, for example accountHubId
     * rather than accountHubID, with each value in brackets.
     */
    override fun toString(): String {
        // The UUID prints through its own toString.
        return "SaveLinkMAHResponse: accountHubId: [$accountHubID], serviceProviderId: [$serviceProviderID], isCardDigitized: [$isCardDigitized], deepLinkId: [$deepLinkId]"
    }
}
