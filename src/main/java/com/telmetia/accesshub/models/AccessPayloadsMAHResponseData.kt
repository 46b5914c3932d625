package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 *
 * MAHResponse For Orchestration Resource
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class AccessPayloadsMAHResponseData(
        @SerializedName("payloadType")
        @JsonProperty("payloadType")
        val payloadType: String,
        @SerializedName("payload")
        @JsonProperty("payload")
        val payload: String,
        @SerializedName("deviceId")
        @JsonProperty("deviceId")
        val deviceId: String? = null
) : Serializable
