/*
 * Reports the outcome of creating a connected account: the response overload signals success, the
 * MobileAccessException overload signals failure.
 */
package com.telmetia.accesssdk.delegates

import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.models.responses.CreateConnectedAccountResponse

interface CreateConnectedAccountDelegate {
    fun createConnectedAccount(succeeded: CreateConnectedAccountResponse)

    fun createConnectedAccount(failed: MobileAccessException)
}
