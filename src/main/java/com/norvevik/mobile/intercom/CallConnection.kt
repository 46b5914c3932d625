/*
 * Models one self-managed Telecom call from an intercom as it moves from initializing to ringing,
 * active and disconnected, keeping notifications and audio routing in step with each state.
 * Showing the incoming UI starts a coroutine on the shared scope that ends an unanswered call as
 * missed and tells the listener. The accept, answer, reject and end paths cancel that job. All
 * disconnects here go through disconnectCall, which reads the state before changing it so that the
 * matching notification is removed before the connection is destroyed.
 */
package com.norvevik.mobile.intercom

import android.app.Service
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import com.norvevik.mobileaccesscore.OpenpathLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CallConnection(
    context: Context,
    val callData: CallData,
    private val scope: CoroutineScope = MainScope(),
) : Connection() {

    interface Listener {
        fun onMissedCall(connection: CallConnection)
    }

    companion object {
        /**
         * Passed to delay, which counts in milliseconds.
         */
        private const val INCOMING_CALL_TIMEOUT = 30000L
    }

    /**
     * Only one listener is kept, and a later setListener call replaces it; it is told only about
     * missed calls.
     */
    private var listener: Listener? = null
    private val audioManager: AudioManager
    private val callNotificationHelper: CallNotificationHelper
    /**
     * Non-null only while a ringing timeout may still fire; cancelIncomingCallTimeout cancels it
     * and clears it back to null.
     */
    private var incomingCallTimeoutJob: Job? = null

    /**
     * Starts as a self-managed VoIP call with receive-only video and no capabilities until it is
     * answered. The context is used here to build the helper and audio manager and is not stored.
     */
    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = 0
        setAudioModeIsVoip(true)
        videoState = VideoProfile.STATE_RX_ENABLED
        setCallerDisplayName(callData.opvideoIntercomName, TelecomManager.PRESENTATION_ALLOWED)
        setAddress(Uri.fromParts(PhoneAccount.SCHEME_SIP, "Openpath", null), TelecomManager.PRESENTATION_ALLOWED)
        setInitializing()
        callNotificationHelper = CallNotificationHelper(context)
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    override fun onShowIncomingCallUi() {
        super.onShowIncomingCallUi()
        setRinging()
        callNotificationHelper.notifyIncomingCall(callData)
        // Cancels any earlier timeout so that showing the UI twice does not leave two jobs
        // running.
        cancelIncomingCallTimeout()
        // Set a 30-second timeout to end the call as missed if not answered
        // Cancel this again if the call is accepted or rejected.
        incomingCallTimeoutJob =
            scope.launch {
                delay(INCOMING_CALL_TIMEOUT)
                // Check if the call is still ringing
                if (state == STATE_RINGING) {
                    // The prior state is ringing, so disconnectCall removes the incoming
                    // notification.
                    disconnectCall(DisconnectCause(DisconnectCause.MISSED))
                    listener?.onMissedCall(this@CallConnection)
                }
            }
    }

    fun acceptCall(connectionService: ConnectionService) {
        cancelIncomingCallTimeout()
        // Read before setActive so that cancelNotification removes the incoming notification
        // rather than the ongoing one.
        val prevState = state
        // An already active call returns early, so a second accept does not repost the
        // notification or reroute audio.
        if (state == STATE_ACTIVE) {
            return
        }
        setActive()
        // Mute and local video receive are granted only once the call is live.
        connectionCapabilities = Connection.CAPABILITY_MUTE or Connection.CAPABILITY_SUPPORTS_VT_LOCAL_RX
        cancelNotification(prevState)
        callNotificationHelper.notifyOngoingCall(connectionService, callData)
        configureAudioRoute()
    }

    fun updateOngoingCallNotification(connectionService: ConnectionService) {
        if (state != STATE_ACTIVE) return
        // Cancels the ongoing notification before posting a fresh one built from callData.
        cancelNotification(state)
        callNotificationHelper.notifyOngoingCall(connectionService, callData)
    }

    /**
     * Unlike acceptCall, this does not check for an already active call and does not post the
     * ongoing notification.
     */
    override fun onAnswer() {
        super.onAnswer()
        cancelIncomingCallTimeout()
        setActive()
        callNotificationHelper.cancelIncomingCallNotification(callData)
        connectionCapabilities = Connection.CAPABILITY_MUTE or Connection.CAPABILITY_SUPPORTS_VT_LOCAL_RX
        configureAudioRoute()
    }

    fun endCall(connectionService: ConnectionService) {
        cancelIncomingCallTimeout()
        if (state == STATE_ACTIVE) {
            connectionService.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        }
        // A ringing call ends as REJECTED. Any other state, such as initializing or active, ends
        // as CANCELED.
        val cause =
            if (state == STATE_RINGING) {
                DisconnectCause.REJECTED
            } else {
                DisconnectCause.CANCELED
            }
        disconnectCall(DisconnectCause(cause))
    }

    /**
     * After this the state is no longer ringing, so a pending timeout that fires later does
     * nothing.
     */
    override fun onDisconnect() {
        super.onDisconnect()
        disconnectCall(DisconnectCause(DisconnectCause.REMOTE))
    }

    override fun onReject() {
        super.onReject()
        cancelIncomingCallTimeout()
        disconnectCall(DisconnectCause(DisconnectCause.REJECTED))
    }

    /**
     * This has an effect only while the call is ringing; an active or ended call is left alone.
     */
    fun someoneElseAnsweredCall() {
        if (STATE_RINGING == state) {
            cancelIncomingCallTimeout()
            disconnectCall(DisconnectCause(DisconnectCause.REJECTED))
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    private fun disconnectCall(cause: DisconnectCause) {
        // Must be read before setDisconnected, because after that the state reads as disconnected
        // and the wrong notification would be cancelled.
        val prevState = state
        setDisconnected(cause)
        cancelNotification(prevState)
        FullScreenCallManager.finishIncomingCallFullScreenIntent()
        // destroy releases the connection, so it comes after all cleanup.
        destroy()
    }

    /**
     * A ringing state maps to the incoming notification. Every other state, including
     * initializing, maps to the ongoing one.
     */
    private fun cancelNotification(fromState: Int) {
        if (STATE_RINGING == fromState) {
            callNotificationHelper.cancelIncomingCallNotification(callData)
        } else {
            callNotificationHelper.cancelOngoingCallNotification(callData)
        }
    }

    private fun cancelIncomingCallTimeout() {
        incomingCallTimeoutJob?.cancel()
        incomingCallTimeoutJob = null
    }

    @Suppress("DEPRECATION")
    private fun configureAudioRoute() {
        // Both callers run this right after setActive, and audio is routed only for an active
        // call.
        if (state != STATE_ACTIVE) return
        // Enable speakerphone
        audioManager.configureIntercomAudio()
        // A failed Telecom route switch is logged and not rethrown, so the answer path still
        // completes.
        try {
            setAudioRoute(CallAudioState.ROUTE_SPEAKER)
        } catch (e: Exception) {
            OpenpathLogging.e("CallConnection: Error setting audio route", e)
        }
    }

    override fun onCallAudioStateChanged(state: CallAudioState) {
        super.onCallAudioStateChanged(state)
        OpenpathLogging.d("Call Audio State Changed: $state")
    }
}
