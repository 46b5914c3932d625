package com.telmetia.accesssdk.models.responses

import com.telmetia.accesssdk.models.BLERight

/**
 * Response model for retrieving rights
 */
class RetrieveRightsResponse (rights: Array<BLERight>) {
    /**
     * Holds the same array that was passed in; no copy is made.
     */
    val bleRights = rights
}
