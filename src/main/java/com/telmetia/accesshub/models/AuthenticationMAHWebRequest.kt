package com.telmetia.accesshub.models

import com.google.gson.annotations.SerializedName

/**
 *
 * MAHRequest For Authentication Resource
 */
data class AuthenticationMAHWebRequest(
        @SerializedName("InviteSecret")
        val inviteSecret: String? = null
)
