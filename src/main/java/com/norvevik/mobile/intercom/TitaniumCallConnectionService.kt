/*
 * Connects the Android telecom framework to the app's intercom calls. Incoming connections are
 * built from a call-data bundle in the connection request. Intents sent to the service carry a
 * command string that answers, ends or updates CallConnection objects already tracked in
 * allConnections. Those objects are found by opvideoDeviceId or by being active. When a ringing
 * call ends with no other active call, a rejected-or-timeout event goes to the JavaScript side.
 */
package com.norvevik.mobile.intercom

import android.content.Intent
import android.os.Build
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import androidx.annotation.RequiresApi
import androidx.core.os.BundleCompat
import com.norvevik.mobile.MainApplication
import org.json.JSONObject

@RequiresApi(Build.VERSION_CODES.O)
class TitaniumCallConnectionService: ConnectionService(), CallConnection.Listener {



    /**
     * Intent extra keys and the command values matched in onStartCommand; senders must use these
     * exact strings.
     */
    companion object {
        const val COMMAND = "command"
        const val OP_VIDEO_DEVICE_ID_EXTRA = "opvideoDeviceId"
        const val EXTRA_INCOMING_CALL = "incoming_call_extra"
        const val ONGOING_CALL_EXTRA = "ongoing_call_extra"
        const val ANSWER_OR_START_ONGOING_CALL_COMMAND = "answer_or_start_ongoing_call"
        const val END_CURRENT_CALL_COMMAND = "end_current_call"
        const val SOMEONE_ELSE_ANSWERED_CALL_COMMAND = "someone_else_answered_call"
        const val PHONE_ACCOUNT_HANDLE_EXTRA = "phone_account_handle"
        const val MIC_PERMISSION_ENABLED_COMMAND = "mic_permission_enabled"
        const val END_CALL_COMMAND = "end_call"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // -1 is the fallback when the intent or extra is absent, so getCall then matches only a
        // connection whose id is -1.
        val opvideoDeviceId = intent?.getIntExtra(OP_VIDEO_DEVICE_ID_EXTRA, -1) ?: -1
        when (intent?.getStringExtra(COMMAND)) {
            ANSWER_OR_START_ONGOING_CALL_COMMAND -> {
                // The bundle, and on the new-connection path the phone account handle, are
                // asserted non-null, so a command without them throws.
                val ongoingCallMap = intent.extras!!.getBundle(ONGOING_CALL_EXTRA)!!
                val callData = CallData.from(ongoingCallMap)
                // An already tracked connection, such as a ringing incoming one, is accepted in
                // place; otherwise the new connection is registered with addExistingConnection
                // before acceptCall.
                val existingConnection = getCall(callData.opvideoDeviceId)
                if (existingConnection != null) {
                    existingConnection.acceptCall(this)
                } else {
                    val phoneAccountHandle = BundleCompat.getParcelable(intent.extras!!, PHONE_ACCOUNT_HANDLE_EXTRA, PhoneAccountHandle::class.java)!!
                    val connection = CallConnection(this, callData)
                    addExistingConnection(phoneAccountHandle, connection)
                    connection.acceptCall(this)
                }
            }

            END_CALL_COMMAND -> {
                val call = getCall(opvideoDeviceId)
                //if there is only 1 call to hangup
                //and it was an incoming call but not
                //accepted, then we send to JS a missed call event.
                if (call?.state == Connection.STATE_RINGING && !hasActiveCalls()) {
                    sendRejectCallOrTimeoutEvent(call.callData.opvideoDeviceId)
                }
                call?.endCall(this)
            }

            END_CURRENT_CALL_COMMAND -> {
                // Null when no connection is active, and then nothing is ended.
                val currentCall = getCurrentActiveCall()
                //if there is only 1 call to hangup
                //and it was an incoming call but not
                //accepted, then we send to JS a missed call event.
                if (currentCall?.state == Connection.STATE_RINGING && !hasActiveCalls()) {
                    sendRejectCallOrTimeoutEvent(currentCall.callData.opvideoDeviceId)
                }
                currentCall?.endCall(this)
            }

            SOMEONE_ELSE_ANSWERED_CALL_COMMAND -> {
                getCall(opvideoDeviceId)?.someoneElseAnsweredCall()
            }

            MIC_PERMISSION_ENABLED_COMMAND -> {
                // Only the active call's notification is refreshed; with no active call nothing
                // happens.
                getCurrentActiveCall()?.updateOngoingCallNotification(this)
            }
        }
        // Unknown or missing commands fall through to here with no effect; the service is not
        // restarted after being killed.
        return START_NOT_STICKY
    }

    override fun onCreateIncomingConnection(
        phoneAccountHandle: PhoneAccountHandle,
        connectionRequest: ConnectionRequest
    ): Connection {
        val incomingCallMap =  connectionRequest.extras.getBundle(EXTRA_INCOMING_CALL)!!
        val callData = CallData.from(incomingCallMap)
        val connection = CallConnection(this, callData)
        // Only connections created here get this service as listener, which is how onMissedCall is
        // reached.
        connection.setListener(this)
        return connection
    }

    private fun getCall(opvideoDeviceId: Int): CallConnection? {
        // Connections of other types are skipped; if two share an id the first wins.
        return allConnections.filterIsInstance<CallConnection>().firstOrNull { it.callData?.opvideoDeviceId == opvideoDeviceId }
    }

    private fun getCurrentActiveCall(): CallConnection? {
        // The cast comes after the search, so an active connection of another type gives null.
        return allConnections.firstOrNull { it.state == Connection.STATE_ACTIVE } as? CallConnection
    }

    private fun hasActiveCalls():Boolean {
        return allConnections.firstOrNull{ it.state == Connection.STATE_ACTIVE} != null
    }

    override fun onMissedCall(connection: CallConnection) {
        //we check to only send a missed call event when the call was not other active calls in background
        if(!hasActiveCalls()) {
            sendRejectCallOrTimeoutEvent(connection.callData.opvideoDeviceId)
        }
    }

    /**
     * The payload carries the action type and device id and is sent under the onCallUpdateRequest
     * event name.
     */
    private fun sendRejectCallOrTimeoutEvent(opvideoDeviceId: Int) {
        val json = JSONObject()
        json.put("actionType", "op_intercom_incoming_call_rejected_or_timeout")
        json.put("nativeCallDeviceId", opvideoDeviceId)
        MainApplication.appReactNativeService.checkSendEventToJs(json,  "onCallUpdateRequest")
    }
}
