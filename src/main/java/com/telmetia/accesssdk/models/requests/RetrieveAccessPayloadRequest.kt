package com.telmetia.accesssdk.models.requests

import com.telmetia.accesssdk.enums.CacheBehavior
import com.telmetia.accesssdk.models.BLERight
import com.telmetia.accesssdk.models.PayloadRequestMetadata

/**
 * The payloads of one right, of the types that the metadata asks for.
 */
class RetrieveAccessPayloadRequest(
    val right: BLERight,
    val payloadRequestMetadata: Array<PayloadRequestMetadata>,
    val cacheBehavior: CacheBehavior
)
