package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 *
 * MAHRequest For Orchestration Resource
 */
open class AccessPayloadsMAHWebRequestData(
        @SerializedName("payloadType")
        @JsonProperty("payloadType")
        val payloadType: String,
        @SerializedName("mobileDevicePropertyBag")
        @JsonProperty("mobileDevicePropertyBag")
        val mobileDevicePropertyBag: String?,
        @SerializedName("payloadArgs")
        @JsonProperty("payloadArgs")
        val payloadArgs: Map<String, Serializable>
) : Serializable
