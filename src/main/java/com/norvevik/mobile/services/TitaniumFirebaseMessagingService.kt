/*
 * Handles Firebase messaging callbacks. New tokens are saved through MainApplication's storage
 * service. Data-only messages are parsed and routed to CallManager. Messages with a notification
 * block are checked, queued as app notifications and shown as local intercom notifications. After
 * every message, each queued notification is offered to checkSendEventToJs and dequeued only once
 * that call accepts it. All shared state lives in MainApplication's services.
 */
package com.norvevik.mobile.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.norvevik.mobile.MainApplication
import com.norvevik.mobile.enums.EventType
import com.norvevik.mobile.enums.NotificationType
import com.norvevik.mobile.enums.TappedActionType
import com.norvevik.mobile.intercom.CallManager
import com.norvevik.mobile.models.FirebaseDataMessage
import com.norvevik.mobile.models.FirebaseDataMessageParser
import com.norvevik.mobile.models.TitaniumAppNotification
import com.norvevik.mobileaccesscore.OpenpathLogging
import org.json.JSONObject

class TitaniumFirebaseMessagingService : FirebaseMessagingService() {
  override fun onNewToken(token: String) {
    super.onNewToken(token)
    MainApplication.storageService.saveDeviceToken(
      applicationContext,
      MainApplication.SHARED_PREFERENCES_NAME,
      token,
    )
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    super.onMessageReceived(remoteMessage)

    // Messages without a notification block take the data path. The queue flush below runs in both
    // cases, so notifications queued earlier get another delivery attempt.
    if (remoteMessage.notification == null) {
      processDataMessage(remoteMessage)
    } else {
      checkEnqueuePushNotificationFromRemoteMessage(remoteMessage)
    }
    checkSendEnqueuedNotifications()
  }

  private fun processDataMessage(remoteMessage: RemoteMessage) {
    val message =
      FirebaseDataMessageParser(MainApplication.titaniumCrashlyticsService).parse(
        remoteMessage,
      )
    // Unknown covers unmatched types and parse failures, which the parser has already logged, so
    // nothing is done here.
    when (message) {
      is FirebaseDataMessage.IncomingCall -> {
        CallManager(this).startIncomingCall(message)
      }

      is FirebaseDataMessage.SomeoneElseAnsweredCall -> {
        CallManager(this).someoneElseAnsweredCall(message.opvideoDeviceId)
      }

      FirebaseDataMessage.Unknown -> Unit
    }
  }

  private fun checkEnqueuePushNotificationFromRemoteMessage(remoteMessage: RemoteMessage) {
    try {
      // A non-numeric tag throws NumberFormatException, which the catch below absorbs, dropping
      // the whole message. A missing tag gives -1, the "no id" marker.
      val notificationIdFromTag: Int =
        remoteMessage.notification?.tag?.toInt()
          ?: -1

      val msg: JSONObject? = JSONObject(remoteMessage.data)
      val userOpal: String = msg!!.optString("userOpal", "")
      val type: String = msg.optString("type", "")
      // The !! holds here because onMessageReceived only takes this path when the notification
      // block is present.
      val title: String? = remoteMessage.notification!!.title
      val notificationBody: String = msg.optString("content", "")
      val notificationId =
        if (notificationIdFromTag != -1) {
          notificationIdFromTag
        } else {
          // notificationId can be parsed from the content
          MainApplication.appModelService.getTagFromPushNotificationContent(
            notificationBody,
          )
        }

      // Example: with no tag and content that yields -1, the message is only logged. A type such
      // as "alert" fails the "op_" prefix check in the same way.
      if (notificationId == -1 || type.isEmpty() || !type.startsWith(
          "op_",
        ) || notificationBody.isEmpty()
      ) {
        OpenpathLogging.e(
          "cannot process push notification tag $notificationId type $type content $notificationBody",
        )
        return
      }

      val parsedType = NotificationType.getTypeFromString(type)
      val action = TappedActionType.OPEN_APP
      // Types that parse but are not supported stop here silently, with no queueing and no local
      // notification.
      if (!NotificationType.isSupportedNotificationType(parsedType)) return

      // The notification is queued before it is shown. The flush in onMessageReceived later
      // dequeues it by this same notificationId.
      MainApplication.appNotificationService.enqueueAppNotification(
        TitaniumAppNotification(
          notificationId,
          parsedType,
          MainApplication.appModelService.parsePushNotificationContent(
            notificationBody,
            parsedType,
            EventType.APPEARED,
            action,
            userOpal,
          ),
        ),
      )

      checkShowLocalNotification(remoteMessage, type, notificationBody, userOpal, title)
    } catch (exception: Exception) {
      // Any failure is logged and swallowed here, including one from checkShowLocalNotification
      // such as a missing launch intent. The notification may then stay queued even though showing
      // it failed.
      OpenpathLogging.e("got error processing message received", exception)
    }
  }

  private fun checkShowLocalNotification(
    remoteMessage: RemoteMessage,
    type: String,
    content: String,
    userOpal: String,
    title: String?,
  ) {
    if (remoteMessage.notification == null) {
      return
    }
    // Unlike the caller, this tag is not replaced by an id parsed from the content, so an untagged
    // message passes -1 here.
    val notificationTag: Int =
      remoteMessage.notification?.tag?.toInt()
        ?: -1

    // the image is only taken when the notification carries a tag
    val imageUrl: String =
      if (remoteMessage.notification?.tag != null && remoteMessage.notification!!.imageUrl != null) {
        remoteMessage.notification!!.imageUrl.toString()
      } else {
        ""
      }

    val body: String =
      if (remoteMessage.notification!!.body != null) {
        remoteMessage.notification!!.body!!
      } else {
        ""
      }

    val packageName = this.packageName
    // Throws if the package has no launch intent or component; the caller's catch absorbs that.
    val activityName =
      packageManager
        .getLaunchIntentForPackage(
          packageName,
        )!!
        .component!!
        .className

    MainApplication.appNotificationService.showIntercomNotification(
      applicationContext,
      packageName,
      activityName,
      notificationTag,
      imageUrl,
      body,
      type,
      content,
      userOpal,
      title,
    )
  }

  private fun checkSendEnqueuedNotifications() {
    for (notification in MainApplication.appNotificationService.getAppNotifications()) {
      // Notifications that checkSendEventToJs does not accept stay queued for the next incoming
      // message.
      if (MainApplication.appReactNativeService.checkSendEventToJs(
          notification.data,
          "notificationAction",
        )
      ) {
        MainApplication.appNotificationService.dequeueAppNotification(
          notification.notificationId,
        )
      }
    }
  }
}
