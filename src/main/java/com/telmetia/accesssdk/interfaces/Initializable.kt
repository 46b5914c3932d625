/*
 * Lifecycle for a component: initialize, an uninitialize that may throw AlSecurityException, and
 * removal of legacy data.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.alsecurity.exceptions.AlSecurityException

interface Initializable {

    //region Functions

    fun initialize()

    @Throws(AlSecurityException::class)
    fun uninitialize()

    fun removeLegacyData()

    //endregion

}
