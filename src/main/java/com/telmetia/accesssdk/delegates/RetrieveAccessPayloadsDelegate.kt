/*
 * Reports access-payload retrieval. Both methods share one name and differ only by parameter type:
 * a response on success or a MobileAccessException on failure.
 */
package com.telmetia.accesssdk.delegates

import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.models.responses.RetrieveAccessPayloadsResponse

interface RetrieveAccessPayloadsDelegate {
    fun retrieveAccessPayloads(succeeded: RetrieveAccessPayloadsResponse)

    fun retrieveAccessPayloads(failed: MobileAccessException)
}
