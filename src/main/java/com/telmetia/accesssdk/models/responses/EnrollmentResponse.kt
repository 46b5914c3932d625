package com.telmetia.accesssdk.models.responses

import com.telmetia.accesssdk.models.Account
import com.telmetia.accesssdk.models.ConnectedAccountCore

/**
 * The account the device was enrolled in and the connected account created for it.
 */
data class EnrollmentResponse(val account: Account, val connectedAccountCore: ConnectedAccountCore)
