/*
 * Lists the states this library can be in, each given a camelCase label. It implements
 * MobileAccessStateRepresentation so these states can be passed wherever that interface is
 * expected.
 */
package com.telmetia.accesssdk.enums

import com.telmetia.accesssdk.interfaces.MobileAccessStateRepresentation

/**
 * This class represents all the state values associated with this library.
 */
enum class MobileAccessBLEState(debugDescription: String) : MobileAccessStateRepresentation {
    /**
     * Labels follow the constant names in camelCase, e.g. SEARCHING_FOR_DEVICES becomes
     * searchingForDevices.
     */
    AUTHENTICATING("authenticating"),
    UPDATING_CONNECTED_ACCOUNT_ACCESS_TOKEN("updatingConnectedAccountAccessToken"),
    RETRIEVING_ACCESS_RIGHTS("retrievingAccessRights"),
    SEARCHING_FOR_DEVICES("searchingForDevices"),
    RETRIEVING_ACCESS_PAYLOADS("retrievingAccessPayloads"),
    SENDING_DEVICE_PAYLOAD("sendingDevicePayload"),
    INITIALIZING("initializing"),
    IDLE("idle"),
    UNINITIALIZING("uninitializing"),
    CONNECTING_DEVICE("connectingDevice"),
    CLEARING_DEVICE_CACHE("clearingDeviceCache")
}
