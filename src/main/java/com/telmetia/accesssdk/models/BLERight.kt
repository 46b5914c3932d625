package com.telmetia.accesssdk.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.UUID

/**
 * The BLERight data class which contains 3 properties including a UUID used
 * to represent the right itself, a set of key-value attributes, and
 * a download time stamp in ISO 8601 form.
 */
data class BLERight(
        @JsonProperty("id")
        val id : UUID,
        @JsonProperty("attributes")
        val attributes : Map<String, String>,
        @JsonProperty("iso8601DownloadTimestamp")
        val iso8601DownloadTimestamp : String) : Serializable {
    
    /**
     * displays the BLERight properties
     * @return a String
     */
    override fun toString() : String {
        // Attributes are left out of the string and only id and timestamp are shown.
        return "BLERight: id: ${this.id}, iso8601DownloadTimestamp: ${this.iso8601DownloadTimestamp}"
    }
    
    /**
     * checks if the BLERight is equal to the current right
     * @param other Any?
     * @return a Boolean
     */
    override fun equals(other : Any?) : Boolean {
        if(this === other) {
            return true
        }
        
        if(other !is BLERight) {
            return false
        }
        
        if(this.id != other.id) {
            return false
        }
        
        // Map equality compares entries and ignores insertion order.
        if(this.attributes != other.attributes) {
            return false
        }
        
        // Compared as text, so one instant written in two ISO 8601 forms counts as different.
        if(this.iso8601DownloadTimestamp != other.iso8601DownloadTimestamp) {
            return false
        }
        
        return true
    }
    
    /**
     * retrieves the hashcode of the BLERight
     * @return an Int
     */
    override fun hashCode() : Int {
        var result = id.hashCode()
        // Fields must match those in equals. Example: hashes 1, 2, 3 give (31*1+2)*31+3 = 1026.
        // Int overflow wraps silently.
        result = 31 * result + attributes.hashCode()
        result = 31 * result + iso8601DownloadTimestamp.hashCode()
        return result
    }
}
