/*
 * Payload states: idle, connection and sending steps, and success or failure for data and access.
 */
package com.telmetia.accesssdk.enums

enum class PayloadState {
    IDLE,
    CONNECTING,
    CONNECTED,
    SENDING,
    DATA_SUCCESS,
    DATA_FAIL,
    ACCESS_SUCCESS,
    ACCESS_FAIL
}
