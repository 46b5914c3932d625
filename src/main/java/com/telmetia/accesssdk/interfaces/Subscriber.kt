/*
 * Receives each value a Publisher sends; may throw AlSecurityException, which publishUpdate
 * declares too.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.alsecurity.exceptions.AlSecurityException

interface Subscriber<T> {

    //region Functions

    @Throws(AlSecurityException::class)
    fun receiveUpdate(data: T)

    //endregion

}
