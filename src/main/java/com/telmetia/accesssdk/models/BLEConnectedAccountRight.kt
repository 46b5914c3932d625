package com.telmetia.accesssdk.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.UUID

/**
 * The BLEConnectedAccountRight data class which contains 2 properties which
 * are the connectedAccountID and a BLERight, which is a bluetooth enabled access right.
 */
data class BLEConnectedAccountRight(
        @JsonProperty("connectedAccountID")
        val connectedAccountID : UUID,
        @JsonProperty("bleRight")
        val bleRight           : BLERight) : Serializable {
    
    /**
     * displays the BLEConnectedAccountRight properties
     * @return a String
     */
    override fun toString() : String {
        return "BLEConnectedAccountRight: " +
                "connectedAccountID: ${this.connectedAccountID}, " +
                "bleRight: ${this.bleRight}"
    }
    
    /**
     * checks if the BLEConnectedAccountRight is equal to the current right
     * @param other Any?
     * @return a Boolean
     */
    override fun equals(other : Any?) : Boolean {
        if(this === other) {
            return true
        }
        
        if(other !is BLEConnectedAccountRight) {
            return false
        }
        
        if(this.connectedAccountID != other.connectedAccountID) {
            return false
        }
        
        // Relies on BLERight equality, which also compares attributes and the timestamp string.
        if(this.bleRight != other.bleRight) {
            return false
        }
        
        return true
    }
    
    /**
     * retrieves a hash code
     * @return an Int
     */
    override fun hashCode() : Int {
        var result = connectedAccountID.hashCode()
        // Same fields as equals, combined with 31. Example: hashes 2 and 5 give 31*2+5 = 67.
        result = 31 * result + bleRight.hashCode()
        return result
    }
}
