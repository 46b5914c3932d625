/*
 * Starts a device search that reports through a DeviceSearchDelegate, and cancels it; both calls
 * may throw MobileAccessException.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.models.requests.DeviceSearchRequest

interface DeviceSearchManagement {

    @Throws(MobileAccessException::class)
    fun searchForDevices(request: DeviceSearchRequest, completion: DeviceSearchDelegate)

    @Throws(MobileAccessException::class)
    fun cancelSearch()

}
