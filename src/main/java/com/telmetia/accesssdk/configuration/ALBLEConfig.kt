package com.telmetia.accesssdk.configuration

import android.content.Context
import com.telmetia.accessblecredential.communication.IAlBLEConfig
import com.telmetia.alsecurity.interfaces.IAlKeyManagement
import com.telmetia.alsecurity.interfaces.IAlSecureStorage

/**
 * Object that holds secure storage and cryptographic objects and retrieves reference strings
 * for injection dependencies within the construct of the Access Credential BLE framework.
 */
data class ALBLEConfig(
        private val _keyManager: IAlKeyManagement,
        private val _secureStorage: IAlSecureStorage,
        private val _sessionKeyReference: String,
        private val _deviceKeyReference: String,
        private val _context: Context
) : IAlBLEConfig {
    /**
     * Each getter returns its constructor value unchanged, so data-class equality, hashing and
     * copy() work on exactly the values this interface exposes.
     */
    override val keyManager: IAlKeyManagement
        get() = _keyManager

    override val secureStorage: IAlSecureStorage
        get() = _secureStorage

    /**
     * The reference names are passed through as given; SDKConfiguration supplies "session" here
     * and "device" for the device key.
     */
    override val sessionKeyReference: String
        get() = _sessionKeyReference

    override val deviceKeyReference: String
        get() = _deviceKeyReference

    override val context: Context
        get() = _context
}
