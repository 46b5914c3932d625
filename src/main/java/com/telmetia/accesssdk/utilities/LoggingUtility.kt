/*
 * Writes debug-level trace lines through AlLog: "->" on entry and "<-" on exit, then the method
 * name and, when given, the parameter map or message.
 */
package com.telmetia.accesssdk.utilities

import com.telmetia.logging.AlLog

/**
 * Traces method entry and exit at debug level.
 */
class LoggingUtility {
    companion object {
        fun logMethodEntry(methodName: String, parameters: Map<String, Any>? = null) {
            AlLog.d("-> $methodName${parameters?.let { " $it" } ?: ""}")
        }

        fun logMethodExit(methodName: String, message: String? = null) {
            AlLog.d("<- $methodName${message?.let { " $it" } ?: ""}")
        }
    }
}
