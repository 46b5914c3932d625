/*
 * Callbacks for a sent payload: one receives each AccessResponse on a state change, the other a
 * MobileAccessException on error.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.models.responses.AccessResponse

interface DeviceAccessibleDelegate {

    //region Functions

    fun onPayloadStateChanged(response: AccessResponse)

    fun onPayloadError(exception: MobileAccessException)

    //endregion

}
