/*
 * Serves BLE access rights for the selected connected account, read either from the persister's
 * cache or from the rights provider over the network, according to the request's cache behavior.
 * Each request first moves the shared state manager into RETRIEVING_ACCESS_RIGHTS, which is what
 * rejects a second request while one is running, and must end with a single transition back to
 * IDLE, since transitionToIdle throws when the state is already IDLE. Validation failures are
 * thrown to the caller after that idle transition. Network results and network failures reach the
 * delegate through callbacks posted to the main dispatcher. Network results are written to the
 * persister unfiltered and then narrowed to the selected connected account, the same filter
 * applied to cached rights.
 */
package com.telmetia.accesssdk.managers

import android.util.Pair
import com.telmetia.accesssdk.assemblies.RightsManagerDependenciesAssembly
import com.telmetia.accesssdk.delegates.RetrieveRightsDelegate
import com.telmetia.accesssdk.enums.CacheBehavior
import com.telmetia.accesssdk.enums.MobileAccessBLEState
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.BLEConnectedAccountRightPersistence
import com.telmetia.accesssdk.interfaces.InitializableAccountManagement
import com.telmetia.accesssdk.interfaces.InitializableRightsManagement
import com.telmetia.accesssdk.interfaces.MobileAccessBLEStateManagement
import com.telmetia.accesssdk.interfaces.RightsProvidable
import com.telmetia.accesssdk.models.BLEConnectedAccountRight
import com.telmetia.accesssdk.models.BLERight
import com.telmetia.accesssdk.models.requests.RetrieveRightsRequest
import com.telmetia.accesssdk.models.responses.RetrieveRightsResponse
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.analytics.tracker.IAlEventTracker
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.UUID

class RightsManager(dependencies: RightsManagerDependenciesAssembly) : InitializableRightsManagement {
    companion object {
        /**
         * Used as the tag on every analytics success and failure event this class records.
         */
        const val ANALYTIC_TAG = "RightsManager"
    }

    private val rightsProvidable: RightsProvidable = dependencies.rightsProvidable

    private val bleRightsPersister: BLEConnectedAccountRightPersistence = dependencies.bleRightsPersister

    /**
     * Holds the tracker returned by track(), obtained once at construction; this class calls only
     * its failureEvent and successEvent.
     */
    private val analyticsProvider: IAlEventTracker = dependencies.analyticsProvider.track()

    /**
     * Source of the initialization and authentication checks and of every state transition this
     * class makes.
     */
    private val stateManager: MobileAccessBLEStateManagement = dependencies.stateManager

    private val accountManager: InitializableAccountManagement = dependencies.accountManager

    /**
     * Asks the persister to read rights from persistent storage; a MobileAccessException is logged
     * and rethrown unchanged, while other exception types propagate without the log line.
     */
    override fun initialize() {
        LoggingUtility.logMethodEntry("initialize")
        try {
            bleRightsPersister.readBLEConnectedAccountRightsFromPersistentStorage()
        } catch (ex: MobileAccessException) {
            AlLog.e("Failed to initialize PayloadManager with exception: ${ex.localizedMessage}")
            throw ex
        }
        LoggingUtility.logMethodExit("initialize")
    }

    /**
     * Only clears the persister; it does not touch the state manager or the account manager.
     */
    override fun uninitialize() {
        LoggingUtility.logMethodEntry("uninitialize")
        bleRightsPersister.clear()
        LoggingUtility.logMethodExit("uninitialize")
    }

    override fun removeLegacyData() {
        LoggingUtility.logMethodEntry("removeLegacyData")
        bleRightsPersister.removeLegacyData()
        LoggingUtility.logMethodExit("removeLegacyData")
    }

    /**
     * The lock covers only the synchronous part: for network requests the method returns once the
     * coroutine is launched, so overlapping work is rejected by the RETRIEVING_ACCESS_RIGHTS state
     * rather than by this monitor.
     */
    @Synchronized
    override fun retrieveRights(request: RetrieveRightsRequest, completion: RetrieveRightsDelegate) {
        LoggingUtility.logMethodEntry("retrieveRights")

        // Check for invalid conditions to attempt an operation, and transition to retrieving access rights
        transitionToRetrievingAccessRightsIfValid()

        // Get the connected account ID to filter retrieved payloads, if the optional connected account ID is not found, throw an error
        val connectedAccountID: UUID? = accountManager.getSelectedConnectedAccount()?.ID
        // Runs after the state has already moved to RETRIEVING_ACCESS_RIGHTS, so the state is
        // returned to IDLE before throwing; if that idle transition fails, its ILLEGAL_STATE
        // exception, with this one as cause, is thrown instead.
        if (connectedAccountID == null) {
            AlLog.e("An attempt was made to retrieve rights without a selected connected account")
            val exception = MobileAccessException(
                Exception(),
                MobileAccessExceptionType.OPERATION_FAILED,
                StringHelper.getString(R.string.retrieve_ble_rights_failed_error_description),
                StringHelper.getString(R.string.not_authenticated_failure_reason),
                StringHelper.getString(R.string.authenticate_the_sdk_recovery_suggestion))

            analyticsProvider.failureEvent(
                ANALYTIC_TAG,
                "retrieve rights failed",
                Pair("Description", "The SDK has not selected a connected account prior to a request to retrieve rights")
            )
            transitionToIdle(exception)
            throw exception
        }

        // Determine how to retrieve rights based on supplied cache policy
        when (request.cacheBehavior) {
            // If the cache policy was set to cache only, retrieve rights from persistent storage, transition to idle state, and notify delegate
            CacheBehavior.RETRIEVE_FROM_CACHE -> {
                // Cache-only path: the success callback is posted before the idle transition, so
                // if transitionToIdle throws, the caller gets the exception while the success
                // callback is already scheduled.
                val connectedAccountRights: Array<BLEConnectedAccountRight> = retrieveRightsFromCache()
                val filteredRights: Array<BLERight> = filterRightsByConnectedAccountID(connectedAccountRights, connectedAccountID)
                notifyDelegateOfSuccess(completion, RetrieveRightsResponse(filteredRights))
                transitionToIdle()
                LoggingUtility.logMethodExit("retrieveRights")
                return
            }
            // If the cache policy was set to network only, retrieve rights from network without reading the cache
            CacheBehavior.RETRIEVE_FROM_NETWORK -> retrieveRightsFromNetwork(connectedAccountID, completion)

            // If the cache policy was set to network on empty cache, attempt to retrieve rights from persistent storage and then
            // retrieve rights from network if none are found in cache
            CacheBehavior.RETRIEVE_FROM_NETWORK_ON_EMPTY_CACHE -> {
                val connectedAccountRights: Array<BLEConnectedAccountRight> = retrieveRightsFromCache()
                val filteredRights: Array<BLERight> = filterRightsByConnectedAccountID(connectedAccountRights, connectedAccountID)
                // Empty means no rights for the selected connected account: a cache holding rights
                // only for account B still triggers a network fetch when account A is selected.
                if (filteredRights.isEmpty()) {
                    // The network path performs its own idle transition and exit logging inside
                    // its coroutine, so nothing more is done here.
                    retrieveRightsFromNetwork(connectedAccountID, completion)
                } else {
                    notifyDelegateOfSuccess(completion, RetrieveRightsResponse(filteredRights))
                    transitionToIdle()
                    LoggingUtility.logMethodExit("retrieveRights")
                }
                return
            }
            else -> {}
        }
    }

    /**
     * Resolves the account ID synchronously, so a missing account is thrown to the caller of
     * retrieveRights while still under its lock; the fetch, filtering, notification and idle
     * transition then run on Dispatchers.Default. Any exception from retrieveAccount, not only
     * MobileAccessException, is wrapped as OPERATION_FAILED with the not-authenticated reason.
     */
    private fun retrieveRightsFromNetwork(connectedAccountID: UUID, delegate: RetrieveRightsDelegate) {
        val accountID: UUID
        try {
            accountID = accountManager.retrieveAccount().accountID
        } catch (ex: Exception) {
            AlLog.e("An attempt was made to retrieve rights without account details")
            analyticsProvider.failureEvent(
                ANALYTIC_TAG,
                "retrieve rights failed",
                Pair("Description", "The SDK failed to retrieve account prior to a request to retrieve rights")
            )
            val exception = MobileAccessException(
                ex,
                MobileAccessExceptionType.OPERATION_FAILED,
                StringHelper.getString(R.string.retrieve_ble_rights_failed_error_description),
                StringHelper.getString(R.string.not_authenticated_failure_reason),
                StringHelper.getString(R.string.authenticate_the_sdk_recovery_suggestion)
            )
            // As in retrieveRights, the state goes back to IDLE before throwing, because the
            // request has already moved it to RETRIEVING_ACCESS_RIGHTS.
            transitionToIdle(exception)
            throw exception
        }
        // A fresh scope not tied to any lifecycle. Only MobileAccessException is caught inside,
        // which covers provider failures because executeRetrieveRightsFromNetwork wraps them.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val connectedAccountRights: Array<BLEConnectedAccountRight> = executeRetrieveRightsFromNetwork(accountID)
                val filteredRights: Array<BLERight> = filterRightsByConnectedAccountID(connectedAccountRights, connectedAccountID)
                notifyDelegateOfSuccess(delegate, RetrieveRightsResponse(filteredRights))
            } catch (exception: MobileAccessException) {
                AlLog.e("Failed to retrieve rights from server")
                analyticsProvider.failureEvent(
                    ANALYTIC_TAG,
                    "retrieve rights failed",
                    Pair("Description", "The SDK failed to retrieve rights from server")
                )
                notifyDelegateOfError(delegate, exception)
            }

            // Runs after either outcome of the block above. If this transition fails, the delegate
            // receives an error callback as well, so it can see a success followed by an error.
            try {
                transitionToIdle()
            } catch (exception: MobileAccessException) {
                notifyDelegateOfError(delegate, exception)
            }
            LoggingUtility.logMethodExit("retrieveRights")
        }
    }

    /**
     * Calls the provider with the account ID and wraps any failure as OPERATION_FAILED with the
     * server-failure reason. It then hands the whole unfiltered result to the persister before
     * returning it, so the store receives rights for every connected account the provider
     * returned.
     */
    @Throws(MobileAccessException::class)
    private suspend fun executeRetrieveRightsFromNetwork(accountID: UUID): Array<BLEConnectedAccountRight> {
        val connectedAccountRights: Array<BLEConnectedAccountRight>

        try {
            connectedAccountRights = rightsProvidable.retrieveRights(accountID)
        } catch (ex: Exception) {
            throw MobileAccessException(
                ex,
                MobileAccessExceptionType.OPERATION_FAILED,
                StringHelper.getString(R.string.retrieve_ble_rights_failed_error_description),
                StringHelper.getString(R.string.retrieve_rights_from_server_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }

        // Write rights to persistent storage and return those rights
        val listOfRightsToBePersisted: ArrayList<BLEConnectedAccountRight> = arrayListOf()
        listOfRightsToBePersisted.addAll(connectedAccountRights)
        // Persisting happens before any filtering; the copy into an ArrayList is the list form the
        // persister takes.
        bleRightsPersister.storeBLEConnectedAccountRights(listOfRightsToBePersisted)
        return connectedAccountRights
    }

    /**
     * Reads everything the persister holds, for all connected accounts; callers filter afterwards.
     */
    private fun retrieveRightsFromCache(): Array<BLEConnectedAccountRight> = bleRightsPersister.retrieveBLEConnectedAccountRights().toTypedArray()

    /**
     * Keeps, in input order, the bleRight of each entry whose connectedAccountID equals the given
     * ID. For entries (A, r1), (B, r2), (A, r3) and ID A, takeIf yields r1, null, r3 and
     * filterNotNull leaves [r1, r3]. An empty input or no match gives an empty array.
     */
    private fun filterRightsByConnectedAccountID(
        rights: Array<BLEConnectedAccountRight>,
        connectedAccountID: UUID
    ): Array<BLERight> = rights.map { it.takeIf { right -> right.connectedAccountID == connectedAccountID }?.let { right -> right.bleRight } }
        .filterNotNull()
        .toTypedArray()

    /**
     * Moves to RETRIEVING_ACCESS_RIGHTS before checking initialization and authentication, so each
     * failed check must transition back to IDLE before throwing. If transitionToState itself
     * throws, no idle transition is attempted here.
     */
    private fun transitionToRetrievingAccessRightsIfValid() {
        // Attempt to transition to retrieving access rights state. An exception is thrown if a request
        // is currently in progress
        transitionToState(MobileAccessBLEState.RETRIEVING_ACCESS_RIGHTS)

        // Verify the SDK has been initialized
        if (!stateManager.isStateManagerInitialized()) {
            AlLog.e("An attempt was made to retrieve rights prior to initialization")

            val exception = MobileAccessException(
                Exception(),
                MobileAccessExceptionType.OPERATION_FAILED,
                StringHelper.getString(R.string.retrieve_ble_rights_failed_error_description),
                StringHelper.getString(R.string.not_initialized_failure_reason),
                StringHelper.getString(R.string.initialize_the_sdk_recovery_suggestion)
            )

            analyticsProvider.failureEvent(
                ANALYTIC_TAG,
                "retrieve rights failed",
                Pair("Description", "The SDK was not initialized prior to a request to retrieve rights")
            )

            // Passing the exception makes it the cause of the ILLEGAL_STATE error thrown if the
            // idle transition fails.
            transitionToIdle(exception)
            throw exception
        }

        // Verify the SDK has been authenticated
        if (!stateManager.isAuthenticated()) {
            AlLog.e("An attempt was made to retrieve rights prior to authentication")

            val exception = MobileAccessException(
                Exception(),
                MobileAccessExceptionType.OPERATION_FAILED,
                StringHelper.getString(R.string.retrieve_ble_rights_failed_error_description),
                StringHelper.getString(R.string.not_authenticated_failure_reason),
                StringHelper.getString(R.string.authenticate_the_sdk_recovery_suggestion)
            )

            analyticsProvider.failureEvent(
                ANALYTIC_TAG,
                "retrieve rights failed",
                Pair("Description", "The SDK was not authenticated prior to a request to retrieve rights")
            )

            transitionToIdle(exception)
            throw exception
        }
    }

    /**
     * The already-in-state check comes first, so a repeated request is reported as
     * REQUESTED_OPERATION_IN_PROGRESS whatever transitionResult says. Only a different prior state
     * with a false result yields ILLEGAL_STATE. Both cases record an analytics failure event named
     * after the state.
     */
    private fun transitionToState(state: MobileAccessBLEState) {
        val transitionResult = stateManager.transitionToState(state)
        if (transitionResult.preTransitionState == state) {
            AlLog.e("Already in the ${state.name} state.")
            analyticsProvider.failureEvent(
                ANALYTIC_TAG,
                state.name,
                Pair("Description", "Already in the ${state.name} state.")
            )
            throw MobileAccessException(
                Exception(),
                MobileAccessExceptionType.REQUESTED_OPERATION_IN_PROGRESS,
                StringHelper.getString(R.string.unable_to_transition_states_error_description),
                StringHelper.getString(R.string.already_in_selected_state_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        } else if (!transitionResult.transitionResult) {
            AlLog.e("Failed to transition to ${state.name} state.")
            analyticsProvider.failureEvent(
                ANALYTIC_TAG,
                state.name,
                Pair("Description", "Failed to transition to the ${state.name} state.")
            )
            throw MobileAccessException(
                Exception(),
                MobileAccessExceptionType.ILLEGAL_STATE,
                StringHelper.getString(R.string.transition_to_specific_state_failed_error_description, state.name),
                StringHelper.getString(R.string.transition_to_specific_state_failed_failure_reason, state.name),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * Treats a prior state of IDLE as a failure too, so calling this twice within one request
     * throws on the second call. The default argument gives a blank cause when there is no failure
     * to carry.
     */
    private fun transitionToIdle(originalException: Exception = Exception()) {
        val transitionResult = stateManager.transitionToState(MobileAccessBLEState.IDLE)
        if (!transitionResult.transitionResult || transitionResult.preTransitionState == MobileAccessBLEState.IDLE) {
            AlLog.e("Failed to transition to idle state.")
            throw MobileAccessException(
                originalException,
                MobileAccessExceptionType.ILLEGAL_STATE,
                StringHelper.getString(R.string.unable_to_transition_to_idle_error_description),
                StringHelper.getString(R.string.unable_to_transition_to_idle_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * The analytics success event is recorded on the calling thread. The delegate call is posted
     * to the main dispatcher through GlobalScope, so it runs later and apart from the caller.
     */
    private fun notifyDelegateOfSuccess(rightsDelegate: RetrieveRightsDelegate, response: RetrieveRightsResponse) {
        analyticsProvider.successEvent(
            ANALYTIC_TAG,
            "retrieve rights succeeded",
            Pair("Description", "Successfully retrieved rights")
        )

        GlobalScope.launch(Dispatchers.Main) {
            rightsDelegate.retrieveRights(response)
        }
    }

    /**
     * Records no analytics itself; callers decide, and the idle-transition failure path in the
     * network coroutine records none. It uses the delegate's retrieveRights overload that takes
     * the exception, posted to the main dispatcher like the success path.
     */
    private fun notifyDelegateOfError(rightsDelegate: RetrieveRightsDelegate, error: MobileAccessException) {
        GlobalScope.launch(Dispatchers.Main) {
            rightsDelegate.retrieveRights(error)
        }
    }

}
