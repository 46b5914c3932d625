package com.telmetia.alsecurity.interfaces

import com.telmetia.alsecurity.enums.AlKeyType
import com.telmetia.alsecurity.exceptions.AlSecurityException
import java.security.KeyPair
import java.security.interfaces.ECPublicKey

/**
 * Device keys kept under an alias.
 */
interface IAlKeyManagement {
    @Throws(AlSecurityException::class)
    fun generateKey(keyType: AlKeyType, alias: String)

    @Throws(AlSecurityException::class)
    fun getKeyPair(alias: String): KeyPair

    /**
     * The public key in X9.63 uncompressed form: 0x04, then X and Y, 32 bytes each.
     */
    fun exportPublicKeyX963Uncompressed(publicKey: ECPublicKey): ByteArray
}
