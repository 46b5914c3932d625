/*
 * Each constant holds a standard elliptic-curve name string in value.
 */
package com.telmetia.alsecurity.enums

enum class AlEccType(val value: String) {
    SPEC256R1("secp256r1"),
    SPEC192R1("secp192r1"),
    SPEC128R1("secp128r1")
}
