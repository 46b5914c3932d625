/*
 * Retrieves access payloads for a RetrieveAccessPayloadRequest and reports them through a
 * RetrieveAccessPayloadsDelegate; the call may throw MobileAccessException.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.delegates.RetrieveAccessPayloadsDelegate
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.models.requests.RetrieveAccessPayloadRequest

interface PayloadManagement {
    @Throws(MobileAccessException::class)
    fun retrievePayloads(request: RetrieveAccessPayloadRequest, delegate: RetrieveAccessPayloadsDelegate)
}
