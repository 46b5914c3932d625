package com.telmetia.accesshub.exceptions

/**
 * Exception related to the Access Hub Configuration
 *
 * @param message
 */
class AlConfigurationException: Exception {
    /**
     * Extends Exception, not RuntimeException, so Java callers must catch or declare it.
     */
    constructor(message: String) : super(message)
    /**
     * Keeps the underlying failure as the cause.
     */
    constructor(message: String, cause: Throwable) : super(message, cause)
}
