package com.telmetia.accesssdk.models.requests

import java.util.UUID

/**
 * Enrols the device and connects it to the integration that the id token belongs to.
 */
data class EnrollmentRequest(val integrationId: UUID, val idToken: String)
