package com.norvevik.mobile.intercom

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.telecom.ConnectionService

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

import com.norvevik.mobile.MainApplication
import com.norvevik.mobile.R
import com.norvevik.mobile.enums.EventType
import com.norvevik.mobile.enums.NotificationType
import com.norvevik.mobile.enums.TappedActionType
import com.norvevik.mobile.models.TitaniumAppNotification
import com.norvevik.mobileaccesscore.OpenpathLogging

import org.json.JSONObject

class CallNotificationHelper(
    private val context: Context
) {
    companion object {
        const val INCOMING_CALL_CHANNEL_ID = "incoming_call_channel"
        const val ONGOING_CALL_CHANNEL_ID = "ongoing_call_channel"
    }

    /**
     * The silent sound setting keeps an ongoing call from chiming each time its notification is
     * posted.
     */
    private fun createOngoingCallNotificationChannel(context: Context) {
        val channel = NotificationChannelCompat.Builder(
            ONGOING_CALL_CHANNEL_ID,
            NotificationManagerCompat.IMPORTANCE_DEFAULT
        )
            .setName(context.getString(R.string.ongoing_calls_notification_channel))
            .setDescription(context.getString(R.string.ongoing_calls_notification_channel_description))
            .setSound(null, null)
            .build()

        val notificationManager = NotificationManagerCompat.from(context)
        // Recreating an existing channel id only updates its name and description. Sound,
        // vibration and importance stay as first created until the app data is cleared.
        notificationManager.createNotificationChannelsCompat(listOf(channel))
    }

    private fun createIncomingCallNotificationChannel(context: Context) {
        // If the bundled ring resource URI cannot be built, the system default ringtone is used
        // instead.
        val ringtoneUri = try {
            Uri.parse("android.resource://${context.packageName}/${R.raw.ring}")
        } catch (e: Exception) {
            OpenpathLogging.e("Error loading custom ringtone", e)
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        }

        // Maximum importance lets the incoming call show as heads-up and use the ringtone and
        // vibration.
        val channel = NotificationChannelCompat.Builder(
            INCOMING_CALL_CHANNEL_ID,
            NotificationManagerCompat.IMPORTANCE_MAX
        )
            .setName(context.getString(R.string.incoming_calls_notification_channel))
            .setDescription(context.getString(R.string.incoming_calls_notification_channel_description))
            .setVibrationEnabled(true)
            .setSound(
                ringtoneUri,
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_RING)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
            )
            .build()

        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.createNotificationChannelsCompat(listOf(channel))
    }

    fun notifyIncomingCall(callData: CallData) {
        this.createIncomingCallNotificationChannel(context)

        val pendingIntent = getPendingIntent(
            callData = callData,
            type = NotificationType.OP_INTERCOM_INCOMING_CALL,
            tappedActionType = TappedActionType.OPEN_APP
        )

        val fullScreenIntent = getPendingIntent(
            callData = callData,
            type = NotificationType.OP_INTERCOM_INCOMING_CALL,
            tappedActionType = TappedActionType.INCOMING_CALL_FULL_SCREEN_INTENT
        )

        val answerCallIntent = getPendingIntent(
            callData = callData,
            type = NotificationType.OP_INTERCOM_INCOMING_CALL,
            tappedActionType = TappedActionType.ANSWER
        )

        // Decline goes straight to the connection service rather than through the app. Every
        // decline intent shares request code 0, and FLAG_UPDATE_CURRENT replaces the extras, so
        // the latest posted call's device id wins.
        val declineCallPendingIntent = PendingIntent.getService(
            context,
            0,
            createEndCallIntent(callData.opvideoDeviceId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val person = Person.Builder().setName(callData.opvideoIntercomName).setImportant(true).build()

        val builder = NotificationCompat.Builder(context, INCOMING_CALL_CHANNEL_ID)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSmallIcon(R.drawable.ic_notification_icon_trans)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    person,
                    declineCallPendingIntent,
                    answerCallIntent
                )
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(fullScreenIntent, true)

        val notification = builder.build()
        val notificationManager = NotificationManagerCompat.from(context)

        // The notification is built first but posted only with POST_NOTIFICATIONS granted. Without
        // it, the call shows no notification.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            OpenpathLogging.e("Failed to notify incoming call, no permission")
            return
        }

        // The notification id is the intercom id, so a new call from the same intercom replaces
        // its earlier notification. Both cancel methods rely on this id.
        notificationManager.notify(callData.opvideoIntercomId, notification)
    }

    fun notifyOngoingCall(connectionService: ConnectionService, callData: CallData) {
        this.createOngoingCallNotificationChannel(context)

        val pendingIntent = getPendingIntent(callData, NotificationType.OP_INTERCOM_ONGOING_CALL)
        val hangUpCallPendingIntent = getPendingIntent(callData, NotificationType.OP_INTERCOM_ONGOING_CALL, TappedActionType.HANG_UP)

        val person = Person.Builder().setName(callData.opvideoIntercomName).setImportant(true).build()

        val builder = NotificationCompat.Builder(context, ONGOING_CALL_CHANNEL_ID)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_notification_icon_trans)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(person, hangUpCallPendingIntent))
            .setFullScreenIntent(pendingIntent, true)
            .setCategory(NotificationCompat.CATEGORY_CALL)

        val notification = builder.build()
        val notificationManager = NotificationManagerCompat.from(context)

        // Ongoing calls have three outcomes. With notifications disabled, nothing is shown.
        // Without RECORD_AUDIO, the notification is posted but the service stays in the
        // background. With both, the service is promoted to foreground under the device id.
        val isPOST_NOTIFICATIONSgranted = notificationManager.areNotificationsEnabled()
        val isRECORD_AUDIOgranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        if (!isPOST_NOTIFICATIONSgranted) {
            OpenpathLogging.e("Failed to notify ongoing call, no notification permission")
        } else if (!isRECORD_AUDIOgranted) {
            OpenpathLogging.e("Starting on going call without foreground service (Missing Record Audio Permission)")
            notificationManager.notify(callData.opvideoIntercomId, notification)
        } else {
            connectionService.startForeground(callData.opvideoDeviceId, notification)
        }
    }

    fun cancelIncomingCallNotification(callData: CallData) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.cancel(callData.opvideoIntercomId)
    }

    fun cancelOngoingCallNotification(callData: CallData) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.cancel(callData.opvideoIntercomId)
    }

    fun getPendingIntent(callData: CallData, type: NotificationType, tappedActionType: TappedActionType? = null): PendingIntent {
        val packageName = context.packageName
        // Throws if the package has no launch activity; the class name of that activity is the one
        // reused below.
        val packageLaunchIntent = context.packageManager.getLaunchIntentForPackage(packageName)!!

        val launchIntent = Intent().apply {
            setClassName(packageName, packageLaunchIntent.component!!.className)
        }
        val bundle = callData.toBundle()
        val titaniumAppNotification = createTitaniumAppNotification(
            callData,
            type,
            tappedActionType ?: TappedActionType.OPEN_APP
        )
        bundle.putParcelable("titaniumAppNotification", titaniumAppNotification)
        launchIntent.putExtras(bundle)

        // PendingIntent matching ignores extras, and all launch intents here are equal by class.
        // Only the request code, taken from the new Intent object's hash, keeps the open,
        // full-screen, answer and hang-up intents from overwriting one another.
        return PendingIntent.getActivity(
            context,
            launchIntent.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createTitaniumAppNotification(callData: CallData, type: NotificationType, tappedActionType: TappedActionType): TitaniumAppNotification {
        val jsonObject = JSONObject()
        jsonObject.put("opvideoDeviceId", callData.opvideoDeviceId)
        jsonObject.put("opvideoIntercomId", callData.opvideoIntercomId)
        jsonObject.put("title", callData.opvideoIntercomName)
        // androidTag carries the intercom id, the same value used as the notification id.
        jsonObject.put("androidTag", callData.opvideoIntercomId)

        // Include livekit data if available
        if (callData.livekitToken != null && callData.livekitWsUrl != null) {
            val livekitObject = JSONObject()
            livekitObject.put("token", callData.livekitToken)
            livekitObject.put("wsUrl", callData.livekitWsUrl)
            jsonObject.put("livekit", livekitObject)
        }

        val jsonString = jsonObject.toString()
        // Builds the tapped-event content the app parses from push payloads, so the keys above
        // must match that parser.
        val titaniumAppNotificationContent = MainApplication.appModelService.parsePushNotificationContent(jsonString, type, EventType.TAPPED, tappedActionType, callData.userOpal)
        return TitaniumAppNotification(callData.opvideoIntercomId, type, titaniumAppNotificationContent)
    }

    private fun createEndCallIntent(opvideoDeviceId: Int): Intent {
        return Intent(context, TitaniumCallConnectionService::class.java)
            .putExtra("command", "end_call")
            .putExtra("opvideoDeviceId", opvideoDeviceId)
    }
}
