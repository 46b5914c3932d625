/*
 * Reports connected-account retrieval through two same-named overloads. The success type comes
 * from the accesshub models package rather than accesssdk.
 */
package com.telmetia.accesssdk.delegates

import com.telmetia.accesshub.models.RetrieveConnectedAccountMAHResponse
import com.telmetia.accesssdk.exceptions.MobileAccessException

interface RetrieveConnectedAccountDelegate {
    fun retrieveConnectedAccount(succeeded: RetrieveConnectedAccountMAHResponse)

    fun retrieveConnectedAccount(failed: MobileAccessException)
}
