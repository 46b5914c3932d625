/*
 * A process-wide singleton that relays the start and finish of a full-screen incoming-call screen
 * to at most one listener. Registering a listener replaces the previous one, and any event sent
 * while no listener is registered is dropped. It also decides whether a notification represents
 * that full-screen intent.
 */
package com.norvevik.mobile.intercom

import com.norvevik.mobile.enums.NotificationType
import com.norvevik.mobile.enums.TappedActionType
import com.norvevik.mobile.models.TitaniumAppNotification

object FullScreenCallManager {
    private var listener: Listener? = null

    fun register(listener: Listener) {
        this.listener = listener
    }

    fun unregister() {
        this.listener = null
    }

    /**
     * A missing or null "tappedActionType" becomes an empty string, so the check returns false
     * instead of throwing.
     */
    fun isFullScreenIncomingCallIntent(appNotification: TitaniumAppNotification): Boolean {
        val tappedActionType = try {
            appNotification.data.getString("tappedActionType")!!
        } catch (e: Exception) {
            ""
        }

        return appNotification.type == NotificationType.OP_INTERCOM_INCOMING_CALL &&
            tappedActionType == TappedActionType.INCOMING_CALL_FULL_SCREEN_INTENT.typeString
    }

    fun startIncomingCallFullScreenIntent() {
        listener?.onIncomingCallFullScreenIntentStarted()
    }

    fun finishIncomingCallFullScreenIntent() {
        listener?.onIncomingCallFullScreenIntentFinished()
    }

    interface Listener {
        fun onIncomingCallFullScreenIntentStarted()
        fun onIncomingCallFullScreenIntentFinished()
    }
}
