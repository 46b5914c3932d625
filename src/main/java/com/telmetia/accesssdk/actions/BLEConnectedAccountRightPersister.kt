/*
 * Keeps an in-memory copy of the BLE connected account rights in front of a persistence manager.
 * The read method loads the stored list into memory. The store method writes storage first and
 * then replaces memory. The retrieve method hands out the in-memory list itself rather than a
 * copy. Clearing memory and removing storage are separate calls, so a caller that needs both must
 * make both. All methods are synchronized on the instance and share one lock over the list.
 */
package com.telmetia.accesssdk.actions

import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.BLEConnectedAccountRightPersistence
import com.telmetia.accesssdk.interfaces.IModelPersistenceManager
import com.telmetia.accesssdk.models.BLEConnectedAccountRight
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

/**
 * Keeps the connected account access rights in memory and in persistent storage
 */
internal class BLEConnectedAccountRightPersister(
    private val bleConnectedAccountRightPersistenceManager: IModelPersistenceManager<ArrayList<BLEConnectedAccountRight>>
) : BLEConnectedAccountRightPersistence {

    /**
     * This is the live cache. It is only changed in place, by clear and addAll, so the reference
     * returned by retrieveBLEConnectedAccountRights stays the same object for the persister's
     * whole life.
     */
    private val bleConnectedAccountRights: ArrayList<BLEConnectedAccountRight> = ArrayList()

    /**
     * Replaces memory with the stored rights. When nothing is stored, retrieve returns null and
     * the current in-memory list is kept as it is rather than emptied.
     */
    @Synchronized
    @Throws(MobileAccessException::class)
    override fun readBLEConnectedAccountRightsFromPersistentStorage(){
        LoggingUtility.logMethodEntry("readBLEConnectedAccountRightsFromPersistentStorage")
        try{
            val accountRightsFromStorage = bleConnectedAccountRightPersistenceManager.retrieve()
            if (accountRightsFromStorage != null) {
                bleConnectedAccountRights.clear()
                bleConnectedAccountRights.addAll(accountRightsFromStorage)
            }
            LoggingUtility.logMethodExit("readBLEConnectedAccountRightsFromPersistentStorage")
        } catch (exception: Exception){
            AlLog.e(exception, "Encountered an unexpected error while retrieving BLE connected rights from persistent storage")
            // Any failure is logged here and raised as FAILED_TO_RETRIEVE_MODEL, including a
            // MobileAccessException already thrown by retrieve.
            throw MobileAccessException(Exception(), MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL,
                StringHelper.getString(R.string.retrieve_ble_connected_rights_failed_error_description),
                StringHelper.getString(R.string.retrieve_ble_connected_rights_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * Empties only memory. The stored copy stays, and a later read brings it back.
     */
    @Synchronized
    override fun clear() {
        LoggingUtility.logMethodEntry("clear")
        bleConnectedAccountRights.clear()
        LoggingUtility.logMethodExit("clear")
    }

    /**
     * Retrieves the connected account rights held in memory.
     * @return The collection of access rights previously stored or read from persistent storage
     */
    @Synchronized
    override fun retrieveBLEConnectedAccountRights() : ArrayList<BLEConnectedAccountRight> {
        LoggingUtility.logMethodEntry("retrieveBLEConnectedAccountRights")
        // This returns the internal list, not a copy. Later clear or store calls change what the
        // caller holds, and any edit the caller makes changes the cache.
        val output = bleConnectedAccountRights
        LoggingUtility.logMethodExit("retrieveBLEConnectedAccountRights")
        return output
    }

    /**
     * Removes the connected accounts rights from persistent storage
     */
    @Synchronized
    override fun removeBLEConnectedAccountRights() {
        LoggingUtility.logMethodEntry("removeBLEConnectedAccountRights")
        // Deletes only the stored copy. The in-memory list keeps its rights until clear or a store
        // replaces them.
        bleConnectedAccountRightPersistenceManager.remove()
        LoggingUtility.logMethodExit("removeBLEConnectedAccountRights")
    }

    /**
     * Stores the connected account rights to persistent storage and to memory
     */
    @Synchronized
    override fun storeBLEConnectedAccountRights(rights: ArrayList<BLEConnectedAccountRight>) {
        LoggingUtility.logMethodEntry("storeBLEConnectedAccountRights")
        // Storage is written before memory. If store throws, the exception propagates and the
        // cache keeps its previous contents.
        bleConnectedAccountRightPersistenceManager.store(rights)
        // Clear followed by addAll copies the elements, so later changes to the caller's list do
        // not reach the cache.
        bleConnectedAccountRights.clear()
        bleConnectedAccountRights.addAll(rights)
        LoggingUtility.logMethodExit("storeBLEConnectedAccountRights")
    }

    /**
     * Removes legacy persistent storage
     */
    @Synchronized
    override fun removeLegacyData() {
        LoggingUtility.logMethodEntry("removeLegacyData")
        // Delegates directly to the manager, whose cleanup does not touch this cache.
        bleConnectedAccountRightPersistenceManager.removeLegacyData()
        LoggingUtility.logMethodExit("removeLegacyData")
    }
}
