/*
 * Saves, loads and deletes the list of connected accounts through the StorageProvider under one
 * constant key. The list is stored as an array and rebuilt as a mutable ArrayList on retrieval.
 * Store and retrieve wrap failures in MobileAccessException, while contains and remove do not.
 * removeLegacyData clears this model's entries from the legacy preferences file. Every method is
 * synchronized on the instance.
 */
package com.telmetia.accesssdk.actions

import android.content.Context
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.IModelPersistenceManager
import com.telmetia.accesssdk.models.ConnectedAccount
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

/**
 * Persists the list of connected accounts under one fixed key.
 */
internal class ConnectedAccountPersistenceManager(
    private val persistence: StorageProvider
) : IModelPersistenceManager<ArrayList<ConnectedAccount>> {

    private companion object {
        private const val key = "52b51200-4ef2-11ed-bdc3-0242ac120002"
        private const val legacy_shared_preferences_key = "com.telmetia.storage.secure"
        /**
         * Selects only connected account entries in the legacy file, which the account manager
         * shares, so each manager removes only its own entries.
         */
        private const val legacy_uri_connected_accounts = "access.connectedaccounts."
    }

    @Synchronized
    override fun store(src: ArrayList<ConnectedAccount>) {
        LoggingUtility.logMethodEntry("store", mapOf("src" to src.toString()))
        try {
            // An array class keeps its element type at runtime, and retrieve reads it back as
            // Array<ConnectedAccount>.
            persistence.store(key, src.toTypedArray())
            LoggingUtility.logMethodExit("store", "Store Successful")
        } catch (e: Exception) {
            AlLog.e(e, "Encountered an unexpected error while attempting to store connected accounts")
            throw MobileAccessException(e, MobileAccessExceptionType.FAILED_TO_STORE_MODEL,
                StringHelper.getString(R.string.store_connected_accounts_failed_error_description),
                StringHelper.getString(R.string.store_connected_accounts_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    @Synchronized
    override fun retrieve(): ArrayList<ConnectedAccount>? {
        LoggingUtility.logMethodEntry("retrieve")
        try {
            // A missing key gives null, while a stored empty list comes back as an empty list.
            val accounts = if (persistence.contains(key)) {
                // asList has a fixed size, so it is copied into an ArrayList that callers can
                // change.
                ArrayList(persistence.retrieve(key, Array<ConnectedAccount>::class.java).asList())
            } else null
            LoggingUtility.logMethodExit("retrieve", accounts.toString())
            return accounts
        } catch (e: Exception) {
            AlLog.e(e, "Encountered an unexpected error while attempting to retrieve connected accounts")
            // The original exception is kept as the cause.
            throw MobileAccessException(e, MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL,
                StringHelper.getString(R.string.retrieve_connected_accounts_failed_error_description),
                StringHelper.getString(R.string.retrieve_connected_accounts_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    @Synchronized
    override fun contains(): Boolean = persistence.contains(key)

    @Synchronized
    override fun remove() {
        LoggingUtility.logMethodEntry("remove")
        // A failure here reaches the caller unwrapped.
        persistence.remove(key)
        LoggingUtility.logMethodExit("remove")
    }

    @Synchronized
    override fun removeLegacyData() {
        LoggingUtility.logMethodEntry("removeLegacyData")
        try {
            // Removes the matching legacy keys one by one through the current StorageProvider.
            persistence.sdkConfiguration.application.applicationContext.getSharedPreferences(legacy_shared_preferences_key, Context.MODE_PRIVATE)
                .all.keys.filter { it.contains(legacy_uri_connected_accounts) }.forEach { persistence.remove(it) }
        } catch (e: Exception) {
            // Only logged, so a failed cleanup never reaches the caller.
            AlLog.e("Failed to remove legacy data with exception: ${e.localizedMessage}")
        }
        LoggingUtility.logMethodExit("removeLegacyData")
    }
}
