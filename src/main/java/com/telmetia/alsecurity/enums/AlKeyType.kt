/*
 * Each constant holds an AES cipher transformation or, for both ECC entries, the same curve name
 * in value.
 */
package com.telmetia.alsecurity.enums

enum class AlKeyType(val value: String) {
    AES_CBC_256_NO_PADDING("AES/CBC/NoPadding"),
    AES_CBC_256_PKCS7_PADDING("AES/CBC/PKCS7Padding"),
    ECC_ECDSA_SPEC256R1("secp256r1"),
    ECC_ECDH_SPEC256R1("secp256r1")
}
