/*
 * Holds a list of BLE connected account rights, with calls to store it, read it back, remove it,
 * clear, reload it from persistent storage and drop legacy data.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.models.BLEConnectedAccountRight
import java.util.ArrayList

interface BLEConnectedAccountRightPersistence {

    //region Functions

    fun storeBLEConnectedAccountRights(rights: ArrayList<BLEConnectedAccountRight>)

    fun retrieveBLEConnectedAccountRights(): ArrayList<BLEConnectedAccountRight>

    fun removeBLEConnectedAccountRights()

    fun clear()

    fun readBLEConnectedAccountRightsFromPersistentStorage()

    fun removeLegacyData()

    //endregion

}
