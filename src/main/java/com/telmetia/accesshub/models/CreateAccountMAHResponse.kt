package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.UUID

/**
 *
 * MAHResponse For CREATE ACCOUNT ADMIN CALL
 */
class CreateAccountMAHResponse(
        @SerializedName("id")
        @JsonProperty("id")
        val id: UUID
) : Serializable
