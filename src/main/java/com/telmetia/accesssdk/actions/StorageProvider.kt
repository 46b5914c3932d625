package com.telmetia.accesssdk.actions

import com.telmetia.accesssdk.configuration.SDKConfiguration
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.IStorageProvidable
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.alsecurity.AlSecureStorage
import com.telmetia.altranslation.AlJsonUtility
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R
import java.io.Serializable

/**
 * This class allows for storing/retrieving serializable data to secure storage.
 *
 * @property sdkConfiguration The configuration of the SDK.
 * @property secureStorage An optional [AlSecureStorage] instance used for storing the data.
 * @property jsonUtility An optional [AlJsonUtility] instance used for serialization/deserialization.
 */
internal class StorageProvider(
    val sdkConfiguration: SDKConfiguration,
    val secureStorage: AlSecureStorage? = null,
    val jsonUtility: AlJsonUtility? = null
) : IStorageProvidable {

    /**
     * The data is stored as JSON text under the key. Any failure, whether in serialization or in
     * storage, is rethrown as FAILED_TO_STORE_MODEL with the cause attached.
     */
    @Throws(MobileAccessException::class)
    override fun <T : Serializable> store(key: String, data: T) {
        LoggingUtility.logMethodEntry("store")

        try {
            // When no utility or storage was injected, a new default is built on every call, and
            // it is not kept for later calls.
            val utility = jsonUtility ?: AlJsonUtility()

            // Store the provided model in secure storage.
            (secureStorage ?: AlSecureStorage(sdkConfiguration.application, sdkConfiguration.keyManagement)).store(
                key,
                utility.toJson(data)
            )

            // The exit is logged only on success; a failed store logs the exception instead.
            LoggingUtility.logMethodExit("store")
        } catch (e: Exception) {
            // An exception was encountered while attempting to store an object. Log this and throw a mapped exception.
            AlLog.d("An exception was encountered while attempting to store an object in StorageProvidable Exception: [$e]")

            throw MobileAccessException(
                underlyingException = e,
                type = MobileAccessExceptionType.FAILED_TO_STORE_MODEL,
                errorDescription = StringHelper.getString(R.string.store_failed_error_description),
                failureReason = StringHelper.getString(R.string.store_failed_failure_reason),
                recoverySuggestion = StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * The stored JSON is parsed back into the requested type. A missing key, bad JSON or a null
     * result all surface as FAILED_TO_RETRIEVE_MODEL, so a null is never returned.
     */
    @Throws(MobileAccessException::class)
    override fun <T : Serializable> retrieve(key: String, type: Class<T>): T {
        LoggingUtility.logMethodEntry("retrieve")

        try {
            val retrievedModel = (jsonUtility ?: AlJsonUtility()).fromJson(
                // Retrieve our model from secure storage.
                (secureStorage ?: AlSecureStorage(sdkConfiguration.application, sdkConfiguration.keyManagement)).retrieve(
                    key
                ),
                type
            )

            LoggingUtility.logMethodExit("retrieve")

            // A null from fromJson becomes a NullPointerException here, which the catch below
            // wraps like any other retrieve failure.
            return retrievedModel!!
        } catch (e: Exception) {
            // An exception was encountered while attempting to retrieve an object. Log this and throw a mapped exception.
            AlLog.d("An exception was encountered while attempting to retrieve an object in StorageProvidable Exception: [$e]")

            throw MobileAccessException(
                underlyingException = e,
                type = MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL,
                errorDescription = StringHelper.getString(R.string.retrieve_failed_error_description),
                failureReason = StringHelper.getString(R.string.retrieve_failed_failure_reason),
                recoverySuggestion = StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * Unlike store and retrieve, this has no try, so exceptions from secure storage reach the
     * caller unwrapped and the exit is not logged.
     */
    override fun contains(key: String): Boolean {
        LoggingUtility.logMethodEntry("contains")

        // Check whether the provided model is contained in secure storage and return the result.
        return (secureStorage ?: AlSecureStorage(sdkConfiguration.application, sdkConfiguration.keyManagement)).contains(
            key
        ).also {
            // This runs only after contains has returned, so the exit log follows the storage
            // check.
            LoggingUtility.logMethodExit("contains")
        }
    }

    /**
     * Unlike store and retrieve, this has no try, so storage exceptions reach the caller unwrapped
     * and skip the exit log.
     */
    override fun remove(key: String) {
        LoggingUtility.logMethodEntry("remove")

        // Remove the provided object from secure storage.
        (secureStorage ?: AlSecureStorage(sdkConfiguration.application, sdkConfiguration.keyManagement)).remove(
            key
        )

        LoggingUtility.logMethodExit("remove")
    }
}
