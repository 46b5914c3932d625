/*
 * Keeps the app's list of access payloads as one array under a single fixed key of an injected
 * storage provider, and clears payload entries left in an older shared-preferences file. store
 * writes the list as an array, retrieve reads that array back into a new ArrayList, and contains
 * and remove act on the same key. Every public method is synchronized on the instance, so calls on
 * one manager never interleave. Failures in store and retrieve are logged and rethrown as
 * MobileAccessException, while failures in removeLegacyData are only logged.
 */
package com.telmetia.accesssdk.actions

import android.content.Context
import com.telmetia.accesssdk.configuration.SDKConfiguration
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.IModelPersistenceManager
import com.telmetia.accesssdk.interfaces.IStorageProvidable
import com.telmetia.accesssdk.models.AccessPayload
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

/**
 * A manager of access payloads to/from persistence
 *
 * @property persistence Generic storage provider for persistence
 * @property sdkConfiguration initial configuration passed by the app
 */
class AccessPayloadPersistenceManager(
    private val persistence: IStorageProvidable,
    private val sdkConfiguration: SDKConfiguration,
) :
    IModelPersistenceManager<ArrayList<AccessPayload>> {

    /**
     * The constants
     */
    companion object {
        /**
         * Shared by store, retrieve, contains and remove, so the whole payload list is held as one
         * stored entry.
         */
        private const val key = "52e11178-4ef2-11ed-bdc3-0242ac120002"

        private const val legacy_shared_preferences_key = "com.telmetia.storage.secure"
        /**
         * A preference key counts as legacy when it contains this text anywhere, not only at its
         * start.
         */
        private const val legacy_uri_payloads = "access.payloads."
    }

    /**
     * @see IModelPersistenceManager.store
     *
     * @param src A list of access payloads
     */
    @Synchronized
    override fun store(
        src: ArrayList<AccessPayload>,
    ) {
        LoggingUtility.logMethodEntry("store", mapOf("src" to src.toString()))
        try {
            // Stored as an array so its type matches the Array<AccessPayload> class that retrieve
            // asks the provider for.
            persistence.store(key, src.toTypedArray())
            LoggingUtility.logMethodExit("store", "Store Successful")
        } catch (e: Exception) {
            AlLog.e(e, "Encountered an unexpected error while attempting to store access payloads")
            // The caught exception is kept as the cause, and the FAILED_TO_STORE_MODEL type lets
            // callers tell store failures apart from retrieve failures.
            throw MobileAccessException(
                e,
                MobileAccessExceptionType.FAILED_TO_STORE_MODEL,
                StringHelper.getString(R.string.store_access_payloads_failed_error_description),
                StringHelper.getString(R.string.store_access_payloads_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * @see IModelPersistenceManager.retrieve
     *
     * @return A list of access payloads or null
     */
    @Synchronized
    override fun retrieve(): ArrayList<AccessPayload>? {
        LoggingUtility.logMethodEntry("retrieve")
        try {
            // Null means the key is absent, while a stored empty array gives an empty list, so
            // callers can tell "never stored" from "stored empty".
            var payloads: ArrayList<AccessPayload>? = null
            if (persistence.contains(key)) {
                payloads = ArrayList()
                val storedPayloads = persistence.retrieve(
                    key,
                    Array<AccessPayload>::class.java
                )
                payloads.addAll(storedPayloads)
                // Exit is logged only when the key exists; a retrieve that finds nothing returns
                // null without an exit log.
                LoggingUtility.logMethodExit("retrieve", storedPayloads.toString())
            }
            return payloads
        } catch (e: Exception) {
            AlLog.e(
                e,
                "Encountered an unexpected error while attempting to retrieve access payloads"
            )
            throw MobileAccessException(
                e,
                MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL,
                StringHelper.getString(R.string.retrieve_access_payloads_failed_error_description),
                StringHelper.getString(R.string.retrieve_access_payloads_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * @see IModelPersistenceManager.contains
     *
     * @return True if value for key exists, false otherwise
     */
    @Synchronized
    override fun contains(): Boolean {
        LoggingUtility.logMethodEntry("contains")
        // Unlike store and retrieve, provider exceptions here and in remove are not caught or
        // wrapped and reach the caller as they are.
        return persistence.contains(key).also {
            LoggingUtility.logMethodExit("contains", it.toString())
        }
    }

    /**
     * Removes the stored access payloads.
     */
    @Synchronized
    override fun remove() {
        LoggingUtility.logMethodEntry("remove")
        persistence.remove(key)
        LoggingUtility.logMethodExit("remove")
    }

    /**
     * Removes any access payload entries stored under the legacy shared preferences
     */
    @Synchronized
    override fun removeLegacyData() {
        LoggingUtility.logMethodEntry("removeLegacyData")
        try {
            val sharedPreferences: Map<String, *> =
                this.sdkConfiguration.application.applicationContext.getSharedPreferences(
                    legacy_shared_preferences_key,
                    Context.MODE_PRIVATE
                ).all

            // Matching keys are gathered first and removed in a second pass; the values copied
            // here are never read.
            val legacyKeys: MutableMap<String, Any?> = mutableMapOf()
            sharedPreferences.forEach {
                if (it.key.contains(legacy_uri_payloads)) {
                    legacyKeys[it.key] = it.value
                }
            }

            // Removal goes through the injected provider, not through the SharedPreferences object
            // read above.
            legacyKeys.forEach { legacyKey ->
                persistence.remove(
                    legacyKey.key
                )
            }
        } catch (exception: Exception) {
            // Any exception is swallowed and only its message is logged, so the method returns
            // normally and callers cannot tell whether the cleanup happened.
            AlLog.e("Failed to remove legacy data with exception: ${exception.localizedMessage}")
        }
        LoggingUtility.logMethodExit("removeLegacyData")
    }
}
