/*
 * Wraps an underlying failure with a type and three texts. The description becomes the exception
 * message and the underlying exception its cause. The recovery suggestion defaults to a string
 * resource read through StringHelper.
 */
package com.telmetia.accesssdk.exceptions

import com.norvevik.mobileaccess.telmetia.R
import com.telmetia.accesssdk.utilities.StringHelper

/**
 * An SDK failure: its type, what failed, why, and what to do about it.
 */
class MobileAccessException(
    underlyingException: Throwable,
    type: MobileAccessExceptionType,
    val errorDescription: String,
    val failureReason: String,
    val recoverySuggestion: String = StringHelper.getString(R.string.default_recovery_suggestion)
) : Exception(errorDescription, underlyingException) {
    val mobileAccessExceptionType: MobileAccessExceptionType = type

    /**
     * Shows the type together with its error code and all three texts, so one log line carries the
     * whole failure.
     */
    override fun toString(): String =
        "MobileAccessException: type: [$mobileAccessExceptionType (${mobileAccessExceptionType.errorCode})], description: [$errorDescription], " +
            "failureReason: [$failureReason], recoverySuggestion: [$recoverySuggestion]"
}
