package com.telmetia.accesssdk.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

/**
 * Object representing the payload returned
 * when un-installing a lock.
 *
 * @property rightID
 * The remote device's right reference id this no tour payload refers to.
 *
 * @property deviceID
 * Device ids allow the mobileAccess SDK to find and aggregate devices registered locally and remotely.
 */
data class NoTourPayload(@JsonProperty("rightID") override val rightID: UUID,
                         @JsonProperty("content") override val content: ByteArray,
                         @JsonProperty("deviceID") val deviceID: String) :
    Payload(rightID, content) {

    override fun toString(): String {
        // Shows only the content length, never the content bytes.
        return "NoTourPayload: rightID: $rightID, content: length: ${content.size}, deviceID: $deviceID"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match keeps a Payload and a NoTourPayload with equal fields unequal, in both
        // directions.
        if (javaClass != other?.javaClass) return false

        other as NoTourPayload

        if (deviceID != other.deviceID) return false

        // Base equals compares rightID and content bytes; its class check passes since both are
        // NoTourPayload.
        return super.equals(other)
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Folds deviceID into the base hash so hashCode stays consistent with equals.
        result = 31 * result + deviceID.hashCode()
        return result
    }

    /**
     * The copy shares the same content array; the bytes are not cloned.
     */
    companion object {
        /**
         * Copy the passed no tour payload.
         */
        fun copy(noTourPayloadToCopy: NoTourPayload) =
            NoTourPayload(noTourPayloadToCopy.rightID, noTourPayloadToCopy.content, noTourPayloadToCopy.deviceID)
    }
}
