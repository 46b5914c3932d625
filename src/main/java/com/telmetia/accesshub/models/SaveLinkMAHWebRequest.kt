package com.telmetia.accesshub.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Request
 * {
 * "accessToken": "b6942933-904f-4cfa-a952-7ef51559d5e9",
 * "serverSessionId": "d484b023-0a19-4566-7ab2-cdbcfc391d3a",
 * "walletId": "((Card_Reference_number))"
 * }
 */
class SaveLinkMAHWebRequest(@SerializedName("accessToken") @JsonProperty("accessToken") val accessToken: String,
                            @SerializedName("serverSessionId") @JsonProperty("serverSessionId") val serverSessionID: String,
                            @SerializedName("walletId") @JsonProperty("walletId") val walletID: String) : Serializable
