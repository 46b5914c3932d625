/*
 * Wraps one phone number for Gson; no Jackson annotation is present.
 */
package com.telmetia.accesshub.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class PhoneVerificationMAHWebRequest(@SerializedName("phoneNumber") val phoneNumber: String) : Serializable
