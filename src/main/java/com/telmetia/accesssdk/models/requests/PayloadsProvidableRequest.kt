package com.telmetia.accesssdk.models.requests

import com.telmetia.accesssdk.models.BLERight
import com.telmetia.accesssdk.models.PayloadRequestMetadata

/**
 * A payload request as sent to the hub, with the connected account's access token.
 */
class PayloadsProvidableRequest(
    val right: BLERight,
    val payloadRequestMetadata: Array<PayloadRequestMetadata>,
    val accessToken: String
)
