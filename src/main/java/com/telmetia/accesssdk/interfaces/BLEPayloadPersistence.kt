/*
 * Keeps two separate lists, access payloads and no-tour payloads, each with its own store,
 * retrieve, remove and reload-from-persistent-storage calls, plus one clear and one legacy-data
 * removal for both.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.models.AccessPayload
import com.telmetia.accesssdk.models.NoTourPayload
import java.util.ArrayList

interface BLEPayloadPersistence {

    //region Functions

    fun storeAccessPayloads(accessPayloads: ArrayList<AccessPayload>)

    fun retrieveAccessPayloads(): ArrayList<AccessPayload>

    fun removeAccessPayloads()

    fun storeNoTourPayloads(newNoTourPayloads: ArrayList<NoTourPayload>)

    fun retrieveNoTourPayloads(): ArrayList<NoTourPayload>

    fun removeNoTourPayloads()

    fun clear()

    fun readNoTourPayloadsFromPersistentStorage()

    fun readAccessPayloadsFromPersistentStorage()

    fun removeLegacyData()

    //endregion

}
