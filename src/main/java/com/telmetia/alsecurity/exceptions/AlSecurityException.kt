package com.telmetia.alsecurity.exceptions

/**
 * A key store or secure storage operation failed; the cause is kept.
 */
class AlSecurityException(message: String, cause: Throwable? = null) : Exception(message, cause)
