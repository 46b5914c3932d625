/*
 * Requests rights for a RetrieveRightsRequest and reports them through a RetrieveRightsDelegate;
 * the call may throw MobileAccessException.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.delegates.RetrieveRightsDelegate
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.models.requests.RetrieveRightsRequest

interface RightsManagement {
    @Throws(MobileAccessException::class)
    fun retrieveRights(request: RetrieveRightsRequest, completion: RetrieveRightsDelegate)
}
