package com.telmetia.accesssdk.utilities

import com.telmetia.accesssdk.models.ConnectedAccount
import java.util.UUID

/**
 * The empty (all zero) UUID stands for an id not known yet.
 */
class UUIDUtility {
    companion object {
        fun empty(): UUID = UUID(0L, 0L)
    }
}

fun UUID.isEmpty(): Boolean = this == UUIDUtility.empty()

fun ConnectedAccount?.isEmpty(): Boolean = this == null || ID.isEmpty()
