package com.telmetia.accesshub.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 *
 * MAHRequest for CREATE CONNECTED ACCOUNT ADMIN CALL
 */
class CreateConnectedAccountMAHWebRequest(
        @SerializedName("idToken")
        val idToken: String
) : Serializable
