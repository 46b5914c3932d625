package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 *
 * MAHRequest For Commissioning
 */
class CommissionRequest(
        @SerializedName("accessToken")
        @JsonProperty("accessToken")
        val accessToken: String,
        @SerializedName("siteId")
        @JsonProperty("siteId")
        val siteId: String,
        @SerializedName("duid")
        @JsonProperty("duid")
        val duid: String,
        @SerializedName("payload")
        @JsonProperty("payload")
        val payload: String,
        @SerializedName("serialNumber")
        @JsonProperty("serialNumber")
        val serialNumber: String,
        @SerializedName("zone")
        @JsonProperty("zone")
        val zone: String
) : Serializable
