/*
 * Saves, loads and deletes the device's single Account through the StorageProvider under one
 * constant key. Store and retrieve turn any storage failure into a MobileAccessException carrying
 * localized texts, while contains and remove let failures through. removeLegacyData deletes
 * account entries from an older shared preferences file and only logs its errors. Every method is
 * synchronized on the instance.
 */
package com.telmetia.accesssdk.actions

import android.content.Context
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.IModelPersistenceManager
import com.telmetia.accesssdk.models.Account
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

/**
 * Persists the device's account under one fixed key.
 */
internal class AccountPersistenceManager(
    private val persistence: StorageProvider
) : IModelPersistenceManager<Account> {

    private companion object {
        /**
         * The storage slot for the account; it differs from the connected accounts key, so the two
         * models never overwrite each other.
         */
        private const val key = "52b21198-4ef2-11ed-bdc3-0242ac120002"
        private const val legacy_shared_preferences_key = "com.telmetia.storage.secure"
        /**
         * Any key in the legacy preferences that contains this text anywhere counts as old account
         * data.
         */
        private const val legacy_uri_account = "access.account."
    }

    @Synchronized
    override fun store(src: Account) {
        LoggingUtility.logMethodEntry("store", mapOf("src" to src.toString()))
        try {
            persistence.store(key, src)
            LoggingUtility.logMethodExit("store", "Store Successful")
        } catch (e: Exception) {
            AlLog.e(e, "Encountered an unexpected error while attempting to store the account")
            // The original exception is kept as the cause.
            throw MobileAccessException(e, MobileAccessExceptionType.FAILED_TO_STORE_MODEL,
                StringHelper.getString(R.string.store_account_failed_error_description),
                StringHelper.getString(R.string.store_account_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    @Synchronized
    override fun retrieve(): Account? {
        LoggingUtility.logMethodEntry("retrieve")
        try {
            // Checking contains first makes a missing account come back as null rather than as a
            // retrieval failure.
            val account = if (persistence.contains(key)) persistence.retrieve(key, Account::class.java) else null
            LoggingUtility.logMethodExit("retrieve", account.toString())
            return account
        } catch (e: Exception) {
            AlLog.e(e, "Encountered an unexpected error while attempting to retrieve the account")
            throw MobileAccessException(e, MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL,
                StringHelper.getString(R.string.retrieve_account_failed_error_description),
                StringHelper.getString(R.string.retrieve_account_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    @Synchronized
    override fun contains(): Boolean = persistence.contains(key)

    @Synchronized
    override fun remove() {
        LoggingUtility.logMethodEntry("remove")
        // Unlike store and retrieve, a failure here is not wrapped and reaches the caller as it
        // is.
        persistence.remove(key)
        LoggingUtility.logMethodExit("remove")
    }

    @Synchronized
    override fun removeLegacyData() {
        LoggingUtility.logMethodEntry("removeLegacyData")
        try {
            // Collects the matching keys from the legacy preferences file, then removes each one
            // through the current StorageProvider rather than through a preferences editor.
            persistence.sdkConfiguration.application.applicationContext.getSharedPreferences(legacy_shared_preferences_key, Context.MODE_PRIVATE)
                .all.keys.filter { it.contains(legacy_uri_account) }.forEach { persistence.remove(it) }
        } catch (e: Exception) {
            // Failures are only logged, so legacy cleanup never stops the caller.
            AlLog.e("Failed to remove legacy data with exception: ${e.localizedMessage}")
        }
        LoggingUtility.logMethodExit("removeLegacyData")
    }
}
