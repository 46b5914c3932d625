/*
 * Exception that carries a string error code alongside its message.
 */
package com.norvevik.mobileaccesscore

class OpenpathServiceException(
    message: String,
    val errorCode: String
): Exception(message)
