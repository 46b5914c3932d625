package com.telmetia.alsecurity.interfaces

import com.telmetia.alsecurity.exceptions.AlSecurityException

/**
 * String values kept under a key, private to the app.
 */
interface IAlSecureStorage {
    @Throws(AlSecurityException::class)
    fun store(key: String, value: String)

    @Throws(AlSecurityException::class)
    fun retrieve(key: String): String

    fun contains(key: String): Boolean

    fun remove(key: String)
}
