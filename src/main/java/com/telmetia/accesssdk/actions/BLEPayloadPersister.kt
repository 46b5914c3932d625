/*
 * Holds in-memory lists of access payloads and no-tour payloads, each backed by its own
 * persistence manager. The read methods reload a list from storage. The store methods write
 * storage and then replace the list. The retrieve methods return copies, so callers cannot resize
 * the cached lists. Clearing memory and removing stored data are separate calls, and
 * removeLegacyData only reaches the access payload manager. All methods are synchronized on the
 * instance, so both lists share one lock.
 */
package com.telmetia.accesssdk.actions

import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.BLEPayloadPersistence
import com.telmetia.accesssdk.interfaces.IModelPersistenceManager
import com.telmetia.accesssdk.models.AccessPayload
import com.telmetia.accesssdk.models.NoTourPayload
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

/**
 * The provider of payload persistence operations
 *
 */
internal class BLEPayloadPersister(
    private val accessPayloadPersistenceManager: IModelPersistenceManager<ArrayList<AccessPayload>>,
    private val noTourPayloadPersistenceManager: IModelPersistenceManager<ArrayList<NoTourPayload>>
) : BLEPayloadPersistence {

    /**
     * These caches mirror what was last read or stored. They are changed only through clear and
     * addAll.
     */
    private val accessPayloads: ArrayList<AccessPayload> = ArrayList()
    private val noTourPayloads: ArrayList<NoTourPayload> = ArrayList()

    /**
     * A missing entry empties the cache here, because clear runs first and a null result becomes
     * an empty list. The rights persister behaves differently and keeps its list on null.
     */
    @Synchronized
    @Throws(MobileAccessException::class)
    override fun readAccessPayloadsFromPersistentStorage(){
        LoggingUtility.logMethodEntry("readAccessPayloadsFromPersistentStorage")
        try{
            // Clearing before retrieve means that a failed retrieve leaves the cache empty rather
            // than holding the old payloads.
            accessPayloads.clear()
            accessPayloads.addAll(accessPayloadPersistenceManager.retrieve() ?: ArrayList())
            LoggingUtility.logMethodExit("readAccessPayloadsFromPersistentStorage")
        }catch (exception: Exception){
            AlLog.e(exception, "Encountered an unexpected error while retrieving access payloads from persistent storage")
            // Any failure, once logged, becomes FAILED_TO_RETRIEVE_MODEL with the access payload
            // texts.
            throw MobileAccessException(Exception(), MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL,
                StringHelper.getString(R.string.retrieve_access_payloads_failed_error_description),
                StringHelper.getString(R.string.retrieve_access_payloads_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * Follows the same steps against the no-tour manager. For example, a stored list of 3 payloads
     * yields a cache of 3, and a missing entry yields a cache of 0.
     */
    @Synchronized
    @Throws(MobileAccessException::class)
    override fun readNoTourPayloadsFromPersistentStorage(){
        LoggingUtility.logMethodEntry("readNoTourPayloadsFromPersistentStorage")
        try{
            noTourPayloads.clear()
            noTourPayloads.addAll(noTourPayloadPersistenceManager.retrieve() ?: ArrayList())
            LoggingUtility.logMethodExit("readNoTourPayloadsFromPersistentStorage")
        }catch (exception: Exception){
            AlLog.e(exception, "Encountered an unexpected error while retrieving no tour payloads from persistent storage")
            throw MobileAccessException(Exception(), MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL,
                StringHelper.getString(R.string.retrieve_no_tour_payloads_failed_error_description),
                StringHelper.getString(R.string.retrieve_no_tour_payloads_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * Empties both caches at once but leaves both stored lists in place.
     */
    @Synchronized
    override fun clear() {
        LoggingUtility.logMethodEntry("clear")
        accessPayloads.clear()
        noTourPayloads.clear()
        LoggingUtility.logMethodExit("clear")
    }

    @Synchronized
    override fun retrieveAccessPayloads() : ArrayList<AccessPayload> {
        LoggingUtility.logMethodEntry("retrieveAccessPayloads")
        // This is a shallow copy. Adding or removing items in the result does not touch the cache,
        // but the payload objects themselves are shared.
        val output = ArrayList(accessPayloads)
        LoggingUtility.logMethodExit("retrieveAccessPayloads")
        return output
    }

    @Synchronized
    override fun retrieveNoTourPayloads() : ArrayList<NoTourPayload> {
        LoggingUtility.logMethodEntry("retrieveNoTourPayloads")
        val output = ArrayList(noTourPayloads)
        // The exit log records only the count, for example "2", not the payload contents.
        LoggingUtility.logMethodExit("retrieveNoTourPayloads", output.size.toString())
        return output
    }

    @Synchronized
    override fun storeAccessPayloads(accessPayloads : ArrayList<AccessPayload>) {
        LoggingUtility.logMethodEntry("storeAccessPayload", mapOf("storeAccessPayloads" to accessPayloads.size.toString()))
        // The parameter shadows the field, so the cache must be reached through
        // this.accessPayloads. Storage is written first, so a store that throws leaves the cache
        // unchanged.
        accessPayloadPersistenceManager.store(accessPayloads)
        this.accessPayloads.clear()
        this.accessPayloads.addAll(accessPayloads)
        LoggingUtility.logMethodExit("storeAccessPayload")
    }

    @Synchronized
    override fun storeNoTourPayloads(newNoTourPayloads : ArrayList<NoTourPayload>) {
        // Logs only the number of new payloads, not their contents.
        LoggingUtility.logMethodEntry("storeNoTourPayloads", mapOf(Pair("noTourPayloadCount", newNoTourPayloads.size.toString())))
        // As with access payloads, storage is written before the cache, so a failure leaves the
        // cache unchanged.
        noTourPayloadPersistenceManager.store(newNoTourPayloads)
        noTourPayloads.clear()
        noTourPayloads.addAll(newNoTourPayloads)
        LoggingUtility.logMethodExit("storeNoTourPayloads")
    }

    /**
     * Removes only the stored access payloads. The cache keeps them until clear or a new read.
     */
    @Synchronized
    override fun removeAccessPayloads() {
        LoggingUtility.logMethodEntry("removeAccessPayloads")
        accessPayloadPersistenceManager.remove()
        LoggingUtility.logMethodExit("removeAccessPayloads")
    }

    /**
     * Removes only the stored no-tour payloads. The cache keeps them until clear or a new read.
     */
    @Synchronized
    override fun removeNoTourPayloads() {
        LoggingUtility.logMethodEntry("removeNoTourPayloads")
        noTourPayloadPersistenceManager.remove()
        LoggingUtility.logMethodExit("removeNoTourPayloads")
    }

    /**
     * Only the access payload manager is asked to clean legacy data. The no-tour manager's
     * removeLegacyData is not called here.
     */
    @Synchronized
    override fun removeLegacyData() {
        LoggingUtility.logMethodEntry("removeLegacyData")
        accessPayloadPersistenceManager.removeLegacyData()
        LoggingUtility.logMethodExit("removeLegacyData")
    }
}
