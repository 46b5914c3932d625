/*
 * Holds an access token, a site id and a serial number. Gson and Jackson annotations map each one
 * to the same JSON key, so both libraries read and write one shape.
 */
package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class DecommissionRequest(@SerializedName("accessToken") @JsonProperty("accessToken") val accessToken: String,
                          @SerializedName("siteId") @JsonProperty("siteId") val siteId: String,
                          @SerializedName("serialNumber") @JsonProperty("serialNumber") val serialNumber: String) : Serializable
