package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.UUID

/**
 * {
 * "id": "22492126-b3d1-43b4-96d6-520616506e8d"
 * }
 */
class RegisterDeviceMAHResponse(@SerializedName("id") @JsonProperty("id") val id: UUID) : Serializable
