package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * {
 * "accessRightIds": ["22c7f5fb-9ee1-479e-4343-08d4524db5b8"]
 * }
 */
open class IsNoTourAvailableMAHWebRequest(@SerializedName("accessRightIds") @JsonProperty("accessRightIds") val accessRights: Array<String>) : Serializable
