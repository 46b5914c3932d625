package com.telmetia.accesssdk.utilities

import android.app.Application

/**
 * Reads the SDK's string resources through the application that initialized it.
 */
class StringHelper {
    companion object {
        var application: Application? = null

        fun getString(resId: Int): String = application?.getString(resId) ?: "string resource $resId"

        fun getString(resId: Int, vararg formatArgs: Any): String =
            application?.getString(resId, *formatArgs) ?: "string resource $resId ${formatArgs.joinToString()}"
    }
}
