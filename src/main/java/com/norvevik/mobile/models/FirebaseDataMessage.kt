/*
 * Defines a closed set of message shapes: two serializable call events and a data-free Unknown
 * case.
 */
package com.norvevik.mobile.models

import kotlinx.serialization.Serializable

sealed class FirebaseDataMessage {
    /**
     * Since livekit defaults to null, payloads lacking it still deserialize.
     */
    @Serializable
    data class IncomingCall(
        val opvideoDeviceId: Int,
        val opvideoIntercomId: Int,
        val opvideoIntercomName: String,
        val entryIds: List<Int>,
        val userOpal: String,
        val livekit: Livekit? = null,
    ) : FirebaseDataMessage()

    @Serializable
    data class SomeoneElseAnsweredCall(
        val opvideoDeviceId: Int,
        val opvideoIntercomId: Int,
        val opvideoIntercomName: String,
        val userOpal: String,
    ) : FirebaseDataMessage()

    object Unknown : FirebaseDataMessage()
}
