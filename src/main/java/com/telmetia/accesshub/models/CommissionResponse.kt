package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 *
 * MAHResponse For Commissioning
 */
class CommissionResponse(
        @SerializedName("payload")
        @JsonProperty("payload")
        val payload: String
) : Serializable
