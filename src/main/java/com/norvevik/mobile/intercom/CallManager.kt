/*
 * Routes intercom call events into Android's Telecom framework through a self-managed phone
 * account whose handle points at TitaniumCallConnectionService. Every public method first
 * re-registers that account and goes no further when registration fails. Incoming calls reach
 * Telecom through addNewIncomingCall, with the call details packed as a nested bundle. Answer, end
 * and permission events are sent to the connection service as an Intent carrying a "command"
 * string. The class keeps no state of its own beyond the context and the TelecomManager.
 */
package com.norvevik.mobile.intercom

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import com.norvevik.mobile.models.FirebaseDataMessage
import com.norvevik.mobileaccesscore.OpenpathLogging

import io.sentry.Sentry

class CallManager @JvmOverloads constructor(
    private val context: Context,
    private val telecomManager: TelecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
) {
    /**
     * When the account cannot be registered, an UnsupportedOperationException is logged and sent
     * to Sentry instead of being thrown to the caller.
     */
    fun startIncomingCall(incomingCall: FirebaseDataMessage.IncomingCall) {
        if (registerPhoneAccountHandle()) {
            try {
                val phoneAccountHandle = getPhoneAccountHandle()

                // The LiveKit token and URL stay null when the message carries no livekit block.
                val callData = CallData(
                    opvideoDeviceId = incomingCall.opvideoDeviceId,
                    opvideoIntercomId = incomingCall.opvideoIntercomId,
                    opvideoIntercomName = incomingCall.opvideoIntercomName,
                    entryIds = incomingCall.entryIds,
                    userOpal = incomingCall.userOpal,
                    livekitToken = incomingCall.livekit?.token,
                    livekitWsUrl = incomingCall.livekit?.wsUrl
                )

                val incomingCallExtra = callData.toBundle()
                // The call details are nested under "incoming_call_extra" so that the connection
                // service can read them back when Telecom asks it for the incoming connection.
                val extras = Bundle().apply {
                    putBoolean(TelecomManager.METADATA_IN_CALL_SERVICE_UI, true)
                    putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle)
                    putBundle("incoming_call_extra", incomingCallExtra)
                }

                // When Telecom does not permit a new incoming call on this handle, no call is
                // added and nothing is logged.
                if (telecomManager.isIncomingCallPermitted(phoneAccountHandle)) {
                    telecomManager.addNewIncomingCall(phoneAccountHandle, extras)
                }
            } catch (e: Exception) {
                OpenpathLogging.e("Failed to start incoming call", e)
                Sentry.captureException(e)
            }
        } else {
            val exception = UnsupportedOperationException("Telecom Feature Not Available")
            OpenpathLogging.e("Failed to start incoming call", exception)
            Sentry.captureException(exception)
        }
    }

    /**
     * No entries or LiveKit credentials are sent on this path, and a failed registration returns
     * without logging anything.
     */
    fun answerOrStartOngoingCall(opvideoDeviceId: Int, opvideoIntercomId: Int, opvideoIntercomName: String, userOpal: String) {
        if (registerPhoneAccountHandle()) {
            try {
                registerPhoneAccountHandle()
                val phoneAccountHandle = getPhoneAccountHandle()

                val callData = CallData(
                    opvideoDeviceId = opvideoDeviceId,
                    opvideoIntercomId = opvideoIntercomId,
                    opvideoIntercomName = opvideoIntercomName,
                    entryIds = emptyList(),
                    userOpal = userOpal,
                    livekitToken = null,
                    livekitWsUrl = null
                )

                // The command string and extra keys must match what TitaniumCallConnectionService
                // reads from the intent.
                val serviceIntent = Intent(context, TitaniumCallConnectionService::class.java)
                    .putExtra("command", "answer_or_start_ongoing_call")
                    .putExtra("phone_account_handle", phoneAccountHandle)
                    .putExtra("ongoing_call_extra", callData.toBundle())
                startService(serviceIntent)
            } catch (e: Exception) {
                OpenpathLogging.e("Failed to start call", e)
                Sentry.captureException(e)
            }
        }
    }

    /**
     * Only the device id is sent, so the service must find the matching call by opvideoDeviceId.
     */
    fun someoneElseAnsweredCall(opvideoDeviceId: Int) {
        if (registerPhoneAccountHandle()) {
            val serviceIntent = Intent(context, TitaniumCallConnectionService::class.java)
                .putExtra("command", "someone_else_answered_call")
                .putExtra("opvideoDeviceId", opvideoDeviceId)
            startService(serviceIntent)
        }
    }

    fun micPermissionEnabled() {
        if (registerPhoneAccountHandle()) {
            val serviceIntent = Intent(context, TitaniumCallConnectionService::class.java)
                .putExtra("command", "mic_permission_enabled")
            startService(serviceIntent)
        }
    }

    /**
     * Targets the call for the given device, whereas endCurrentCall sends no id at all.
     */
    fun endCall(opvideoDeviceId: Int) {
        if (registerPhoneAccountHandle()) {
            val serviceIntent = Intent(context, TitaniumCallConnectionService::class.java)
                .putExtra("command", "end_call")
                .putExtra("opvideoDeviceId", opvideoDeviceId)
            startService(serviceIntent)
        }
    }

    fun endCurrentCall() {
        if (registerPhoneAccountHandle()) {
            val serviceIntent = Intent(context, TitaniumCallConnectionService::class.java)
                .putExtra("command", "end_current_call")
            startService(serviceIntent)
        }
    }

    /**
     * Returns false only for UnsupportedOperationException, which Telecom throws on devices
     * without telephony support. Any other exception reaches the caller. Registering again with
     * the same handle updates the existing account instead of adding a second one.
     */
    private fun registerPhoneAccountHandle(): Boolean {
        var success = false
        try {
            val phoneAccountHandle = getPhoneAccountHandle()

            val extras = Bundle()
            // Setting this to false keeps these self-managed calls out of the system call log.
            extras.putBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS, false)

            val phoneAccount = PhoneAccount.Builder(phoneAccountHandle, "Openpath")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .setExtras(extras)
                .build()

            telecomManager.registerPhoneAccount(phoneAccount)
            success = true
        } catch (e: UnsupportedOperationException) {
            OpenpathLogging.e("Failed to register phone account", e)
        }
        return success
    }

    /**
     * The id is the package name, so every call rebuilds an equal handle that matches the
     * registered account.
     */
    private fun getPhoneAccountHandle(): PhoneAccountHandle {
        val componentName = ComponentName(context, TitaniumCallConnectionService::class.java)
        return PhoneAccountHandle(componentName, context.packageName)
    }

    /**
     * Starting a service while the app is in the background can throw IllegalStateException on
     * newer Android versions. Here that exception is only logged, so the command is lost.
     */
    private fun startService(intent: Intent) {
        try {
            context.startService(intent)
        } catch (ex: IllegalStateException) {
            OpenpathLogging.e("Failed to start ConnectionService", ex)
        }
    }
}
