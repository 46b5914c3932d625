package com.telmetia.accesshub.exceptions

/**
 * Exception related to Access Hub network calls
 *
 * @param message
 */
class AlNetworkException : RuntimeException {
    /**
     * Unchecked, so callers are never forced to handle it.
     */
    constructor(message: String) : super(message)
    /**
     * With only a cause, the message comes from the cause's toString().
     */
    constructor(cause: Throwable) : super(cause)
}
