/*
 * Caches the account and the connected accounts in memory on top of two persistence managers. The
 * read methods load the caches from storage and are meant to run before the retrieve methods
 * return stored data. Store methods write to storage first and update memory only after that
 * succeeds. Every method is synchronized on the persister, so the caches and storage change
 * together.
 */
package com.telmetia.accesssdk.actions

import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.IModelPersistenceManager
import com.telmetia.accesssdk.interfaces.Publisher
import com.telmetia.accesssdk.models.Account
import com.telmetia.accesssdk.models.ConnectedAccount
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R
import java.util.UUID

/**
 * Keeps the account and the connected accounts in memory and in persistence. The account is
 * published whenever it is read from storage or stored, so its subscribers (the hub configuration's
 * device id) follow it.
 */
class AccountPersister(
    private val connectedAccountPersistenceManager: IModelPersistenceManager<ArrayList<ConnectedAccount>>,
    private val accountPersistenceManager: IModelPersistenceManager<Account>,
    private val accountPublisher: Publisher<Account>
) {
    /**
     * Account.empty until a stored account is read or a new one is stored.
     */
    private var account: Account = Account.empty
    /**
     * Only this class changes the list; callers receive copies.
     */
    private val connectedAccounts: ArrayList<ConnectedAccount> = ArrayList()

    @Synchronized
    @Throws(MobileAccessException::class)
    fun readAccountFromPersistentStorage() {
        LoggingUtility.logMethodEntry("readAccountFromPersistentStorage")
        val stored = try {
            accountPersistenceManager.retrieve()
        } catch (e: Exception) {
            AlLog.e(e, "Encountered an unexpected error while reading the account from persistent storage")
            // Rewraps any retrieval failure with the persister's own description and recovery
            // text.
            throw MobileAccessException(e, MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL,
                StringHelper.getString(R.string.account_persister_initialize_failed_error_description),
                StringHelper.getString(R.string.retrieve_account_failed_failure_reason),
                StringHelper.getString(R.string.account_persister_recovery_suggestion)
            )
        }
        // With nothing stored, the current account stays as it is and no update is published.
        if (stored != null) {
            account = stored
            accountPublisher.publishUpdate(stored)
        }
        LoggingUtility.logMethodExit("readAccountFromPersistentStorage")
    }

    @Synchronized
    @Throws(MobileAccessException::class)
    fun readConnectedAccountsFromPersistentStorage() {
        LoggingUtility.logMethodEntry("readConnectedAccountsFromPersistentStorage")
        val stored = try {
            connectedAccountPersistenceManager.retrieve()
        } catch (e: Exception) {
            AlLog.e(e, "Encountered an unexpected error while reading connected accounts from persistent storage")
            throw MobileAccessException(e, MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL,
                StringHelper.getString(R.string.account_persister_initialize_failed_error_description),
                StringHelper.getString(R.string.retrieve_connected_accounts_failed_failure_reason),
                StringHelper.getString(R.string.account_persister_recovery_suggestion)
            )
        }
        if (stored != null) {
            // Replaces the cache's contents instead of merging, so it matches storage exactly.
            connectedAccounts.clear()
            connectedAccounts.addAll(stored)
        }
        LoggingUtility.logMethodExit("readConnectedAccountsFromPersistentStorage")
    }

    @Synchronized
    fun retrieveAccount(): Account = account

    @Synchronized
    fun storeAccount(newAccount: Account) {
        // Persisting first means a failed store leaves the in-memory account and the subscribers
        // unchanged.
        accountPersistenceManager.store(newAccount)
        account = newAccount
        accountPublisher.publishUpdate(newAccount)
    }

    @Synchronized
    fun retrieveConnectedAccounts(): ArrayList<ConnectedAccount> = ArrayList(connectedAccounts)

    @Synchronized
    fun retrieveConnectedAccount(id: UUID): ConnectedAccount? = connectedAccounts.firstOrNull { it.ID == id }

    /**
     * Adds the connected account, or replaces the stored one with the same id.
     */
    @Synchronized
    fun storeConnectedAccount(connectedAccount: ConnectedAccount) {
        // A replaced account moves to the end: storing B' into [A, B, C] gives [A, C, B'].
        val updated = ArrayList(connectedAccounts.filter { it.ID != connectedAccount.ID })
        updated.add(connectedAccount)
        // If the store throws, the cache keeps its previous contents.
        connectedAccountPersistenceManager.store(updated)
        connectedAccounts.clear()
        connectedAccounts.addAll(updated)
    }

    @Synchronized
    fun removeAccount() {
        // Only storage is cleared; the in-memory account stays until clear is called.
        accountPersistenceManager.remove()
    }

    @Synchronized
    fun removeConnectedAccount() {
        connectedAccountPersistenceManager.remove()
    }

    /**
     * Forgets the in-memory account and connected accounts; persistence is left as it is.
     */
    @Synchronized
    fun clear() {
        // Nothing is published here, so subscribers keep the last account they received.
        account = Account.empty
        connectedAccounts.clear()
    }

    @Synchronized
    fun removeLegacyData() {
        accountPersistenceManager.removeLegacyData()
        connectedAccountPersistenceManager.removeLegacyData()
    }
}
