/*
 * Starts the SDK from a MobileAccessConfiguration and shuts it down, either call possibly throwing
 * MobileAccessException or AlSecurityException; isSDKInitialized reports which state it is in.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.models.MobileAccessConfiguration
import com.telmetia.alsecurity.exceptions.AlSecurityException

interface InitializationManagement {

    @Throws(MobileAccessException::class, AlSecurityException::class)
    fun initialize(userConfiguration: MobileAccessConfiguration)

    @Throws(MobileAccessException::class, AlSecurityException::class)
    fun uninitialize()

    val isSDKInitialized: Boolean

}
