package com.telmetia.accesssdk.models.requests

/**
 * A search that runs for the given seconds; 0 or less searches until cancelled.
 */
data class DeviceSearchRequest(val searchDurationSeconds: Int)
