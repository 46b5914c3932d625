/*
 * Holds a phone number, an id and a creation time, all as strings. Gson and Jackson annotations
 * map each to the same JSON key.
 */
package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * createdTime stays a raw string, so any parsing into a date is left to the caller.
 */
class PhoneVerificationMAHResponse(@SerializedName("phoneNumber")
                                   @JsonProperty("phoneNumber") val phoneNumber: String,
                                   @SerializedName("id")
                                   @JsonProperty("id") val id: String,
                                   @SerializedName("createdTime")
                                   @JsonProperty("createdTime") val createdTime: String) : Serializable
