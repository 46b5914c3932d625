/*
 * Creates and reads elliptic-curve key pairs in the AndroidKeyStore provider, one pair under each
 * alias, with the private key held by the key store. generateKey makes a signing or key-agreement
 * pair under an alias, and getKeyPair later returns that pair from the same store.
 * exportPublicKeyX963Uncompressed turns a public key into raw bytes. Failures of the two key store
 * methods surface as AlSecurityException naming the alias.
 */
package com.telmetia.alsecurity

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.telmetia.alsecurity.enums.AlKeyType
import com.telmetia.alsecurity.exceptions.AlSecurityException
import com.telmetia.alsecurity.interfaces.IAlKeyManagement
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * EC key pairs in the platform's AndroidKeyStore, one per alias.
 */
class AlKeyManagement(
    private val applicationContext: Context,
    private val requiresUserAuthentication: Boolean = false
) : IAlKeyManagement {

    override fun generateKey(keyType: AlKeyType, alias: String) {
        try {
            when (keyType) {
                AlKeyType.ECC_ECDSA_SPEC256R1, AlKeyType.ECC_ECDH_SPEC256R1 -> {
                    // An ECDSA key may only sign and verify, and an ECDH key may only agree; the
                    // key store enforces the purposes given here.
                    val purposes = if (keyType == AlKeyType.ECC_ECDSA_SPEC256R1)
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                    else KeyProperties.PURPOSE_AGREE_KEY
                    // Naming the AndroidKeyStore provider makes generateKeyPair keep the pair in
                    // the key store under the alias, so the returned pair need not be kept.
                    val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE)
                    // keyType.value is passed as the curve name, and SHA-256 is the only digest
                    // the key allows. requiresUserAuthentication decides whether using the key
                    // needs the user to authenticate.
                    generator.initialize(
                        KeyGenParameterSpec.Builder(alias, purposes)
                            .setAlgorithmParameterSpec(ECGenParameterSpec(keyType.value))
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setUserAuthenticationRequired(requiresUserAuthentication)
                            .build()
                    )
                    generator.generateKeyPair()
                }
                else -> throw AlSecurityException("Unsupported key type ${keyType.name}")
            }
        } catch (e: AlSecurityException) {
            // Rethrown as is, so the unsupported-type message is not wrapped by the general catch
            // below.
            throw e
        } catch (e: Exception) {
            throw AlSecurityException("Unable to generate key $alias", e)
        }
    }

    override fun getKeyPair(alias: String): KeyPair {
        try {
            // load(null) must run before this store can be read; the provider takes no stream or
            // password.
            val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
            // A key under the alias that is not private fails the cast and is reported as unable
            // to read.
            val privateKey = keyStore.getKey(alias, null) as PrivateKey?
            val certificate = keyStore.getCertificate(alias)
            if (privateKey == null || certificate == null) {
                throw AlSecurityException("No key pair under $alias")
            }
            // The public key comes from the certificate that the key store keeps with the pair.
            return KeyPair(certificate.publicKey, privateKey)
        } catch (e: AlSecurityException) {
            throw e
        } catch (e: Exception) {
            throw AlSecurityException("Unable to read key $alias", e)
        }
    }

    /**
     * Example: an X whose top bit is set comes out of toByteArray as 33 bytes and is trimmed to
     * 32, and a Y of 31 bytes is padded to 32. With the leading 4 the result is 65 bytes.
     */
    override fun exportPublicKeyX963Uncompressed(publicKey: ECPublicKey): ByteArray =
        byteArrayOf(4) + publicKey.w.affineX.toFixed(32) + publicKey.w.affineY.toFixed(32)

    /**
     * Gives a big-endian value of exactly size bytes. toByteArray is two's complement, so a value
     * with its top bit set carries an extra leading zero byte, which takeLast drops. Shorter
     * values get zero bytes in front.
     */
    private fun BigInteger.toFixed(size: Int): ByteArray {
        val bytes = toByteArray().takeLast(size).toByteArray()
        return ByteArray(size - bytes.size) + bytes
    }

    private companion object {
        const val KEY_STORE = "AndroidKeyStore"
    }
}
