package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 *
 * MAHRequest For Orchestration Resource
 */
open class AccessPayloadsMAHWebRequest(
        @SerializedName("accessToken")
        @JsonProperty("accessToken")
        val accessToken: String,
        @SerializedName("payloadRequests")
        @JsonProperty("payloadRequests")
        val payloadRequests: Array<AccessPayloadsMAHWebRequestData>
) : Serializable
