package com.telmetia.accesssdk.managers

import android.util.Pair

import androidx.annotation.VisibleForTesting

import com.telmetia.accessblecredential.ble.CredentialBLEDevice
import com.telmetia.accessblecredential.controllers.AlBLEController
import com.telmetia.accesssdk.actions.PlatinumDevice
import com.telmetia.accesssdk.actions.factories.PlatinumDeviceFactory
import com.telmetia.accesssdk.assemblies.DeviceSearchManagerDependenciesAssembly
import com.telmetia.accesssdk.assemblies.PlatinumDeviceDependenciesAssembly
import com.telmetia.accesssdk.enums.MobileAccessBLEState
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.DeviceSearchDelegate
import com.telmetia.accesssdk.interfaces.DeviceSearchManagement
import com.telmetia.accesssdk.interfaces.MobileAccessBLEStateManagement
import com.telmetia.accesssdk.models.DeviceSearchContext
import com.telmetia.accesssdk.models.requests.DeviceSearchRequest
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.analytics.tracker.IAlEventTracker
import com.telmetia.core.exception.BleException
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Class which manages interaction with the AlBLEController in the form of requests to search for
 * devices and delivering results.
 * @property dependencies the DI assembly for the DeviceSearchManager
 * @property platinumDeviceFactory a factory producing PlatinumDevices
 */
internal class DeviceSearchManager(
    private val dependencies: DeviceSearchManagerDependenciesAssembly,
    private val platinumDeviceFactory: PlatinumDeviceFactory =  PlatinumDeviceFactory()
) : DeviceSearchManagement {

    companion object {
        const val ANALYTIC_TAG: String = "DeviceSearchManager"
    }
    /**
     * The search context which holds information about the current search operation
     */
    private lateinit var searchContext: DeviceSearchContext

    /**
     * The controller which allows for low level BLE interaction
     */
    @VisibleForTesting
    internal var bleController: AlBLEController

    /**
     * A manager to ensure the SDK's states are valid for performing search operations
     */
    private var stateManager: MobileAccessBLEStateManagement

    /**
     * Analytics provider for tracking successful or failed events that take place during searching for devices
     */
    private var analyticsProvider: IAlEventTracker

    /**
     * Performs any required initialization / instantiation of internal components
     */
    init {
        // The listener is created here, so its callbacks can reach stateManager and
        // analyticsProvider only after the rest of init has run.
        bleController = AlBLEController(
            dependencies.sdkConfiguration.application.applicationContext,
            createBleControllerListener())

        stateManager = dependencies.stateManager
        // track() is called once, and its result is reused for every event.
        analyticsProvider = dependencies.analyticsProvider.track()
    }

    /**
     * Searches for devices in range
     * @param request the request to search for devices
     * @param completion the completion handler held by the search context
     * @throws MobileAccessException if the local SDK instance is in an invalid state or the request
     * to search for devices is invalid or malformed.
     */
    @Throws(MobileAccessException::class)
    override fun searchForDevices(request: DeviceSearchRequest, completion: DeviceSearchDelegate) {
        // The state moves to SEARCHING_FOR_DEVICES before the initialization and authentication
        // checks run. That is why each failed check calls attemptRecovery to return to IDLE before
        // it throws. If the transition itself throws, searchContext is never replaced, so a search
        // already running keeps its delegate.
        transitionToSearchingForDevicesIfValid()
        // searchContext must be set before startScanner, because the listener callbacks read it.
        // Until the first search assigns it, the lateinit property is uninitialized.
        searchContext = DeviceSearchContext(request.searchDurationSeconds, completion)
        // A positive duration is passed to the scanner. Zero or a negative value uses the
        // scanner's no-argument start, with no explicit duration.
        if (request.searchDurationSeconds > 0) {
            bleController.startScanner(request.searchDurationSeconds)
        } else {
            bleController.startScanner()
        }
    }

    /**
     * Cancels an ongoing search for devices
     * @throws MobileAccessException if the local SDK instance is in an invalid state or cancellation
     * of the search for devices operation is invalid / malformed
     */
    @Throws(MobileAccessException::class)
    override fun cancelSearch() {
        // Cancelling is only allowed while a search is in progress. This method never changes the
        // state itself; it only stops the scanner.
        if (stateManager.getCurrentState() != MobileAccessBLEState.SEARCHING_FOR_DEVICES) {
            AlLog.e("An attempt was made to cancel a search while no search was in progress")

            throw MobileAccessException(
                Exception(),
                MobileAccessExceptionType.OPERATION_FAILED,
                StringHelper.getString(R.string.cancel_search_failed_error_description),
                StringHelper.getString(R.string.cancel_search_failed_failure_reason)
            )
        }
        bleController.stopScanner()
    }

    /**
     * This throws when the transition is refused, when the SDK is not initialized, or when it is
     * not authenticated. Initialization is checked first, so an SDK that is neither initialized
     * nor authenticated reports the initialization failure.
     */
    private fun transitionToSearchingForDevicesIfValid() {
        transitionToState(MobileAccessBLEState.SEARCHING_FOR_DEVICES)

        // Ensure that we are in fact initialized and authenticated as this is required to search for devices.
        if (!stateManager.isStateManagerInitialized()) {
            AlLog.e("An attempt was made to search for devices prior to initialization")

            val searchTaskException =
                MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.search_for_devices_failed_error_description),
                    StringHelper.getString(R.string.not_initialized_failure_reason),
                    StringHelper.getString(R.string.initialize_the_sdk_recovery_suggestion)
                )

            analyticsProvider.failureEvent(
                ANALYTIC_TAG,
                "search for devices failed",
                arrayOf(
                    Pair(
                        "Description",
                        "The SDK was not initialized prior to a request to search for devices"
                    )
                )
            )

            // Recovery runs before the throw so the state does not stay at SEARCHING_FOR_DEVICES.
            // Because attemptRecovery swallows its own failures, the caller always receives
            // searchTaskException.
            attemptRecovery()
            throw searchTaskException

        } else if (!stateManager.isAuthenticated()) {
            AlLog.e("An attempt was made to search for devices prior to authentication")

            val searchTaskException =
                MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.search_for_devices_failed_error_description),
                    StringHelper.getString(R.string.not_authenticated_failure_reason),
                    StringHelper.getString(R.string.authenticate_the_sdk_recovery_suggestion)
                )

            analyticsProvider.failureEvent(
                ANALYTIC_TAG,
                "search for devices failed",
                arrayOf(
                    Pair(
                        "Description",
                        "The SDK was not authenticated prior to a request to search for devices"
                    )
                )
            )

            attemptRecovery()
            throw searchTaskException

            // else we are ready to search for devices
        }
    }

    private fun transitionToIdle() {
        val stateTransitionResult = stateManager.transitionToState(MobileAccessBLEState.IDLE)
        // Being already IDLE counts as a failure even though the transition result is true.
        // StateManager reports true whenever the current state equals the desired one.
        if (!stateTransitionResult.transitionResult || stateTransitionResult.preTransitionState == MobileAccessBLEState.IDLE) {
            AlLog.e("Failed to transition to idle state.")
            throw MobileAccessException(
                Exception(),
                MobileAccessExceptionType.ILLEGAL_STATE,
                StringHelper.getString(R.string.unable_to_transition_to_idle_error_description),
                StringHelper.getString(R.string.unable_to_transition_to_idle_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    private fun transitionToState(state: MobileAccessBLEState) {
        val stateTransitionResult = stateManager.transitionToState(state)
        // This check must come before the transitionResult check. Requesting the current state
        // returns a true result, for example SEARCHING_FOR_DEVICES to SEARCHING_FOR_DEVICES gives
        // TransitionResult(true, SEARCHING_FOR_DEVICES). The pre-transition state is the only sign
        // that nothing changed.
        if (stateTransitionResult.preTransitionState == state) {
            AlLog.e("Already in the ${state.name} state.")

            analyticsProvider.failureEvent(
                ANALYTIC_TAG,
                "${state.name}",
                arrayOf(
                    Pair(
                        "Description",
                        "Already in the ${state.name} state."
                    )
                )
            )
            throw MobileAccessException(
                Exception(),
                MobileAccessExceptionType.REQUESTED_OPERATION_IN_PROGRESS,
                StringHelper.getString(R.string.unable_to_transition_states_error_description),
                StringHelper.getString(R.string.already_in_selected_state_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        } else if (!stateTransitionResult.transitionResult) {
            AlLog.e("Failed to transition to ${state.name} state.")

            analyticsProvider.failureEvent(
                ANALYTIC_TAG,
                "${state.name}",
                arrayOf(
                    Pair(
                        "Description",
                        "Failed to transition to the ${state.name} state."
                    )
                )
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
     * This is only called on error or completion paths, so it logs and swallows a failed return to
     * IDLE rather than replacing the exception already being handled.
     */
    private fun attemptRecovery() {
        AlLog.d("Attempting to recover from error state")
        try {
            transitionToIdle()
        } catch(exception: MobileAccessException) {

            AlLog.e("Unable to transition to '${MobileAccessBLEState.IDLE}' " +
                    "state - SDK instance may be an in unknown / incorrect state")
        }
    }

    /**
     * Helper function to deliver a PlatinumDevice found during an ongoing search.
     * @param device the PlatinumDevice that has been found
     */
    private fun notifyDelegateOfNewDeviceFound(device: PlatinumDevice) {
        // Delegates are always called on the main thread. The delegate is captured when the
        // coroutine is launched, so a search started in between does not receive the result.
        val delegate = searchContext.delegate
        GlobalScope.launch(Dispatchers.Main) {
            delegate.onAccessDeviceFound(device)
        }
    }

    /**
     * Helper function to deliver an isScanning state change found during an ongoing search.
     * @param isScanning the isScanning Boolean which represents a scanning state change
     */
    private fun notifyDelegateOfIsScanningStateChange(isScanning: Boolean) {
        val delegate = searchContext.delegate
        GlobalScope.launch(Dispatchers.Main) {
            delegate.onScanStateChange(isScanning)
        }
    }

    /**
     * Instantiates a listener for the AlBLEController.
     * @return the IBleControllerListener for the AlBLEController
     */
    @VisibleForTesting
    internal fun createBleControllerListener(): AlBLEController.IBleControllerListener {
        return object: AlBLEController.IBleControllerListener {
            override fun onNewDeviceFound(device: CredentialBLEDevice) {
                // Every report from the controller produces a new PlatinumDevice. No deduplication
                // happens here.
                notifyDelegateOfNewDeviceFound(platinumDeviceFactory.get(
                    PlatinumDeviceDependenciesAssembly(
                        managerFactory = dependencies.managerFactory,
                        device = device,
                        sdkConfiguration =  dependencies.sdkConfiguration)))

            }

            override fun onScanningStateChanged(isScanning: Boolean) {
                // notify our delegate that a new scanning state exists if we are still in the process of searching
                if (stateManager.getCurrentState() == MobileAccessBLEState.SEARCHING_FOR_DEVICES) {
                    notifyDelegateOfIsScanningStateChange(isScanning = isScanning)

                    // if we are not scanning, attempt to recover to an idle state
                    if (!isScanning) {
                        // The scanner stopping, whether by duration or by stopScanner, is what
                        // returns the state to IDLE after a search.
                        attemptRecovery()
                    } else {
                        analyticsProvider.successEvent(
                            ANALYTIC_TAG,
                            "search for devices started",
                            arrayOf(
                                Pair(
                                    "Description",
                                    "Started a search for devices"
                                )
                            )
                        )
                    }
                }
            }

            override fun onError(except: BleException) {
                // Only notify our delegate that we are no longer scanning if we are still in scanning state.
                if (stateManager.getCurrentState() == MobileAccessBLEState.SEARCHING_FOR_DEVICES) {
                    // The scanner is stopped, and the delegate told it is not scanning, before the
                    // state returns to IDLE.
                    bleController.stopScanner()
                    notifyDelegateOfIsScanningStateChange(isScanning = false)
                    attemptRecovery()
                }

                // The failure is recorded even when no search is active.
                analyticsProvider.failureEvent(
                    ANALYTIC_TAG,
                    "search for devices failed",
                    arrayOf(
                        Pair(
                            "Description",
                            "Encountered an error while attempting to scan for devices: ${except.localizedMessage}"
                        )
                    )
                )
            }
        }
    }
}
