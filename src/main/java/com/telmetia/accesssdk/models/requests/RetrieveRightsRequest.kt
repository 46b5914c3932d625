package com.telmetia.accesssdk.models.requests

import com.telmetia.accesssdk.enums.CacheBehavior

/**
 * Rights of the selected connected account, from the cache or the network as cacheBehavior says.
 */
data class RetrieveRightsRequest(val cacheBehavior: CacheBehavior)
