package com.telmetia.accesshub.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * {"devicePublicKey":"add_public_key_of_device"}
 */
class RegisterDeviceMAHWebRequest(@SerializedName("devicePublicKey") val devicePublicKey: String) : Serializable
