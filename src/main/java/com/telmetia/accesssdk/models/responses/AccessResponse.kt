package com.telmetia.accesssdk.models.responses

import com.telmetia.accesssdk.enums.PayloadState
import com.telmetia.accesssdk.interfaces.DeviceAccessible

/**
 * Response model for MobileAccess access
 */
data class AccessResponse (
    /**
     * The MobileAccess device the state change pertains to
     */
    val device: DeviceAccessible,

    /**
     * The current PayloadState of the access device
     */
    val state: PayloadState
)
