/*
 * Saves and loads a list of NoTourPayload under one fixed key through an injected storage
 * provider, and clears entries left in a legacy SharedPreferences file. Each method shown is
 * @Synchronized on the manager instance, so calls on the same instance do not interleave. Failures
 * in store and retrieve are logged and rethrown as MobileAccessException, while contains and
 * remove let errors propagate and removeLegacyData logs them and continues.
 */
package com.telmetia.accesssdk.actions

import android.content.Context

import com.telmetia.accesssdk.configuration.SDKConfiguration
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.IModelPersistenceManager
import com.telmetia.accesssdk.interfaces.IStorageProvidable
import com.telmetia.accesssdk.models.NoTourPayload
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

class NoTourPayloadPersistenceManager (
    private val persistence: IStorageProvidable,
    private val sdkConfiguration: SDKConfiguration)
    : IModelPersistenceManager<ArrayList<NoTourPayload>>{

    companion object {
        /**
         * Fixed storage key shared by store, retrieve, contains and remove.
         */
        private const val key = "52ac1168-4ef2-11ed-bdc3-0242ac120002"
        private const val legacy_shared_preferences_key = "com.telmetia.storage.secure"
        /**
         * Substring that identifies legacy payload entries among the SharedPreferences keys.
         */
        private const val legacy_uri_payloads = "access.payloads."
    }

    @Synchronized
    override fun store(src: ArrayList<NoTourPayload>) {
        LoggingUtility.logMethodEntry("store", mapOf("src" to src.toString()))
        try {
            // The list is written as an array, matching the Array<NoTourPayload> class that
            // retrieve reads it back with.
            persistence.store(key, src.toTypedArray())
            LoggingUtility.logMethodExit("store", "Store Successful")
        } catch (e: Exception) {
            AlLog.e(e, "Encountered an unexpected error while attempting to store no tour payloads")
            throw MobileAccessException(
                e,
                MobileAccessExceptionType.FAILED_TO_STORE_MODEL,
                StringHelper.getString(R.string.store_no_tour_payloads_failed_error_description),
                StringHelper.getString(R.string.store_no_tour_payloads_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    @Synchronized
    override fun retrieve(): ArrayList<NoTourPayload>? {
        LoggingUtility.logMethodEntry("retrieve")
        try {
            // A missing key skips this block and falls through to return null, which is not the
            // same as an empty list.
            if (persistence.contains(key)) {
                val models = ArrayList<NoTourPayload>()
                val objects = persistence.retrieve(key, Array<NoTourPayload>::class.java)
                // Copies the stored array into a new ArrayList, which is the return type the
                // interface requires.
                models.addAll(objects)
                LoggingUtility.logMethodExit("retrieve", objects.toString())
                return models
            }
        } catch (e: Exception) {
            AlLog.e(e, "Encountered an unexpected error while attempting to retrieve no tour payloads")
            // The original exception is kept as the cause, and the type FAILED_TO_RETRIEVE_MODEL
            // lets callers tell a read failure apart from a missing key, which returns null
            // instead.
            throw MobileAccessException(
                e,
                MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL,
                StringHelper.getString(R.string.retrieve_no_tour_payloads_failed_error_description),
                StringHelper.getString(R.string.retrieve_no_tour_payloads_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
        return null
    }

    @Synchronized
    override fun contains(): Boolean {
        LoggingUtility.logMethodEntry("contains")
        val containsPayload = persistence.contains(key)
        LoggingUtility.logMethodExit("contains", "$containsPayload")
        return containsPayload
    }

    @Synchronized
    override fun remove() {
        LoggingUtility.logMethodEntry("remove")
        persistence.remove(key)
        LoggingUtility.logMethodExit("remove")
    }

    // Removes every stored entry whose key belongs to the legacy payload storage.
    @Synchronized
    override fun removeLegacyData() {
        LoggingUtility.logMethodEntry("removeLegacyData")
        try {
            // Key names are read from the legacy SharedPreferences file, but each match is removed
            // through the injected persistence provider.
            val sharedPreferences = sdkConfiguration.application.applicationContext.getSharedPreferences(legacy_shared_preferences_key, Context.MODE_PRIVATE)
            val allEntries: Map<String, *> = sharedPreferences.all!!
            // The match is a substring test anywhere in the key. For example,
            // "x.access.payloads.7" matches, while a key without that fragment is left alone.
            for ((key) in allEntries.filter { e -> e.key.contains(legacy_uri_payloads) }) {
                persistence.remove(key)
            }
        } catch (e: Exception) {
            // Any error, including a null from the !! above, is logged and swallowed. The exit log
            // below still runs, and no exception reaches the caller.
            AlLog.e("Failed to remove legacy data with exception: ${e.localizedMessage}")
        }
        LoggingUtility.logMethodExit("removeLegacyData")
    }
}
