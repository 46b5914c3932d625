/*
 * AccountManager keeps the enrolled account and its connected accounts in an AccountPersister, and
 * holds the currently selected connected account only in memory. Enrollment is judged by whether
 * the persister's account is empty. initialize and confirmEnrollment read both models from
 * storage. A FAILED_TO_RETRIEVE_MODEL error there leads to stored data being removed instead of
 * failing, and any other read error becomes OPERATION_FAILED. storeEnrollmentResult writes the
 * account, then its connected account, then selects it. Most public methods lock on the instance
 * to guard the selection, and persister failures reach callers as MobileAccessException built from
 * localized strings.
 */
package com.telmetia.accesssdk.managers

import com.telmetia.accesssdk.actions.AccountPersister
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.InitializableAccountManagement
import com.telmetia.accesssdk.models.Account
import com.telmetia.accesssdk.models.ConnectedAccount
import com.telmetia.accesssdk.models.EnrollmentResult
import com.telmetia.accesssdk.models.PlenaryCredentials
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper.Companion.getString
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R
import java.util.UUID

/**
 * Provides functionalities for managing the storage and retrieval of a [Account] and [ConnectedAccount]s
 * @param accountPersister: Responsible for persisting Account and ConnectedAccount responses
 */
class AccountManager(
    var accountPersister: AccountPersister,

) : InitializableAccountManagement {

    /**
     * Starts null, so nothing is selected until storeEnrollmentResult or selectConnectedAccount
     * assigns it; clearSelectedAccount and uninitialize reset it. It is never written to storage
     * by this class, so a new instance starts with no selection.
     */
    private var mutableSelectedConnectedAccount: ConnectedAccount? = null

    /**
     * Does no storage read of its own: the answer is whatever Account the persister currently
     * returns, true only when that account is not empty.
     */
    @Synchronized
    override fun isEnrolled() = !accountPersister.retrieveAccount().isEmpty

    /**
     * Calls the synchronized getter while already holding the same monitor; Kotlin/JVM monitors
     * are reentrant, so this does not block.
     */
    @Synchronized
    override fun isConnectedAccountSelected() = getSelectedConnectedAccount() != null

    @Synchronized
    override fun getSelectedConnectedAccount(): ConnectedAccount? = mutableSelectedConnectedAccount

    /**
     * Runs in two phases, the account read and then the connected-accounts read. A recoverable
     * failure in either phase removes data and returns early, which also skips any later phase.
     * Every other failure is rethrown as OPERATION_FAILED with the original exception as cause.
     */
    override fun initialize() {
        val methodName = "initialize"
        LoggingUtility.logMethodEntry(methodName)
        try {
            accountPersister.readAccountFromPersistentStorage()
        } catch (e: Exception) {
            when (e) {
                is MobileAccessException -> {
                    // Only this exception type is treated as recoverable; every other
                    // MobileAccessException type falls to the else branch and aborts
                    // initialization.
                    if (e.mobileAccessExceptionType == MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL) {
                        AlLog.w("Encountered an error while reading account. Attempting recovery.")
                        try {
                            // Removes the stored account and connected accounts and then clears
                            // the persister. If any of those steps throws, the error is wrapped as
                            // OPERATION_FAILED below.
                            removeAllPersistedAccountData()
                            LoggingUtility.logMethodExit(methodName)
                        } catch (removeException: Exception) {
                            AlLog.e(
                                removeException,
                                "Encountered an error while removing all account and connected account data"
                            )
                            throw MobileAccessException(
                                removeException,
                                MobileAccessExceptionType.OPERATION_FAILED,
                                getString(R.string.account_manager_initialize_failed_error_description),
                                getString(R.string.account_manager_initialize_failed_failure_reason),
                                getString(R.string.default_recovery_suggestion)
                            )
                        }
                        // Returning here skips the connected-account read; the removal above
                        // already deleted the connected accounts, so nothing is left to load.
                        return
                    } else {
                        AlLog.e(e, "Encountered an error while reading account from persistent storage")
                        // The original MobileAccessException is kept only as the cause, so callers
                        // always see OPERATION_FAILED from initialize regardless of the
                        // persister's type.
                        throw MobileAccessException(
                            e,
                            MobileAccessExceptionType.OPERATION_FAILED,
                            getString(R.string.account_manager_initialize_failed_error_description),
                            getString(R.string.account_manager_initialize_failed_failure_reason),
                            getString(R.string.default_recovery_suggestion)
                        )
                    }
                }
                else -> {
                    // Non-MobileAccessException failures, such as runtime errors from the
                    // persister, get the same OPERATION_FAILED wrapping.
                    AlLog.e(e, "Encountered an error while reading account from persistent storage")
                    throw MobileAccessException(
                        e,
                        MobileAccessExceptionType.OPERATION_FAILED,
                        getString(R.string.account_manager_initialize_failed_error_description),
                        getString(R.string.account_manager_initialize_failed_failure_reason),
                        getString(R.string.default_recovery_suggestion)
                    )
                }
            }
        }

        // Reached only when the account read succeeded or threw nothing.
        try {
            accountPersister.readConnectedAccountsFromPersistentStorage()
        } catch (e: Exception) {
            when (e) {
                is MobileAccessException -> {
                    if (e.mobileAccessExceptionType == MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL) {
                        AlLog.w("Encountered an error while reading connected account(s) (possible recoverable error)")
                        try {
                            // Unlike the account phase, recovery here removes only
                            // connected-account data and leaves the stored account in place, so
                            // isEnrolled can still report true afterwards.
                            removePersistedConnectedAccountData()
                            LoggingUtility.logMethodExit(methodName)
                        } catch (removeException: Exception) {
                            AlLog.e(
                                removeException,
                                "Encountered an error while removing all account and connected account data"
                            )
                            throw MobileAccessException(
                                removeException,
                                MobileAccessExceptionType.OPERATION_FAILED,
                                getString(R.string.account_manager_initialize_failed_error_description),
                                getString(R.string.account_manager_initialize_failed_failure_reason),
                                getString(R.string.default_recovery_suggestion)
                            )
                        }
                        return
                    } else {
                        AlLog.e(e, "Encountered an error while reading connected account(s) from persistent storage")
                        throw MobileAccessException(
                            e,
                            MobileAccessExceptionType.OPERATION_FAILED,
                            getString(R.string.account_manager_initialize_failed_error_description),
                            getString(R.string.account_manager_initialize_failed_failure_reason),
                            getString(R.string.default_recovery_suggestion)
                        )
                    }
                }
                else -> {
                    AlLog.e(e, "Encountered an error while reading connected account(s) from persistent storage")
                    throw MobileAccessException(
                        e,
                        MobileAccessExceptionType.OPERATION_FAILED,
                        getString(R.string.account_manager_initialize_failed_error_description),
                        getString(R.string.account_manager_initialize_failed_failure_reason),
                        getString(R.string.default_recovery_suggestion)
                    )
                }
            }
        }
        // Exit is logged here only when both reads succeeded; the early-return recovery paths log
        // their own exit before returning.
        LoggingUtility.logMethodExit(methodName)
    }

    /**
     * Calls the persister's clear and drops the selection. It does not call removeAccount or
     * removeConnectedAccount, so what is dropped from storage depends on the persister's clear.
     */
    override fun uninitialize() {
        val methodName = "uninitialize"
        LoggingUtility.logMethodEntry(methodName)

        accountPersister.clear()
        clearSelectedAccount()

        LoggingUtility.logMethodExit(methodName)
    }

    /**
     * Reads storage like initialize but returns the enrollment state afterwards. Recovery in
     * either phase removes all account data, so the returned value reflects the state after
     * removal. Example: an unreadable stored account leads to removal, then isEnrolled() is
     * evaluated on the cleared persister.
     */
    override fun confirmEnrollment(): Boolean {
        val methodName = "confirmEnrollment"
        LoggingUtility.logMethodEntry(methodName)

        try {
            accountPersister.readAccountFromPersistentStorage()
        } catch (e: Exception) {
            when (e) {
                is MobileAccessException -> {
                    if (e.mobileAccessExceptionType == MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL) {
                        AlLog.w("Encountered an error while reading account. Attempting recovery.")
                        try {
                            removeAllPersistedAccountData()
                            LoggingUtility.logMethodExit(methodName)
                            // Recovery does not end in an exception; the caller gets a boolean,
                            // which is false when the removal left the persister's account empty.
                            return isEnrolled()
                        } catch (removeException: Exception) {
                            AlLog.e(
                                removeException,
                                "Encountered an error while removing all account and connected account data"
                            )
                            throw MobileAccessException(
                                removeException,
                                MobileAccessExceptionType.OPERATION_FAILED,
                                getString(R.string.account_manager_confirm_enrollment_failed_error_description),
                                getString(R.string.account_manager_confirm_enrollment_failure_reason),
                                getString(R.string.default_recovery_suggestion)
                            )
                        }
                    } else {
                        AlLog.e(e, "Encountered an error while reading account from persistent storage")
                        throw MobileAccessException(
                            e,
                            MobileAccessExceptionType.OPERATION_FAILED,
                            getString(R.string.account_manager_confirm_enrollment_failed_error_description),
                            getString(R.string.account_manager_confirm_enrollment_failure_reason),
                            getString(R.string.default_recovery_suggestion)
                        )
                    }
                }
                else -> {
                    AlLog.e(e, "Encountered an error while reading account from persistent storage")
                    throw MobileAccessException(
                        e,
                        MobileAccessExceptionType.OPERATION_FAILED,
                        getString(R.string.account_manager_confirm_enrollment_failed_error_description),
                        getString(R.string.account_manager_confirm_enrollment_failure_reason),
                        getString(R.string.default_recovery_suggestion)
                    )
                }
            }
        }

        // Connected accounts are read only for an enrolled device; when no account is present, the
        // method goes straight to returning false via isEnrolled().
        if (isEnrolled()) {
            try {
                accountPersister.readConnectedAccountsFromPersistentStorage()
            } catch (e: Exception) {
                when (e) {
                    is MobileAccessException -> {
                        if (e.mobileAccessExceptionType == MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL) {
                            AlLog.w("Encountered an error while reading connected account(s). Attempting recovery.")
                            try {
                                // Here a connected-account read failure removes the account as
                                // well, which differs from initialize, where only
                                // connected-account data is removed in this case.
                                removeAllPersistedAccountData()
                                LoggingUtility.logMethodExit(methodName)
                                return isEnrolled()
                            } catch (removeException: Exception) {
                                AlLog.e(
                                    removeException,
                                    "Encountered an error while removing all account and connected account data"
                                )
                                throw MobileAccessException(
                                    removeException,
                                    MobileAccessExceptionType.OPERATION_FAILED,
                                    getString(R.string.account_manager_confirm_enrollment_failed_error_description),
                                    getString(R.string.account_manager_confirm_enrollment_failure_reason),
                                    getString(R.string.default_recovery_suggestion)
                                )
                            }
                        } else {
                            AlLog.e(e, "Encountered an error while reading connected account(s) from persistent storage")
                            throw MobileAccessException(
                                e,
                                MobileAccessExceptionType.OPERATION_FAILED,
                                getString(R.string.account_manager_confirm_enrollment_failed_error_description),
                                getString(R.string.account_manager_confirm_enrollment_failure_reason),
                                getString(R.string.default_recovery_suggestion)
                            )
                        }
                    }
                    else -> {
                        AlLog.e(e, "Encountered an error while reading connected account(s) from persistent storage")
                        throw MobileAccessException(
                            e,
                            MobileAccessExceptionType.OPERATION_FAILED,
                            getString(R.string.account_manager_confirm_enrollment_failed_error_description),
                            getString(R.string.account_manager_confirm_enrollment_failure_reason),
                            getString(R.string.default_recovery_suggestion)
                        )
                    }
                }
            }
        }
        LoggingUtility.logMethodExit(methodName)

        return isEnrolled()
    }

    /**
     * Applies the token to the selected in-memory connected account first and then persists that
     * account. Because the object is updated before the store, a store failure leaves the selected
     * account carrying the new token while the stored copy keeps the old one.
     */
    @Synchronized
    override fun updateAccessToken(accessToken: String)
    {
        // The token itself is not written to the log
        val parameters = mapOf<String, Any>(
            "accesstoken" to "<redacted>"
        )
        LoggingUtility.logMethodEntry("updateAccessToken", parameters)

        // This is the reentrant synchronized getter, so the selection cannot change between this
        // read and the store below.
        val selectedAccount = this.getSelectedConnectedAccount()
        if (selectedAccount != null)
        {
            selectedAccount.updateAccessToken(accessToken)
        }
        else
        {
            // Without a selection the method throws NO_CONNECTED_ACCOUNT_SELECTED before touching
            // the token or storage.
            val noConnectedAccountSelected = MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.NO_CONNECTED_ACCOUNT_SELECTED,
                    getString(R.string.update_access_token_without_selected_connected_account_error_description),
                    getString(R.string.update_access_token_without_selected_connected_account_failure_reason),
                    getString(R.string.update_access_token_without_selected_connected_account_recovery_suggestion)
            )

            AlLog.e(noConnectedAccountSelected, "Encountered an error while updating access token")
            throw noConnectedAccountSelected
        }

        try
        {
            // Reuses the public store method on the same monitor. Its failures already arrive as
            // FAILED_TO_STORE_MODEL, and the catch below wraps them again with token-specific
            // text.
            this.storeConnectedAccount(selectedAccount)
            LoggingUtility.logMethodExit("updateAccessToken", message = "Updated the stored connected account with a new access token")
        }
        catch(e: Exception)
        {
            val storeTokenException = MobileAccessException(
                e,
                MobileAccessExceptionType.FAILED_TO_STORE_MODEL,
                getString(R.string.store_updated_access_token_failed_error_description),
                getString(R.string.store_updated_access_token_failed_failure_reason),
                getString(R.string.default_recovery_suggestion)
            )

            AlLog.e(e, "Encountered an error while storing the updated accessToken")
            throw storeTokenException
        }
    }

    /**
     * Not synchronized itself; its only caller, storeEnrollmentResult, already holds the instance
     * lock. A MobileAccessException from the persister keeps its own failureReason and
     * recoverySuggestion, and only the description is replaced.
     */
    private fun storeAccount(account: Account) {
        val methodName = "storeAccount"
        val parameters = mapOf<String, Any>(
            "account" to account.toString()
        )
        LoggingUtility.logMethodEntry(methodName, parameters)

        try {
            accountPersister.storeAccount(account)
            LoggingUtility.logMethodExit(methodName)
        } catch (e: MobileAccessException) {
            AlLog.e(
                e,
                "Encountered a 'MobileAccessException' from accountPersister while saving the provided account"
            )
            throw MobileAccessException(
                e,
                MobileAccessExceptionType.FAILED_TO_STORE_MODEL,
                getString(R.string.store_account_failed_error_description),
                e.failureReason,
                e.recoverySuggestion
            )
        } catch (e: Exception) {
            // Exceptions that are not MobileAccessException carry no reason or suggestion, so the
            // localized defaults are used instead.
            AlLog.e(
                e,
                "Encountered a generic exception from accountPersister while saving the provided account"
            )
            throw MobileAccessException(
                e,
                MobileAccessExceptionType.FAILED_TO_STORE_MODEL,
                getString(R.string.store_account_failed_error_description),
                getString(R.string.store_account_failed_failure_reason),
                getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * Writes through to the persister without changing the in-memory selection. Any failure
     * becomes FAILED_TO_STORE_MODEL with the original as cause.
     */
    @Synchronized
    override fun storeConnectedAccount(connectedAccount: ConnectedAccount)
    {
        val methodName = "storeConnectedAccount"
        val parameters = mapOf<String, Any>(
            "connectedAccount" to connectedAccount.toString()
        )
        LoggingUtility.logMethodEntry(methodName, parameters)

        try {
            accountPersister.storeConnectedAccount(connectedAccount)
            LoggingUtility.logMethodExit(methodName)
        } catch (e: Exception) {
            val accountError = MobileAccessException(
                e,
                MobileAccessExceptionType.FAILED_TO_STORE_MODEL,
                getString(R.string.store_connected_account_failed_error_description),
                getString(R.string.store_connected_account_failed_failure_reason),
                getString(R.string.default_recovery_suggestion)
            )

            AlLog.e(e, "Encountered a failure while trying to persist the connectedAccount")
            throw accountError
        }
    }

    /**
     * Order matters: account first, then connected account, and only after both succeed is the
     * connected account selected. If the connected-account store throws, the account write is not
     * undone here and the previous selection stays.
     */
    @Synchronized
    override fun storeEnrollmentResult(enrollmentResult: EnrollmentResult) {
        val methodName = "storeEnrollmentResult"
        val parameters = mapOf<String, Any>(
            "enrollmentResult" to enrollmentResult.toString()
        )
        LoggingUtility.logMethodEntry(methodName, parameters)

        try {
            storeAccount(enrollmentResult.account)
            storeConnectedAccount(enrollmentResult.connectedAccount)
            mutableSelectedConnectedAccount = enrollmentResult.connectedAccount
            LoggingUtility.logMethodExit(methodName)
        } catch (e: Exception) {
            // Inner failures are already FAILED_TO_STORE_MODEL wrappers, so the cause chain is
            // this exception, then the store wrapper, then the persister's exception.
            val storeEnrollmentResultException = MobileAccessException(
                e,
                MobileAccessExceptionType.FAILED_TO_STORE_MODEL,
                getString(R.string.store_enrollment_result_failed_error_description),
                getString(R.string.store_enrollment_result_failed_failure_reason),
                getString(R.string.store_enrollment_result_failed_recovery_suggestion)
            )

            AlLog.e(storeEnrollmentResultException, "Encountered an error while attempting to store enrollment result")
            throw storeEnrollmentResultException
        }
    }

    /**
     * Returns the persister's account as is, including an empty one, so callers must check isEmpty
     * themselves. Only thrown failures are converted, to FAILED_TO_RETRIEVE_MODEL.
     */
    @Synchronized
    override fun retrieveAccount(): Account {
        val methodName = "retrieveAccount"
        LoggingUtility.logMethodEntry(methodName)
        return try {
            val account = accountPersister.retrieveAccount()
            LoggingUtility.logMethodExit(methodName, account.toString())
            account
        } catch (e: Exception) {
            val accountError = MobileAccessException(
                e,
                MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL,
                getString(R.string.retrieve_account_failed_error_description),
                getString(R.string.retrieve_account_failed_failure_reason),
                getString(R.string.default_recovery_suggestion)
            )
            AlLog.e(accountError, "Encountered an unexpected error while retrieving account")
            throw accountError
        }
    }

    /**
     * @return [PlenaryCredentials]
     * @throws [MobileAccessException] a MobileAccessException will be thrown if either the saved account or connected account is not found
     */
    override fun retrievePlenaryCredentials(): PlenaryCredentials {
        val methodName = "retrievePlenaryCredentials"
        LoggingUtility.logMethodEntry(methodName)

        // This empty placeholder is never returned: every path either replaces it with real
        // credentials or throws.
        var plenaryAccount: PlenaryCredentials = PlenaryCredentials.empty()
        val account: Account = accountPersister.retrieveAccount()

        synchronized(this)
        {
            // The account check comes first, so a device with no account reports ACCOUNT_NOT_FOUND
            // even when no connected account is selected either.
            if (account.isEmpty) {
                val plenaryAccountException = MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.ACCOUNT_NOT_FOUND,
                    getString(R.string.retrieve_plenary_credentials_account_failed_error_description),
                    getString(R.string.retrieve_plenary_credentials_account_failed_failure_reason),
                    getString(R.string.retrieve_plenary_credentials_failed_recovery_suggestion)
                )

                AlLog.e(
                    plenaryAccountException,
                    "Encountered an error while retrieving plenary account, account was not found"
                )
                throw plenaryAccountException
            }

            // The selection comes from memory, not storage, so credentials are available only
            // after storeEnrollmentResult or selectConnectedAccount has run on this instance.
            val connectedAccount: ConnectedAccount? = getSelectedConnectedAccount()
            if (connectedAccount != null) {
                plenaryAccount = PlenaryCredentials(account, connectedAccount)
            } else {
                val plenaryAccountException = MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.NO_CONNECTED_ACCOUNT_SELECTED,
                    getString(R.string.retrieve_plenary_credentials_connected_account_failed_error_description),
                    getString(R.string.retrieve_plenary_credentials_connected_account_failed_failure_reason),
                    getString(R.string.retrieve_plenary_credentials_failed_recovery_suggestion)
                )

                AlLog.e(
                    plenaryAccountException,
                    "Encountered an error while retrieving plenary account, no connected account selected"
                )
                throw plenaryAccountException
            }

            LoggingUtility.logMethodExit(methodName, plenaryAccount.toString())
        }
        return plenaryAccount
    }

    /**
     * Looks the identifier up in the persister and makes the result the selection. When the lookup
     * returns null, CONNECTED_ACCOUNT_NOT_FOUND is thrown and the previous selection is kept.
     */
    @Synchronized
    override fun selectConnectedAccount(connectedAccountIdentifier: UUID)
    {
        val methodName = "selectConnectedAccount"
        val parameters = mapOf<String, Any>(
            "connectedAccountIdentifier" to connectedAccountIdentifier.toString()
        )
        LoggingUtility.logMethodEntry(methodName, parameters)

        val connectedAccount = accountPersister.retrieveConnectedAccount(connectedAccountIdentifier)
        if (connectedAccount == null)
        {
            AlLog.w("Unable to find a connected account with identifier: [$connectedAccountIdentifier]")

            val connectedAccountException = MobileAccessException(
                Exception(),
                MobileAccessExceptionType.CONNECTED_ACCOUNT_NOT_FOUND,
                getString(R.string.find_connected_account_failed_error_description),
                getString(R.string.find_connected_account_failed_failure_reason, connectedAccountIdentifier),
                getString(R.string.select_connected_account_failed_recovery_suggestion)
            )

            throw connectedAccountException
        }

        LoggingUtility.logMethodExit(methodName)
        // The selection is assigned only on the found path, after the exit log.
        mutableSelectedConnectedAccount = connectedAccount
    }

    @Synchronized
    override fun clearSelectedAccount() {
        val methodName = "clearSelectedAccount"
        LoggingUtility.logMethodEntry(methodName)

        mutableSelectedConnectedAccount = null

        LoggingUtility.logMethodExit(methodName)
    }

    /**
     * Not synchronized and never touches the selection. It scans the persister's full list and
     * returns the first entry whose integrationId and assignmentIdentity both match. When nothing
     * matches, it returns ConnectedAccount.empty rather than null or an exception.
     */
    override fun findConnectedAccount(
        integrationId: UUID,
        assignmentIdentity: String
    ): ConnectedAccount {
        val connectedAccounts = accountPersister.retrieveConnectedAccounts()
        val response = connectedAccounts.filter {
            it.integrationId == integrationId && it.assignmentIdentity == assignmentIdentity
        }

        return if (response.isNullOrEmpty()) {
            ConnectedAccount.empty
        } else {
            // With several entries matching the same pair, list order decides: index 0 of the
            // filtered result wins.
            response[0]
        }
    }

    /**
     * Delegates directly to the persister with no error wrapping, so its exceptions reach the
     * caller unchanged.
     */
    override fun removeLegacyData() {
        val methodName = "removeLegacyData"
        LoggingUtility.logMethodEntry(methodName)

        accountPersister.removeLegacyData()

        LoggingUtility.logMethodExit(methodName)
    }

    /**
     * Steps run in sequence with no catch: if removing the account throws, the connected-account
     * removal and clear are skipped. The exception then reaches the recovery code in initialize or
     * confirmEnrollment, which rethrows it as OPERATION_FAILED.
     */
    private fun removeAllPersistedAccountData() {
        removePersistedAccountData()
        removePersistedConnectedAccountData()
        accountPersister.clear()
    }

    /**
     * Logs and rethrows the same exception object, so callers can still inspect its original type
     * and cause.
     */
    private fun removePersistedAccountData() {
        try {
            accountPersister.removeAccount()
        } catch (e: Exception) {
            AlLog.e(e, "Encountered an error while removing account from persistent storage")
            throw e
        }
    }

    /**
     * Removes connected-account data and leaves the stored account untouched. It is used on its
     * own by initialize's connected-account recovery and as the second step of full removal.
     */
    private fun removePersistedConnectedAccountData() {
        try {
            accountPersister.removeConnectedAccount()
        } catch (e: Exception) {
            AlLog.e(e, "Encountered an error while removing connected accounts from persistent storage")
            throw e
        }
    }
}
