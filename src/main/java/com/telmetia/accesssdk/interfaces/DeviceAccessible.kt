/*
 * Sends an access payload to a device and holds a nullable DeviceAccessibleDelegate, whose
 * callbacks take state changes and errors.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.models.AccessPayload

interface DeviceAccessible {

    //region Properties

    var delegate: DeviceAccessibleDelegate?

    //endregion

    //region Functions

    @Throws(MobileAccessException::class)
    fun sendPayload(payload: AccessPayload)

    //endregion

}
