package com.telmetia.accesshub.interfaces

import com.telmetia.alsecurity.exceptions.AlSecurityException
import com.telmetia.alsecurity.interfaces.IAlSecureStorage
import java.security.PrivateKey
import java.util.UUID

/**
 * Configuration class for the Access Hub Library
 *
 * @property subscriptionKey API Access key for server calls
 * @property deviceID UUID for the device
 * @property deviceSigningKey [java.security.Key] Used for signing Access Rights
 * @property storage [com.telmetia.alsecurity.interfaces.IAlSecureStorage] for storing access rights
 */
interface HubConfiguration {
    val subscriptionKey: UUID
    val pinSet: HashMap<String, String>
    /**
     * Read-only here; implementations change it only through updateDeviceID.
     */
    val deviceID: UUID
    val deviceSigningKey: PrivateKey @Throws(AlSecurityException::class)
        get
    val storage: IAlSecureStorage
    fun updateDeviceID(newDeviceID: UUID)
}
