/*
 * Holds the details of one intercom call and converts them to and from an Android Bundle using the
 * key constants in the companion object. from reads each key with a fallback, and toBundle writes
 * the fields back. A round trip keeps every field except a token or URL whose partner is null.
 */
package com.norvevik.mobile.intercom

import android.os.Bundle
import kotlin.jvm.JvmStatic

data class CallData(
    val opvideoDeviceId: Int,
    val opvideoIntercomId: Int,
    val opvideoIntercomName: String,
    val entryIds: List<Int>,
    val userOpal: String,
    val livekitToken: String?,
    val livekitWsUrl: String?,
) {
    companion object {
        private const val OP_VIDEO_DEVICE_ID_KEY = "opvideoDeviceId"
        private const val OP_VIDEO_INTERCOM_ID_KEY = "opvideoIntercomId"
        /**
         * The intercom name is stored under the title key.
         */
        private const val OP_VIDEO_INTERCOM_NAME_KEY = "title"
        private const val ENTRY_IDS_KEY = "entryIds"
        private const val USER_OPAL_KEY = "userOpal"
        /**
         * Written by toBundle with the intercom id but never read by from.
         */
        private const val TAG_KEY = "tag"
        private const val LIVEKIT_TOKEN_KEY = "token"
        private const val LIVEKIT_URL_KEY = "wsUrl"

        @JvmStatic
        fun from(bundle: Bundle): CallData {
            // A missing int key reads as 0 and a missing entry list as empty. A missing name or
            // user value becomes an empty string, while the token and URL stay null.
            val deviceId = bundle.getInt(OP_VIDEO_DEVICE_ID_KEY)
            val intercomId = bundle.getInt(OP_VIDEO_INTERCOM_ID_KEY)
            val intercomName = bundle.getString(OP_VIDEO_INTERCOM_NAME_KEY, "")
            val entryIds: List<Int> = bundle.getIntegerArrayList(ENTRY_IDS_KEY) ?: emptyList()
            val livekitToken = bundle.getString(LIVEKIT_TOKEN_KEY)
            val livekitWsUrl = bundle.getString(LIVEKIT_URL_KEY)
            val userOpal = bundle.getString(USER_OPAL_KEY, "")
            return CallData(
                deviceId,
                intercomId,
                intercomName,
                entryIds,
                userOpal,
                livekitToken,
                livekitWsUrl,
            )
        }
    }

    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putInt(OP_VIDEO_DEVICE_ID_KEY, opvideoDeviceId)
        bundle.putInt(OP_VIDEO_INTERCOM_ID_KEY, opvideoIntercomId)
        bundle.putString(OP_VIDEO_INTERCOM_NAME_KEY, opvideoIntercomName)
        // Copied into an ArrayList because putIntegerArrayList takes that type.
        bundle.putIntegerArrayList(ENTRY_IDS_KEY, ArrayList(entryIds))
        bundle.putString(USER_OPAL_KEY, userOpal)
        bundle.putInt(TAG_KEY, opvideoIntercomId)
        // The token and URL are written only as a pair. If either is null, neither is stored, so
        // from reads both back as null.
        if (livekitToken != null && livekitWsUrl != null) {
            bundle.putString(LIVEKIT_TOKEN_KEY, livekitToken)
            bundle.putString(LIVEKIT_URL_KEY, livekitWsUrl)
        }
        return bundle
    }
}
