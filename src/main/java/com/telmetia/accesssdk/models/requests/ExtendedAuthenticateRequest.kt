package com.telmetia.accesssdk.models.requests

import com.telmetia.accesssdk.interfaces.BaseAuthenticateRequest
import java.util.UUID

/**
 * An authenticate request that names its integration, so the id token need not carry it.
 */
class ExtendedAuthenticateRequest(idToken: String, accessToken: String, val integrationID: UUID) :
    BaseAuthenticateRequest(idToken, accessToken)
