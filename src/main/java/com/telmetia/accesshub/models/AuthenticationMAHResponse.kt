package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 *
 * MAHResponse For Authentication Resource
 *
 */
class AuthenticationMAHResponse(
        @SerializedName("idToken")
        @JsonProperty("idToken")
        val idToken: String,
        @SerializedName("accessToken")
        @JsonProperty("accessToken")
        val accessToken: String,
        @SerializedName("integrationId")
        @JsonProperty("integrationId")
        val integrationId: String
) : Serializable
