package com.telmetia.accesssdk.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.UUID

/**
 * Object representing
 * the payload returned by
 * a partner (out of band) API.
 *
 * @property rightID
 * The remote device's right reference id this payload refers to.
 *
 * @property content
 * contents of this payload.
 *
 */
open class Payload(@JsonProperty("rightID") open val rightID: UUID,
                   @JsonProperty("content") open val content: ByteArray) : Serializable {

    override fun toString(): String {
        return "Payload: rightID: $rightID, content: length: ${content.size}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class check, so no subclass instance ever equals a plain Payload.
        if (javaClass != other?.javaClass) return false

        other as Payload

        if (rightID != other.rightID) return false
        // Plain != on arrays compares references, so equal bytes in separate arrays would differ.
        if (!content.contentEquals(other.content)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = rightID.hashCode()
        // contentHashCode pairs with contentEquals, so equal payloads hash alike.
        result = 31 * result + content.contentHashCode()
        return result
    }
}
