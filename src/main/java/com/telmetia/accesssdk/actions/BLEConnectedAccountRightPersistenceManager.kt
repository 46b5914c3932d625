/*
 * Saves, loads, checks and deletes the list of BLE connected account rights as one array under a
 * single fixed key in the injected storage provider, and also sweeps entries out of an older
 * shared-preferences store. Store and retrieve convert between the ArrayList that callers use and
 * the typed array that the storage layer takes. They wrap any failure in a MobileAccessException
 * with localized texts. Every public method is synchronized on the instance, so calls on one
 * manager run one at a time. Contains and remove have no try block, so storage exceptions pass
 * through them unwrapped.
 */
package com.telmetia.accesssdk.actions

import android.content.Context
import com.telmetia.accesssdk.configuration.SDKConfiguration
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.IModelPersistenceManager
import com.telmetia.accesssdk.interfaces.IStorageProvidable
import com.telmetia.accesssdk.models.BLEConnectedAccountRight
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

/**
 * SDK specific implementation of the [com.telmetia.accesssdk.interfaces.IModelPersistenceManager]
 * Specifically handles the storage, retrieval and deletion of the access rights collection
 */
internal class BLEConnectedAccountRightPersistenceManager(
    private val persistence: IStorageProvidable,
    private val sdkConfiguration: SDKConfiguration
): IModelPersistenceManager<ArrayList<BLEConnectedAccountRight>> {
    /**
     * These are storage keys. The first one addresses the current array. The other two name the
     * older shared-preferences file and the substring that marks its rights entries.
     */
    private companion object{
        private const val key: String = "52af1188-4ef2-11ed-bdc3-0242ac120002"
        private const val legacy_shared_preferences_key = "com.telmetia.storage.secure"
        private const val legacy_uri_rights = "access.rights."
    }

    /**
     * Persists the collection of access rights
     * @param src The collection of access rights to be persisted
     */
    @Synchronized
    override fun store(src: ArrayList<BLEConnectedAccountRight>) {
        LoggingUtility.logMethodEntry("store", mapOf("src" to src.toString()))
        try {
            // The list is turned into an array so that retrieve can read it back with
            // Array<BLEConnectedAccountRight>::class.java.
            persistence.store(key, src.toTypedArray())
            LoggingUtility.logMethodExit("store", "Store Successful")
        }
        catch(exception: Exception) {
            // Any failure, including one thrown by the storage layer, is logged and rethrown as
            // FAILED_TO_STORE_MODEL with the original exception attached. The exit log runs only
            // on success.
            AlLog.e(exception,
                "Encountered an unexpected error while attempting to store BLE connected account rights"
            )
            throw MobileAccessException(exception, MobileAccessExceptionType.FAILED_TO_STORE_MODEL,
                    StringHelper.getString(R.string.store_ble_connected_rights_failed_error_description),
                    StringHelper.getString(R.string.store_ble_connected_rights_failed_failure_reason),
                    StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * Retrieves the stored access rights from persistence layer
     * @return If any access rights have been stored, the collection of [BLEConnectedAccountRight] instances
     * otherwise, null
     */
    @Synchronized
    override fun retrieve(): ArrayList<BLEConnectedAccountRight>? {
        LoggingUtility.logMethodEntry("retrieve")
        return try {
            // Null, rather than an empty list, means nothing is stored under the key, so callers
            // can tell a missing entry from a stored empty one.
            var accessRights: ArrayList<BLEConnectedAccountRight>? = null
            if(persistence.contains(key)) {
                accessRights = ArrayList()
                // The typed array is copied into a fresh ArrayList so that callers get a mutable
                // list of the type the interface declares.
                val storedRights = persistence.retrieve(key, Array<BLEConnectedAccountRight>::class.java)
                accessRights.addAll(storedRights)
                // The exit log is written only on the found path. A missing key returns null
                // without an exit log.
                LoggingUtility.logMethodExit("retrieve", storedRights.toString())
            }
            accessRights
        } catch (exception: Exception) {
            AlLog.e(exception, "Encountered an unexpected error while attempting to retrieve connected account rights")
            // An error from contains, retrieve or addAll surfaces as FAILED_TO_RETRIEVE_MODEL,
            // with the cause kept.
            throw MobileAccessException(exception, MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL,
                StringHelper.getString(R.string.retrieve_ble_connected_rights_failed_error_description),
                StringHelper.getString(R.string.retrieve_ble_connected_rights_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * Verifies whether there are any access rights stored on the platform
     */
    @Synchronized
    override fun contains() : Boolean {
        LoggingUtility.logMethodEntry("contains")
        // This only checks that the key is present. It does not read or validate the stored array.
        val output = persistence.contains(key)
        LoggingUtility.logMethodExit("contains", output.toString())
        return output
    }

    /**
     * Removes any stored access rights
     */
    @Synchronized
    override fun remove() {
        LoggingUtility.logMethodEntry("remove")
        // There is no try block here, so an exception from the storage provider reaches the caller
        // as it is.
        persistence.remove(key)
        LoggingUtility.logMethodExit("remove")
    }

    /**
     * Removes the access rights entries kept in the legacy shared preferences
     */
    @Synchronized
    override fun removeLegacyData() {
        LoggingUtility.logMethodEntry("removeLegacyData")
        try{
            // Opens the older preferences file in private mode, through the application context
            // held by the SDK configuration.
            val prefs = sdkConfiguration.application.applicationContext.getSharedPreferences(
                legacy_shared_preferences_key,
                Context.MODE_PRIVATE
            )
            val entries = prefs.all
            // Keeps only the entries whose key contains the rights substring anywhere. For
            // example, a key "access.rights.42" matches while "other.42" does not. Every other
            // entry in that file is left alone.
            val legacyKeys = entries.filterKeys { it.contains(legacy_uri_rights) }
            // Each matching key is passed to the injected storage provider's remove, not to the
            // preferences editor.
            legacyKeys.keys.forEach { it -> persistence.remove(it) }
        }catch (e: Exception){
            // An Exception here is logged and swallowed, so the caller sees no error and the exit
            // log below still runs.
            AlLog.e("Failed to remove legacy data with exception: ${e.localizedMessage}")
        }
        LoggingUtility.logMethodExit("removeLegacyData")
    }
}
