package com.telmetia.accesssdk.models

import com.telmetia.logging.AlLog

/**
 * Object used when making request payloads.
 *
 * @property payloadType
 * Type of payload to request.
 *
 * @property propertyBag
 * Property bag to send with the request.
 *
 * @property payloadArgs
 * List of string key-values for additional arguments.
 */
data class PayloadRequestMetadata(
    val payloadType: String = "",
    val propertyBag: String = "",
    var payloadArgs: Map<String, String> = mapOf(),
) {
    /**
     * @privateRemarks
     * Adds the Mobile Device Public Key to the payload arguments.
     */
    internal fun updatePayloadArgsWithPublicKey(publicKey: String) {
        try {
            // Builds a new map and reassigns it; a later call replaces any earlier
            // MobileDevicePublicKey value.
            payloadArgs += Pair("MobileDevicePublicKey", publicKey)
        } catch (e: Exception) {
            // A failure is only logged as a warning; payloadArgs stays as it was and nothing is
            // rethrown.
            AlLog.w(e, "Failed to generate mobile device public key for PayloadRequestMetadata.")
        }
    }
}
