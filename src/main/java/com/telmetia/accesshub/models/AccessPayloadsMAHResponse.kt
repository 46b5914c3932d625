package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.UUID

/**
 *
 * MAHResponse For Orchestration Resource
 */
class AccessPayloadsMAHResponse(
        @SerializedName("accessRightId")
        @JsonProperty("accessRightId")
        val accessRightId: UUID,
        @SerializedName("payloads")
        @JsonProperty("payloads")
        val payloads: Array<AccessPayloadsMAHResponseData>
) : Serializable
