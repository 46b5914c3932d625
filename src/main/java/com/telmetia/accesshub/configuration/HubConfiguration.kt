package com.telmetia.accesshub.configuration

import com.telmetia.alsecurity.exceptions.AlSecurityException
import com.telmetia.alsecurity.interfaces.IAlKeyManagement
import com.telmetia.alsecurity.interfaces.IAlSecureStorage
import java.security.PrivateKey
import java.util.UUID

/**
 * Configuration class for the Access Hub Library
 *
 * @property subscriptionKey API Access key for server calls
 * @property deviceID UUID for the device
 * @property storage IAlSecureStorage for storing access rights
 */
data class HubConfiguration(
    override val subscriptionKey: UUID,
    override val pinSet: HashMap<String, String>,
    private val keyManagement: IAlKeyManagement,
    private val deviceKeyReference: String,
    override val storage: IAlSecureStorage
) : com.telmetia.accesshub.interfaces.HubConfiguration {
    /**
     * Stays uninitialized until updateDeviceID is called; reading it earlier throws
     * UninitializedPropertyAccessException. It is not a constructor parameter, so the data class
     * equals, hashCode and toString ignore it.
     */
    override lateinit var deviceID: UUID
        private set

    /**
     * Asks keyManagement for the key pair on every read rather than caching it, so every access
     * can throw AlSecurityException.
     */
    override val deviceSigningKey: PrivateKey @Throws(AlSecurityException::class)
    get() : PrivateKey {
        return this.keyManagement.getKeyPair(deviceKeyReference).private
    }

    override fun updateDeviceID(newDeviceID: UUID) {
        deviceID = newDeviceID
    }
}
