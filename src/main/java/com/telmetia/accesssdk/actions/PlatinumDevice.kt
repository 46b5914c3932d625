/*
 * Drives one BLE access device through connect, payload delivery, cache clearing and disconnect,
 * keeping a shared BLE state machine, a local payload state and the delegate in step. Each
 * state-changing operation first moves the shared state manager into its working state and checks
 * SDK initialization and authentication, and returns it to IDLE on failure or completion. Payload
 * delivery drains a FIFO queue of stored no-tour payloads before sending the access payload, one
 * item at a time, and mediator callbacks in the inner listener advance each step. Connect and send
 * steps are guarded by 24-second timers on the main looper that those callbacks cancel or restart,
 * and every delegate notification is posted to the main dispatcher.
 */
package com.telmetia.accesssdk.actions

import android.os.Handler
import android.os.Looper
import android.util.Pair
import com.telmetia.accessblecredential.ble.CredentialBLEDevice
import com.telmetia.accessblecredential.ble.CredentialBLEPeripheral
import com.telmetia.accessblecredential.communication.AlPlatinumMediator
import com.telmetia.accessblecredential.enums.AlProtocolVersion
import com.telmetia.accessblecredential.exception.AlBleComponentException
import com.telmetia.accessblecredential.listeners.IOnPeripheralInteractionListener
import com.telmetia.accesssdk.assemblies.PlatinumDeviceDependenciesAssembly
import com.telmetia.accesssdk.enums.MobileAccessBLEState
import com.telmetia.accesssdk.enums.PayloadState
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.DeviceAccessible
import com.telmetia.accesssdk.interfaces.DeviceAccessibleDelegate
import com.telmetia.accesssdk.interfaces.InitializableNoTourPayloadManagement
import com.telmetia.accesssdk.interfaces.MobileAccessBLEStateManagement
import com.telmetia.accesssdk.models.AccessPayload
import com.telmetia.accesssdk.models.NoTourPayload
import com.telmetia.accesssdk.models.responses.AccessResponse
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper.Companion.getString
import com.telmetia.analytics.tracker.IAlEventTracker
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R
import java.util.HashMap
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Built from the dependency assembly; the listener given to getPlatinumMediator is an inner class,
 * so mediator callbacks read and write this instance's timers, queue and state.
 */
class PlatinumDevice(dependencies: PlatinumDeviceDependenciesAssembly) : DeviceAccessible {

    private val device: CredentialBLEDevice = dependencies.device
    /**
     * Notifications are launched asynchronously; when this is null they go nowhere, but
     * currentPayloadState is still updated.
     */
    override var delegate: DeviceAccessibleDelegate? = null
    /**
     * Set only by sendPayload; sendNextPayload reads it once the no-tour queue is empty, so
     * reaching that read before any sendPayload throws UninitializedPropertyAccessException.
     */
    lateinit var accessPayload: AccessPayload
    /**
     * Holds the item most recently polled from the queue, so onDataSuccess knows which no-tour
     * payload to delete from the payload manager.
     */
    internal var lastSentNoTourPayload: NoTourPayload? = null
    /**
     * Last payload state reported to the delegate, assigned synchronously beside each launched
     * notification; sendPayload reads it to decide whether a disconnected device should start
     * connecting.
     */
    private var currentPayloadState: PayloadState = PayloadState.IDLE

    private val analyticsProvider: IAlEventTracker = dependencies.analyticsProvider.track()
    private val stateManager: MobileAccessBLEStateManagement = dependencies.stateManager
    private val payloadManager: InitializableNoTourPayloadManagement = dependencies.initializablePayloadManager
    /**
     * Creating the listener here makes the mediator report BLE results back to this instance.
     */
    private val platinumMediator: AlPlatinumMediator = dependencies.getPlatinumMediator(PeripheralInteractionListenerImpl())

    val peripheral: CredentialBLEPeripheral = dependencies.credentialBLEPeripheral
    /**
     * These values are read from the device once at construction and do not follow later changes;
     * rssi, for example, keeps the value read then.
     */
    val deviceTypeModel: String = device.deviceType.model
    val deviceTypeName: String = device.deviceType.name
    val name: String = device.name
    val serialNumber: String? = device.serialNumber
    val rssi: Int = device.rssiSearchValue
    val uuid: String = device.uuid
    val isShortRange: Boolean = device.isShortRange

    /**
     * Bound to the main looper, so both timeout runnables run on the main thread whichever thread
     * posted them.
     */
    private val timeoutHandler: Handler
    /**
     * Maps "connect" and "send payload" to the System.currentTimeMillis() value at which that
     * operation started; analytics events report this start timestamp, and resetState clears the
     * map.
     */
    private val analyticsValues = HashMap<String, Long>()
    /**
     * Thread-safe FIFO filled by addNoTourPayloads, drained one item per send by sendNextPayload
     * and emptied by resetState.
     */
    private var noTourPayloadQueue: Queue<NoTourPayload> = LinkedBlockingQueue()
    /**
     * Passed to Handler.postDelayed, which takes milliseconds, so 24000 gives a 24-second limit
     * for connecting and for each payload step.
     */
    private val processTimeout = 24000L

    init {
        timeoutHandler = Handler(Looper.getMainLooper())
    }

    fun connect() {
        LoggingUtility.logMethodEntry("connect")
        // Runs first and can throw REQUESTED_OPERATION_IN_PROGRESS, ILLEGAL_STATE, or a
        // not-initialized, not-authenticated or already-connected error; in those cases nothing is
        // connected, no timer is posted and the delegate is not told.
        transitionToConnectingDeviceIfValid()

        // Dispatchers.Main posts the block to the main thread rather than running it inline, so
        // the assignment below normally happens before the delegate sees CONNECTING.
        GlobalScope.launch(Dispatchers.Main) { delegate?.onPayloadStateChanged(AccessResponse(this@PlatinumDevice, PayloadState.CONNECTING)) }
        currentPayloadState = PayloadState.CONNECTING

        peripheral.connect()

        // Unless onConnectPeripheral, onDisconnectPeripheral or onError removes this runnable
        // within 24 s, didConnectionTimeOut resets the device to IDLE.
        timeoutHandler.postDelayed(connectionTimeoutRunnable, processTimeout)

        // Start time later read by getAnalyticsTimeValue("connect") in connect success and failure
        // events.
        analyticsValues["connect"] = System.currentTimeMillis()
        LoggingUtility.logMethodExit("connect")
    }

    /**
     * Unlike the other operations this does not move the shared state itself; the IDLE report to
     * the delegate comes through onDisconnectPeripheral.
     */
    fun disconnect() {
        LoggingUtility.logMethodEntry("disconnect")

        // Also allowed while the shared state is CONNECTING_DEVICE, so a connection attempt still
        // in progress can be cancelled; otherwise a failure event is logged and OPERATION_FAILED
        // thrown.
        if (peripheral.isConnected || stateManager.getCurrentState() == MobileAccessBLEState.CONNECTING_DEVICE) {
            peripheral.disconnect(false)
        } else {
            AlLog.d("An attempt to disconnect with no currently connected device was made")
            analyticsProvider.failureEvent(
                    "platinum device",
                    "disconnect failure",
                    Pair("Description", "PlatinumDevice failed to disconnect as no device was connected")
            )
            throw MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    getString(R.string.unable_to_perform_ble_operation_error_description),
                    getString(R.string.not_connected_failure_reason),
                    getString(R.string.not_connected_recovery_suggestion)
            )
        }
        LoggingUtility.logMethodExit("disconnect")
    }

    /**
     * Only a connected peripheral receives the payload. When disconnected and the last reported
     * state is IDLE, connect() starts instead and the given payload is not stored, so it goes out
     * only through a later sendPayload call; in any other disconnected state the call does
     * nothing.
     */
    override fun sendPayload(payload: AccessPayload) {
        if (peripheral.isConnected) {
            LoggingUtility.logMethodEntry("sendPayload")
            // Moves shared state to SENDING_DEVICE_PAYLOAD, where it stays until a door result,
            // payload timeout, error or send failure calls transitionToIdle.
            transitionToSendingDevicePayloadIfValid()

            // Stored before queueing so sendNextPayload can fall back to it once the no-tour queue
            // runs dry.
            accessPayload = payload
            addNoTourPayloads(payload)
            sendNextPayload()

            analyticsValues["send payload"] = System.currentTimeMillis()

            LoggingUtility.logMethodExit("sendPayload")
        } else if (currentPayloadState == PayloadState.IDLE) {
            connect()
        }
    }

    /**
     * Only PLATINUM_V3 devices with a serial number get stored no-tour payloads, looked up by the
     * payload's rightID and the serial number; any other device gets an empty array, so the access
     * payload is sent directly. A retrieval error restores IDLE and throws OPERATION_FAILED with
     * the queue unchanged.
     */
    private fun addNoTourPayloads(payload: AccessPayload) {
        LoggingUtility.logMethodEntry("addNoTourPayloads")
        var payloads: Array<NoTourPayload> = arrayOf()
        if (device.deviceProtocolVersion == AlProtocolVersion.PLATINUM_V3 && device.serialNumber != null) {
            try {
                payloads = payloadManager.retrieveNoTourPayloads(payload.rightID, serialNumber!!)
            } catch (e: Exception) {
                AlLog.e("Failed to retrieve no tour payloads")
                transitionToIdle()

                throw MobileAccessException(
                        Exception(), MobileAccessExceptionType.OPERATION_FAILED,
                        getString(R.string.unable_to_perform_ble_operation_error_description),
                        getString(R.string.retrieve_no_tour_payload_failure_reason),
                        getString(R.string.default_recovery_suggestion)
                )
            }
        }

        AlLog.d("Adding ${payloads.size} no tour payloads to queue.")
        // addAll appends in array order after anything already queued, so retrieved payloads [A,
        // B] are sent A then B.
        noTourPayloadQueue.addAll(payloads)
        LoggingUtility.logMethodExit("addNoTourPayloads")
    }

    // Queued no tour payloads are sent first, the access payload once the queue is empty.
    private fun sendNextPayload() {
        LoggingUtility.logMethodEntry("sendNextPayload")
        // Called from sendPayload and again from onDataSuccess and onDataFailure, so each mediator
        // data result pulls the next item, and every send posts a fresh payload timeout. A send
        // failure is reported to the delegate as OPERATION_FAILED and the shared state returns to
        // IDLE; the rest of the queue stays in place.
        try {
            if (noTourPayloadQueue.isNotEmpty()) {
                AlLog.d("Sending NoTour payload...")
                // poll removes the head, which is remembered so a later onDataSuccess can delete
                // it.
                lastSentNoTourPayload = noTourPayloadQueue.poll()
                platinumMediator.sendPayload(lastSentNoTourPayload!!.content)
                timeoutHandler.postDelayed(payloadTimeoutRunnable, processTimeout)
            } else {
                // This inner catch handles only AlBleComponentException from the access send; any
                // other exception from either branch reaches the outer catch, which passes the
                // original exception as the cause.
                try {
                    AlLog.d("Sending Access payload")
                    platinumMediator.sendPayload(accessPayload.content)
                    timeoutHandler.postDelayed(payloadTimeoutRunnable, processTimeout)
                } catch (e: AlBleComponentException) {
                    AlLog.e("Unable to send access payload. error: $e")
                    GlobalScope.launch(Dispatchers.Main) {
                        delegate?.onPayloadError(MobileAccessException(Exception(), MobileAccessExceptionType.OPERATION_FAILED,
                                getString(R.string.unable_to_perform_ble_operation_error_description),
                                getString(R.string.send_payload_failure_reason),
                                getString(R.string.default_recovery_suggestion)))
                    }
                    transitionToIdle()
                }
            }
        } catch (e: Exception) {
            AlLog.e("Unable to send no tour payload. error: $e")
            GlobalScope.launch(Dispatchers.Main) {
                delegate?.onPayloadError(MobileAccessException(e, MobileAccessExceptionType.OPERATION_FAILED, getString(R.string.unable_to_perform_ble_operation_error_description),
                                getString(R.string.send_payload_failure_reason),
                                getString(R.string.default_recovery_suggestion)))
            }
            transitionToIdle()
        }
        LoggingUtility.logMethodExit("sendNextPayload")
    }

    /**
     * Runs synchronously: shared state goes to CLEARING_DEVICE_CACHE, the mediator clears, then
     * the state returns to IDLE and the delegate is told IDLE.
     */
    fun clearDeviceCache() {
        LoggingUtility.logMethodEntry("clearDeviceCache")
        transitionToClearingDeviceCacheIfValid()

        platinumMediator.clearDeviceCache()
        AlLog.d("clearDeviceCache - successfully cleared device cache.")

        transitionToIdle()
        GlobalScope.launch(Dispatchers.Main) { delegate?.onPayloadStateChanged(AccessResponse(this@PlatinumDevice, PayloadState.IDLE)) }
        currentPayloadState = PayloadState.IDLE

        LoggingUtility.logMethodExit("clearDeviceCache")
    }

    /**
     * Held as one instance so postDelayed and removeCallbacks, which matches by reference, refer
     * to the same runnable.
     */
    private val connectionTimeoutRunnable = Runnable { didConnectionTimeOut() }

    /**
     * Reports IDLE to the delegate and resets; the failure event carries the connect start time,
     * or 0 if none was recorded.
     */
    internal fun didConnectionTimeOut() {
        LoggingUtility.logMethodEntry("didConnectionTimeOut")
        AlLog.d("didConnectionTimeOut - Connect timeout: $processTimeout sec")

        analyticsProvider.failureEvent(
                "platinum device",
                "connect failure",
                Pair("Time: [ms]", "${getAnalyticsTimeValue("connect")} - connect failure")
        )

        GlobalScope.launch(Dispatchers.Main) { delegate?.onPayloadStateChanged(AccessResponse(this@PlatinumDevice, PayloadState.IDLE)) }
        currentPayloadState = PayloadState.IDLE

        resetState()
        LoggingUtility.logMethodExit("didConnectionTimeOut")
    }

    private val payloadTimeoutRunnable = Runnable { didPayloadTimeOut() }

    /**
     * Fires when no data, unlock or sending callback has cancelled or re-armed the timer within 24
     * s of the last send; reports ACCESS_FAIL, drops queued no-tour payloads and disconnects.
     */
    internal fun didPayloadTimeOut() {
        LoggingUtility.logMethodEntry("didPayloadTimeOut")
        AlLog.d("didPayloadTimeOut - Payload timeout: $processTimeout sec")

        analyticsProvider.failureEvent(
                "platinum device",
                "send payload failed",
                Pair("Time: [ms]", "${getAnalyticsTimeValue("send payload")} - send payload failed")
        )

        GlobalScope.launch(Dispatchers.Main) { delegate?.onPayloadStateChanged(AccessResponse(this@PlatinumDevice, PayloadState.ACCESS_FAIL)) }
        currentPayloadState = PayloadState.ACCESS_FAIL

        resetState()
        LoggingUtility.logMethodExit("didPayloadTimeOut")
    }

    /**
     * Shared cleanup for both timeouts: cancels a pending payload timeout, forgets start times and
     * queued payloads, disconnects and returns shared state to IDLE. Afterwards
     * getAnalyticsTimeValue returns 0 until connect or sendPayload records again.
     */
    private fun resetState() {
        LoggingUtility.logMethodEntry("resetState")
        timeoutHandler.removeCallbacks(payloadTimeoutRunnable)

        analyticsValues.clear()
        noTourPayloadQueue.clear()

        peripheral.disconnect(false)

        transitionToIdle()
        LoggingUtility.logMethodExit("resetState")
    }

    /**
     * Runs after the move into the working state, so each failure calls transitionToIdle before
     * throwing. Initialization is checked first, so an SDK that is neither initialized nor
     * authenticated reports not-initialized.
     */
    private fun checkForInitializationAndAuthentication() {
        if (!stateManager.isStateManagerInitialized()) {
            AlLog.e("An attempt to connect to a device was made on an uninitialized SDK")
            transitionToIdle()
            throw MobileAccessException(
                    Exception(), MobileAccessExceptionType.OPERATION_FAILED,
                    getString(R.string.unable_to_perform_ble_operation_error_description),
                    getString(R.string.not_initialized_failure_reason),
                    getString(R.string.initialize_the_sdk_recovery_suggestion)
            )
        }

        if (!stateManager.isAuthenticated()) {
            AlLog.e("An attempt to connect to a device was made prior to authentication of the SDK")
            transitionToIdle()
            throw MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    getString(R.string.unable_to_perform_ble_operation_error_description),
                    getString(R.string.not_authenticated_failure_reason),
                    getString(R.string.authenticate_the_sdk_recovery_suggestion)
            )
        }
    }

    /**
     * Order matters: claim CONNECTING_DEVICE, then check init and auth, then reject an already
     * connected peripheral by restoring IDLE and throwing.
     */
    private fun transitionToConnectingDeviceIfValid() {
        LoggingUtility.logMethodEntry("transitionToConnectingDeviceIfValid")
        transitionToState(MobileAccessBLEState.CONNECTING_DEVICE)
        checkForInitializationAndAuthentication()
        if (peripheral.isConnected) {
            AlLog.e("An attempt to connect to an already connected device was made")
            transitionToIdle()
            throw MobileAccessException(
                    Exception(), MobileAccessExceptionType.OPERATION_FAILED,
                    getString(R.string.unable_to_perform_ble_operation_error_description),
                    getString(R.string.already_connected_failure_reason),
                    getString(R.string.already_connected_recovery_suggestion)
            )
        }

        LoggingUtility.logMethodExit("transitionToConnectingDeviceIfValid")
    }

    /**
     * Only claims the state and checks init and auth; sendPayload has already checked that the
     * peripheral is connected.
     */
    private fun transitionToSendingDevicePayloadIfValid() {
        LoggingUtility.logMethodEntry("transitionToSendingDevicePayloadIfValid")
        transitionToState(MobileAccessBLEState.SENDING_DEVICE_PAYLOAD)
        checkForInitializationAndAuthentication()

        LoggingUtility.logMethodExit("transitionToSendingDevicePayloadIfValid")
    }

    private fun transitionToClearingDeviceCacheIfValid() {
        LoggingUtility.logMethodEntry("transitionToClearingDeviceCacheIfValid")
        transitionToState(MobileAccessBLEState.CLEARING_DEVICE_CACHE)
        checkForInitializationAndAuthentication()

        LoggingUtility.logMethodExit("transitionToClearingDeviceCacheIfValid")
    }

    /**
     * Throws ILLEGAL_STATE when the state manager refuses, which aborts the rest of the caller; in
     * onDoorUnlocked, for example, the delegate would then not be told ACCESS_SUCCESS.
     */
    private fun transitionToIdle() {
        LoggingUtility.logMethodEntry("transitionToIdle")
        val transitionResult = stateManager.transitionToState(MobileAccessBLEState.IDLE)

        if (!transitionResult.transitionResult) {
            AlLog.e("Failed to transition to idle state.")
            throw MobileAccessException(
                    Exception(), MobileAccessExceptionType.ILLEGAL_STATE,
                    getString(R.string.unable_to_transition_to_idle_error_description),
                    getString(R.string.unable_to_transition_to_idle_failure_reason),
                    getString(R.string.default_recovery_suggestion)
            )
        }
        LoggingUtility.logMethodExit("transitionToIdle")
    }

    /**
     * Two checks on the manager's result: a preTransitionState equal to the target throws
     * REQUESTED_OPERATION_IN_PROGRESS, otherwise a false transitionResult throws ILLEGAL_STATE.
     * Calling connect twice before onConnectPeripheral reports a connection finds
     * CONNECTING_DEVICE already set and throws on the second call.
     */
    private fun transitionToState(state: MobileAccessBLEState) {
        val result = stateManager.transitionToState(state)
        if (result.preTransitionState == state) {
            AlLog.e("Already in the ${state.name} state.")
            analyticsProvider.failureEvent(
                    "DeviceSearchManager",
                    state.name,
                    Pair("Description", "Already in the ${state.name} state.")
            )
            throw MobileAccessException(
                    Exception(), MobileAccessExceptionType.REQUESTED_OPERATION_IN_PROGRESS,
                    getString(R.string.unable_to_transition_states_error_description),
                    getString(R.string.already_in_selected_state_failure_reason),
                    getString(R.string.default_recovery_suggestion)
            )
        }

        if (!result.transitionResult) {
            AlLog.e("Failed to transition to ${state.name} state.")
            analyticsProvider.failureEvent(
                    "DeviceSearchManager",
                    state.name,
                    Pair("Description", "Failed to transition to the ${state.name} state.")
            )
            throw MobileAccessException(
                    Exception(), MobileAccessExceptionType.ILLEGAL_STATE,
                    getString(R.string.transition_to_specific_state_failed_error_description, state.name),
                    getString(R.string.transition_to_specific_state_failed_failure_reason, state.name),
                    getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * Returns the recorded start timestamp in epoch milliseconds, or 0 when the label was never
     * recorded or was cleared by resetState; it is a start time, not an elapsed duration.
     */
    private fun getAnalyticsTimeValue(label: String): Long {
        return if (analyticsValues.containsKey(label)) analyticsValues[label]!! else 0L
    }

    /**
     * Each handler cancels or re-arms the relevant timer, updates the shared state where needed,
     * logs analytics and reports the new payload state to the delegate.
     */
    inner class PeripheralInteractionListenerImpl : IOnPeripheralInteractionListener {
        override fun onDoorUnlocked(connectionTime: Long, unlockTime: Long) {
            LoggingUtility.logMethodEntry("onDoorUnlocked")
            // A door result ends the payload exchange: cancel the timer, leave
            // SENDING_DEVICE_PAYLOAD for IDLE and report ACCESS_SUCCESS.
            timeoutHandler.removeCallbacks(payloadTimeoutRunnable)
            analyticsProvider.successEvent(
                    "platinum device",
                    "send payload succeeded",
                    Pair("Time: [ms]", "${getAnalyticsTimeValue("send payload")} - send payload succeeded")
            )

            transitionToIdle()

            GlobalScope.launch(Dispatchers.Main) { delegate?.onPayloadStateChanged(AccessResponse(this@PlatinumDevice, PayloadState.ACCESS_SUCCESS)) }
            currentPayloadState = PayloadState.ACCESS_SUCCESS

            LoggingUtility.logMethodExit("onDoorUnlocked")
        }

        /**
         * Same ending as onDoorUnlocked, reported as ACCESS_FAIL.
         */
        override fun onDoorUnlockFailed() {
            LoggingUtility.logMethodEntry("onDoorUnlockFailed")
            timeoutHandler.removeCallbacks(payloadTimeoutRunnable)

            analyticsProvider.failureEvent(
                    "platinum device",
                    "send payload failed",
                    Pair("Time: [ms]", "${getAnalyticsTimeValue("send payload")} - send payload failed")
            )

            transitionToIdle()

            GlobalScope.launch(Dispatchers.Main) { delegate?.onPayloadStateChanged(AccessResponse(this@PlatinumDevice, PayloadState.ACCESS_FAIL)) }
            currentPayloadState = PayloadState.ACCESS_FAIL

            LoggingUtility.logMethodExit("onDoorUnlockFailed")
        }

        override fun onSendingCredential() {
            LoggingUtility.logMethodEntry("onSendingCredential")
            timeoutHandler.removeCallbacks(payloadTimeoutRunnable)
            // Removing before posting keeps a single pending payload timeout, and the 24-second
            // window restarts from this callback.
            timeoutHandler.postDelayed(payloadTimeoutRunnable, processTimeout)

            analyticsProvider.successEvent(
                    "platinum device",
                    "send payload succeeded",
                    Pair("Time: [ms]", "${getAnalyticsTimeValue("send payload")} - send payload succeeded")
            )

            GlobalScope.launch(Dispatchers.Main) { delegate?.onPayloadStateChanged(AccessResponse(this@PlatinumDevice, PayloadState.SENDING)) }
            currentPayloadState = PayloadState.SENDING
            LoggingUtility.logMethodExit("onSendingCredential")
        }

        override fun onDataSuccess() {
            LoggingUtility.logMethodEntry("onDataSuccess")
            AlLog.d("Data succeeded with ${peripheral.name} (${device.serialNumber})")
            timeoutHandler.removeCallbacks(payloadTimeoutRunnable)

            analyticsProvider.successEvent(
                    "platinum device",
                    "send payload succeeded",
                    Pair("Time: [ms]", "${getAnalyticsTimeValue("send payload")} - send payload succeeded")
            )

            GlobalScope.launch(Dispatchers.Main) { delegate?.onPayloadStateChanged(AccessResponse(this@PlatinumDevice, PayloadState.DATA_SUCCESS)) }
            currentPayloadState = PayloadState.DATA_SUCCESS

            // Deletes the delivered no-tour payload from the payload manager; onDataFailure does
            // not delete a failed one.
            if (lastSentNoTourPayload != null) {
                payloadManager.deleteNoTourPayload(lastSentNoTourPayload!!)
            }

            // Advances to the next queued no-tour payload or, once the queue is empty, to the
            // access payload.
            sendNextPayload()
            LoggingUtility.logMethodExit("onDataSuccess")
        }

        override fun onDataFailure() {
            LoggingUtility.logMethodEntry("onDataFailure")
            timeoutHandler.removeCallbacks(payloadTimeoutRunnable)

            analyticsProvider.failureEvent(
                    "platinum device",
                    "send payload failed",
                    Pair("Time: [ms]", "${getAnalyticsTimeValue("send payload")} - send payload failed")
            )

            GlobalScope.launch(Dispatchers.Main) { delegate?.onPayloadStateChanged(AccessResponse(this@PlatinumDevice, PayloadState.DATA_FAIL)) }
            currentPayloadState = PayloadState.DATA_FAIL
            // A failed item does not stop the sequence; the next one is sent anyway.
            sendNextPayload()
            LoggingUtility.logMethodExit("onDataFailure")
        }

        override fun onConnectPeripheral() {
            LoggingUtility.logMethodEntry("onConnectPeripheral")
            // The callback may arrive before the peripheral counts as connected; then CONNECTING
            // is reported and the connection timer keeps running.
            if (peripheral.isConnected) {
                // Shared state leaves CONNECTING_DEVICE for IDLE so that a later sendPayload can
                // claim SENDING_DEVICE_PAYLOAD.
                transitionToIdle()

                timeoutHandler.removeCallbacks(connectionTimeoutRunnable)

                analyticsProvider.successEvent(
                        "platinum device",
                        "connect succeeded",
                        Pair("Time: [ms]", "${getAnalyticsTimeValue("connect")} - connect succeeded")
                )

                currentPayloadState = PayloadState.CONNECTED

                GlobalScope.launch(Dispatchers.Main) { delegate?.onPayloadStateChanged(AccessResponse(this@PlatinumDevice, PayloadState.CONNECTED)) }
            } else {
                GlobalScope.launch(Dispatchers.Main) { delegate?.onPayloadStateChanged(AccessResponse(this@PlatinumDevice, PayloadState.CONNECTING)) }
                currentPayloadState = PayloadState.CONNECTING
            }
            LoggingUtility.logMethodExit("onConnectPeripheral")
        }

        override fun onDisconnectPeripheral() {
            LoggingUtility.logMethodEntry("onDisconnectPeripheral")
            timeoutHandler.removeCallbacks(connectionTimeoutRunnable)

            // No "disconnect" entry is ever written to analyticsValues, so the time reported here
            // is always 0.
            analyticsProvider.successEvent(
                    "platinum device",
                    "disconnect succeeded",
                    Pair("Time: [ms]", "${getAnalyticsTimeValue("disconnect")} - connect succeeded")
            )

            // Only a disconnect during a connection attempt returns shared state to IDLE here; in
            // other states the payload timer is not cancelled, so a pending didPayloadTimeOut can
            // still fire.
            if (stateManager.getCurrentState() == MobileAccessBLEState.CONNECTING_DEVICE) {
                transitionToIdle()
            }

            GlobalScope.launch(Dispatchers.Main) { delegate?.onPayloadStateChanged(AccessResponse(this@PlatinumDevice, PayloadState.IDLE)) }
            currentPayloadState = PayloadState.IDLE

            LoggingUtility.logMethodExit("onDisconnectPeripheral")
        }

        override fun onError(exception: Exception) {
            LoggingUtility.logMethodEntry("onError")

            analyticsProvider.failureEvent(
                    "platinum device",
                    "platinum operation failed",
                    Pair("Time: [ms]", "${getAnalyticsTimeValue("connect")} - connect failure")
            )

            // Both timers are cancelled because an error can arrive during either the connect or
            // the send phase.
            timeoutHandler.removeCallbacks(connectionTimeoutRunnable)
            timeoutHandler.removeCallbacks(payloadTimeoutRunnable)

            transitionToIdle()
            // Both calls share one coroutine, so the delegate always sees IDLE before the error.
            GlobalScope.launch(Dispatchers.Main) {
                delegate?.onPayloadStateChanged(AccessResponse(this@PlatinumDevice, PayloadState.IDLE))
                delegate?.onPayloadError(MobileAccessException(
                        exception, MobileAccessExceptionType.OPERATION_FAILED,
                        getString(R.string.unable_to_perform_ble_operation_error_description),
                        getString(R.string.ble_operation_exception_caught_failure_reason),
                        getString(R.string.reattempt_device_operation_or_reauthenticate_recovery_suggestion)
                ))
            }

            currentPayloadState = PayloadState.IDLE
            LoggingUtility.logMethodExit("onError")
        }
    }
}
