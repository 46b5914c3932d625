/*
 * Keeps BLE access and NoTour payloads for the SDK and hands them to callers. initialize loads
 * both kinds from persistent storage. NoTour payloads are then read and deleted locally. Access
 * payloads come through retrievePayloads, either from the persisted cache or from the payloads
 * provider over the network. retrievePayloads first moves the state manager to
 * RETRIEVING_ACCESS_PAYLOADS, which rejects a second request while one is running, and its failure
 * and completion paths call transitionToIdle. Network results are merged back into storage.
 * Delegates are notified on the main dispatcher, so even cache hits reach them asynchronously.
 */
package com.telmetia.accesssdk.managers

import android.util.Pair

import com.telmetia.accesssdk.assemblies.PayloadManagerDependenciesAssembly
import com.telmetia.accesssdk.delegates.RetrieveAccessPayloadsDelegate
import com.telmetia.accesssdk.enums.CacheBehavior
import com.telmetia.accesssdk.enums.MobileAccessBLEState
import com.telmetia.accesssdk.enums.MobileAccessBLEState.IDLE
import com.telmetia.accesssdk.enums.MobileAccessBLEState.RETRIEVING_ACCESS_PAYLOADS
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType.ILLEGAL_STATE
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType.OPERATION_FAILED
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType.REQUESTED_OPERATION_IN_PROGRESS
import com.telmetia.accesssdk.interfaces.AccountManagement
import com.telmetia.accesssdk.interfaces.BLEPayloadPersistence
import com.telmetia.accesssdk.interfaces.InitializableNoTourPayloadManagement
import com.telmetia.accesssdk.interfaces.MobileAccessBLEStateManagement
import com.telmetia.accesssdk.interfaces.PayloadsProvidable
import com.telmetia.accesssdk.models.AccessPayload
import com.telmetia.accesssdk.models.NoTourPayload
import com.telmetia.accesssdk.models.Payload
import com.telmetia.accesssdk.models.requests.PayloadsProvidableRequest
import com.telmetia.accesssdk.models.requests.RetrieveAccessPayloadRequest
import com.telmetia.accesssdk.models.responses.RetrieveAccessPayloadsResponse
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper.Companion.getString
import com.telmetia.analytics.tracker.IAlEventTracker
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.bouncycastle.util.encoders.Hex

/**
 * A PayloadManager is a simple interface for retrieving access payloads from a backend server.
 * These payloads contain the necessary information for communicating an access grant successfully.
 */
class PayloadManager(dependencies: PayloadManagerDependenciesAssembly)
    : InitializableNoTourPayloadManagement {

    private val payloadsProvidable: PayloadsProvidable = dependencies.payloadsProvidable
    private val blePayloadPersister: BLEPayloadPersistence = dependencies.payloadsPersister
    private val analyticsProvider: IAlEventTracker = dependencies.analyticsProvider.track()
    private val stateManager: MobileAccessBLEStateManagement = dependencies.stateManager
    private val accountManager: AccountManagement = dependencies.initializableAccountManager
    /**
     * Computed once at construction from the device's uncompressed ECC public key, then
     * hex-encoded. It is written into the payload args of every request's metadata.
     */
    private val publicKey: String = Hex.toHexString(dependencies.sdkConfiguration.exportEccDevicePublicKeyUncompressed())

    /**
     * The access payloads are read before the NoTour payloads. If the first read throws, the
     * second is never attempted, and the exception is rethrown after logging so the caller sees
     * the failure.
     */
    override fun initialize() {
        LoggingUtility.logMethodEntry("initialize")
        try {
            blePayloadPersister.readAccessPayloadsFromPersistentStorage()
            blePayloadPersister.readNoTourPayloadsFromPersistentStorage()
        } catch (exception: MobileAccessException) {
            AlLog.e("Failed to initialize PayloadManager with exception: ${exception.localizedMessage}")

            throw exception
        }
        LoggingUtility.logMethodExit("initialize")
    }

    /**
     * Clears everything the persister holds, including both payload lists that initialize loaded.
     */
    override fun uninitialize() {
        LoggingUtility.logMethodEntry("uninitialize")
        blePayloadPersister.clear()
        LoggingUtility.logMethodExit("uninitialize")
    }

    override fun removeLegacyData() {
        LoggingUtility.logMethodEntry("removeLegacyData")
        blePayloadPersister.removeLegacyData()
        LoggingUtility.logMethodExit("removeLegacyData")
    }

    /**
     * Reads only the local store, with no network call and no state transition. A payload matches
     * only if both rightID and deviceID are equal to the arguments, and the result is an empty
     * array when nothing matches.
     */
    override fun retrieveNoTourPayloads(accessRightID: UUID, deviceID: String): Array<NoTourPayload> {
        LoggingUtility.logMethodEntry("retrieveNoTourPayloads", mapOf(
                "accessRightID" to accessRightID.toString(),
                "deviceID" to deviceID
        ))
        val allNoTourPayloads = blePayloadPersister.retrieveNoTourPayloads()
        val noTourPayloads = allNoTourPayloads.filter {
            AlLog.d("filtering NoTour payloads using a rightID of ${it.rightID}, and ${it.deviceID}")
            it.rightID == accessRightID && it.deviceID == deviceID
        }

        AlLog.d("value of noTourPayloads after filtering is $noTourPayloads")
        LoggingUtility.logMethodExit("retrieveNoTourPayloads")

        return noTourPayloads.toTypedArray()
    }

    /**
     * A read-modify-write on the stored NoTour list. The list is written back even when the
     * payload was not found and nothing changed.
     */
    override fun deleteNoTourPayload(noTourPayload: NoTourPayload) {
        LoggingUtility.logMethodEntry("deleteNoTourPayload")
        // Remove the payload from the store
        val noTourPayloadsMutable = blePayloadPersister.retrieveNoTourPayloads()
        // MutableList.remove uses equals and drops only the first equal element, so a duplicate
        // entry would survive.
        noTourPayloadsMutable.remove(noTourPayload)
        blePayloadPersister.storeNoTourPayloads(noTourPayloadsMutable)
        LoggingUtility.logMethodExit("deleteNoTourPayload")
    }

    /**
     * Retrieve access payloads from either a backend server or the app's internal cache.
     *
     * @param request - A request object encapsulting all the information needed to retrieve
     *                  access payloads
     *
     * @param delegate - The delegate to be notified upon success or failure of the request
     *
     * @throws MobileAccessException Thrown if the PayloadManager is not in a valid state, it is
     *                               not initialized or if there is no active, selected connected
     *                               account against which to retrieve access payloads
     */
    @Synchronized
    override fun retrievePayloads(request: RetrieveAccessPayloadRequest, delegate: RetrieveAccessPayloadsDelegate) {
        // The state transition comes first, so a call made while a retrieval is still running
        // fails with REQUESTED_OPERATION_IN_PROGRESS. @Synchronized covers only this synchronous
        // part, because the network fetch goes on in a coroutine after this method returns.
        LoggingUtility.logMethodEntry("retrievePayloads")
        transitionToRetrievingAccessPayloadsIfValid()

        // The request's metadata is changed in place before any branch is chosen, so even a pure
        // cache read adds the public key to the caller's objects.
        for (metadata in request.payloadRequestMetadata) {
            metadata.updatePayloadArgsWithPublicKey(publicKey)
        }

        // This is null both when no connected account is selected and when the selected one has no
        // access token.
        val authToken = accountManager.getSelectedConnectedAccount()?.accessToken

        if (authToken == null) {
            AlLog.e("An attempt was made to retrieve payloads without a selected connected account")

            val exception = MobileAccessException(
                    Exception(),
                    OPERATION_FAILED,
                    getString(R.string.retrieve_access_payloads_failed_error_description),
                    getString(R.string.not_authenticated_failure_reason),
                    getString(R.string.authenticate_the_sdk_recovery_suggestion)
            )

            analyticsProvider.failureEvent(
                    ANALYTIC_TAG,
                    "retrieve payloads failed",
                    Pair(
                            "Description",
                            "The SDK has not selected a connected account prior to a request to retrieve payloads"
                    )
            )

            // The state is already RETRIEVING_ACCESS_PAYLOADS at this point, so it must be
            // returned to IDLE before throwing. Otherwise later requests would be rejected as in
            // progress.
            transitionToIdle(exception)

            throw exception
        }

        // Example with cached payloads for rights A and B. A request for right A gets the A
        // payloads under both cache behaviours. If only B is cached, RETRIEVE_FROM_CACHE succeeds
        // with an empty array, while RETRIEVE_FROM_NETWORK_ON_EMPTY_CACHE goes to the network.
        when (request.cacheBehavior) {
            CacheBehavior.RETRIEVE_FROM_CACHE -> {
                val payloads = blePayloadPersister.retrieveAccessPayloads().filter {
                    it.rightID == request.right.id
                }.toTypedArray()

                notifyDelegateOfSuccess(delegate, RetrieveAccessPayloadsResponse(payloads))
                // The delegate callback is only scheduled on the main dispatcher, so this
                // transition does not wait for the delegate to run.
                transitionToIdle()
                LoggingUtility.logMethodExit("retrievePayloads")
            }
            // In this branch the transition back to IDLE and the exit log happen inside the
            // background coroutine, after retrievePayloads has already returned.
            CacheBehavior.RETRIEVE_FROM_NETWORK -> {
                retrievePayloadsFromNetwork(
                        PayloadsProvidableRequest(
                                request.right,
                                request.payloadRequestMetadata,
                                authToken
                        ),
                        delegate
                )
            }
            CacheBehavior.RETRIEVE_FROM_NETWORK_ON_EMPTY_CACHE -> {
                val payloads = blePayloadPersister.retrieveAccessPayloads().filter {
                    it.rightID == request.right.id
                }.toTypedArray()

                if (payloads.isEmpty()) {
                    retrievePayloadsFromNetwork(
                            PayloadsProvidableRequest(
                                    request.right,
                                    request.payloadRequestMetadata,
                                    authToken
                            ),
                            delegate
                    )
                } else {
                    notifyDelegateOfSuccess(delegate, RetrieveAccessPayloadsResponse(payloads))
                    transitionToIdle()
                    LoggingUtility.logMethodExit("retrievePayloads")
                }
            }
        }
    }

    private fun retrievePayloadsFromNetwork(request: PayloadsProvidableRequest, delegate: RetrieveAccessPayloadsDelegate) {
        // lateinit lets the value be assigned inside the try block. A failure there throws before
        // the coroutine starts, so the caller of retrievePayloads receives that exception
        // synchronously.
        lateinit var accountID: UUID

        try {
            val account = accountManager.retrieveAccount()
            accountID = account.accountID
        } catch (exception: Exception) {
            AlLog.e("An attempt was made to retrieve payloads without account details")

            analyticsProvider.failureEvent(
                    ANALYTIC_TAG,
                    "retrieve payloads failed",
                    Pair(
                            "Description",
                            "The SDK failed to retrieve account prior to a request to retrieve payloads"
                    )
            )

            val resultingException = MobileAccessException(
                    exception,
                    OPERATION_FAILED,
                    getString(R.string.retrieve_access_payloads_failed_error_description),
                    getString(R.string.not_authenticated_failure_reason),
                    getString(R.string.authenticate_the_sdk_recovery_suggestion)
            )

            transitionToIdle(resultingException)

            throw resultingException
        }

        // Each call creates a new scope on the Default dispatcher, and nothing here keeps or
        // cancels it.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // The stored merge keeps payloads for every right in the response. The delegate,
                // however, gets only this right's AccessPayload entries, and NoTour payloads are
                // persisted without being reported.
                val payloads = executeRetrievePayloadsFromNetwork(request, accountID).filter {
                    it.rightID == request.right.id
                }

                val accessPayloads = payloads.filterIsInstance<AccessPayload>().toTypedArray()

                notifyDelegateOfSuccess(delegate, RetrieveAccessPayloadsResponse(accessPayloads))
            } catch (exception: MobileAccessException) {
                AlLog.e("Failed to retrieve payloads from server")

                analyticsProvider.failureEvent(
                        ANALYTIC_TAG,
                        "retrieve payloads failed",
                        Pair(
                                "Description",
                                "The SDK failed to retrieve payloads from server"
                        )
                )

                notifyDelegateOfError(delegate, exception)
            }

            // Runs after both success and a handled error. If it throws, the exception is raised
            // inside the coroutine and not to the caller of retrievePayloads.
            transitionToIdle()

            LoggingUtility.logMethodExit("retrievePayloads")
        }
    }

    /**
     * Any provider exception becomes OPERATION_FAILED with the server-failure reason. On success
     * the response is merged into both stored lists, and the full unfiltered array is returned.
     */
    private suspend fun executeRetrievePayloadsFromNetwork(request: PayloadsProvidableRequest, accountID: UUID): Array<Payload> {
        var payloads:Array<Payload>

        try {
            payloads = payloadsProvidable.retrievePayloads(request, accountID)
        }
        catch (exception: Exception){
            val resultingException = MobileAccessException(
                    exception,
                    OPERATION_FAILED,
                    getString(R.string.retrieve_access_payloads_failed_error_description),
                    getString(R.string.retrieve_payloads_from_server_failed_failure_reason),
                    getString(R.string.default_recovery_suggestion)
            )

            throw resultingException
        }

        val accessPayloads = payloads.filterIsInstance<AccessPayload>()
        val noTourPayloads = payloads.filterIsInstance<NoTourPayload>()

        val received = ArrayList<AccessPayload>(accessPayloads)
        val receivedNoTourPayloads = ArrayList<NoTourPayload>(noTourPayloads)

        // These come from the persister as mutable lists and are edited here, then stored back in
        // full.
        val existingPayloads = blePayloadPersister.retrieveAccessPayloads()
        val existingNoTourPayloads = blePayloadPersister.retrieveNoTourPayloads()

        // Drop cached payloads that are superseded by the freshly received ones
        existingPayloads.removeAll { existing -> accessPayloads.any { it.rightID == existing.rightID } }
        // Every right present in the response replaces all cached entries for that right. Example:
        // cached A1 (right A) and B1 (right B), received A2 (right A), gives stored [B1, A2].
        // Rights absent from the response keep their cached entries.
        existingNoTourPayloads.removeAll { existing -> noTourPayloads.any { it.rightID == existing.rightID } }

        // apply returns the same list after appending, so the stored order is the surviving cached
        // entries followed by the received ones.
        blePayloadPersister.storeAccessPayloads(existingPayloads.apply { addAll(received) })
        blePayloadPersister.storeNoTourPayloads(existingNoTourPayloads.apply { addAll(receivedNoTourPayloads) })

        return payloads
    }

    /**
     * The transition happens before the checks, so each check failure must return to IDLE before
     * throwing. Initialization is checked before authentication, so an uninitialized and
     * unauthenticated SDK reports the not-initialized reason.
     */
    private fun transitionToRetrievingAccessPayloadsIfValid() {
        transitionToState(RETRIEVING_ACCESS_PAYLOADS)

        if (!stateManager.isStateManagerInitialized()) {
            AlLog.e("An attempt was made to retrieve payloads prior to initialization")

            val exception = MobileAccessException(
                    Exception(),
                    OPERATION_FAILED,
                    getString(R.string.retrieve_access_payloads_failed_error_description),
                    getString(R.string.not_initialized_failure_reason),
                    getString(R.string.initialize_the_sdk_recovery_suggestion)
            )

            analyticsProvider.failureEvent(
                    ANALYTIC_TAG,
                    "retrieve payloads failed",
                    Pair("Description",
                            "The SDK was not initialized prior to a request to retrieve payloads"
                    )
            )

            transitionToIdle(exception)

            throw exception
        }

        if (!stateManager.isAuthenticated()) {
            AlLog.e("An attempt was made to retrieve payloads prior to authentication")

            val exception = MobileAccessException(
                    Exception(),
                    OPERATION_FAILED,
                    getString(R.string.retrieve_access_payloads_failed_error_description),
                    getString(R.string.not_authenticated_failure_reason),
                    getString(R.string.authenticate_the_sdk_recovery_suggestion)
            )

            analyticsProvider.failureEvent(
                    ANALYTIC_TAG,
                    "retrieve payloads failed",
                    Pair("Description",
                            "The SDK was not authenticated prior to a request to retrieve payloads"
                    )
            )

            transitionToIdle(exception)

            throw exception
        }
    }

    /**
     * Fails when the state manager rejects the transition or the state was already IDLE. The
     * passed exception becomes only the cause of the thrown ILLEGAL_STATE exception, which then
     * replaces the exception the caller was about to throw.
     */
    private fun transitionToIdle(originalException: Exception = Exception()) {
        val transitionResult = stateManager.transitionToState(IDLE)

        if (!transitionResult.transitionResult || transitionResult.preTransitionState == IDLE) {
            AlLog.e("Failed to transition to idle state.")

            throw MobileAccessException(
                    originalException,
                    ILLEGAL_STATE,
                    getString(R.string.unable_to_transition_to_idle_error_description),
                    getString(R.string.unable_to_transition_to_idle_failure_reason),
                    getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * Already being in the requested state is checked before the success flag. So an overlapping
     * retrieval gets REQUESTED_OPERATION_IN_PROGRESS whatever the flag says, and any other refusal
     * gets ILLEGAL_STATE with the state name formatted into the messages.
     */
    private fun transitionToState(state: MobileAccessBLEState) {
        val transitionResult = stateManager.transitionToState(state)

        if (transitionResult.preTransitionState == state) {
            val errorString = "Already in the ${state.name} state."
            AlLog.e(errorString)

            analyticsProvider.failureEvent(
                    ANALYTIC_TAG,
                    state.name,
                    Pair("Description", errorString)
            )

            throw MobileAccessException(
                    Exception(),
                    REQUESTED_OPERATION_IN_PROGRESS,
                    getString(R.string.unable_to_transition_states_error_description),
                    getString(R.string.already_in_selected_state_failure_reason),
                    getString(R.string.default_recovery_suggestion)
            )
        }

        if (!transitionResult.transitionResult) {
            val errorString = "Failed to transition to ${state.name} state."
            AlLog.e(errorString)

            analyticsProvider.failureEvent(
                    ANALYTIC_TAG,
                    state.name,
                    Pair("Description", "Failed to transition to the ${state.name} state.")
            )

            throw MobileAccessException(
                    Exception(),
                    ILLEGAL_STATE,
                    getString(
                            R.string.transition_to_specific_state_failed_error_description,
                            state.name
                    ),
                    getString(
                            R.string.transition_to_specific_state_failed_failure_reason,
                            state.name
                    ),
                    getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * The success analytics event is recorded synchronously on the calling thread. The delegate
     * call is then posted to the main dispatcher through GlobalScope.
     */
    private fun notifyDelegateOfSuccess(payloadsDelegate: RetrieveAccessPayloadsDelegate, response: RetrieveAccessPayloadsResponse) {
        analyticsProvider.successEvent(
                ANALYTIC_TAG,
                "retrieve payloads succeeded",
                Pair("Description", "Successfully retrieved payloads")
        )

        GlobalScope.launch(Dispatchers.Main) {
            payloadsDelegate.retrieveAccessPayloads(response)
        }
    }

    /**
     * No analytics event is sent here; the caller records the failure before calling this. The
     * error goes to the same delegate method, through the overload that takes an exception.
     */
    private fun notifyDelegateOfError(payloadsDelegate: RetrieveAccessPayloadsDelegate, error: MobileAccessException) {
        GlobalScope.launch(Dispatchers.Main) {
            payloadsDelegate.retrieveAccessPayloads(error)
        }
    }

    companion object {
        /**
         * Used as the tag for every analytics event this class sends.
         */
        const val ANALYTIC_TAG = "PayloadManager"
    }
}
