package com.telmetia.accesssdk.enums

/**
 * This enum represents the cache behavior associated with a request
 *
 */
enum class CacheBehavior {
    /** Retrieves only from the cache */
    RETRIEVE_FROM_CACHE,
    /** Always retrieves from the network */
    RETRIEVE_FROM_NETWORK,
    /** Retrieves from the network only when the cache is empty */
    RETRIEVE_FROM_NETWORK_ON_EMPTY_CACHE
}
