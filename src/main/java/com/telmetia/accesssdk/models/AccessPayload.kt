package com.telmetia.accesssdk.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

/**
 * The AccessPayload data class object, containing a ByteArray
 *
 * @property rightID UUID - ID of the right the access payload is associated with
 * @property content ByteArray - payload data
 */
data class AccessPayload(
    @JsonProperty("rightID")
    override val rightID  : UUID,
    @JsonProperty("content")
    override val content : ByteArray) : Payload(rightID, content) {
    
    /**
     * converts the AccessPayload to a string
     * @return a String
     */
    override fun toString() : String {
        // Only the content length is printed, so payload bytes stay out of logs.
        return "AccessPayload: rightID: $rightID, content: length: ${content.size}"
    }
    
    /**
     * checks for equality between two AccessPayloads
     * @param other Any
     * @return a Boolean
     */
    override fun equals(other : Any?) : Boolean {
        if(this === other) {
            return true
        }
        // Exact class match, so another Payload subtype with the same fields is never equal to an
        // AccessPayload.
        if(javaClass != other?.javaClass) {
            return false
        }
    
        return super.equals(other)
    }
    
    /**
     * creates the hash value of an AccessPayload
     * @return an Int
     */
    override fun hashCode() : Int {
        // Overriding equals and hashCode replaces the data-class versions, which would compare the
        // ByteArray by reference.
        return super.hashCode()
    }

}
