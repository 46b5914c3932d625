/*
 * Reports access-rights retrieval: succeeded carries a RetrieveRightsResponse, failed a
 * MobileAccessException, under one shared method name.
 */
package com.telmetia.accesssdk.delegates

import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.models.responses.RetrieveRightsResponse

interface RetrieveRightsDelegate {
    fun retrieveRights(succeeded: RetrieveRightsResponse)

    fun retrieveRights(failed: MobileAccessException)
}
