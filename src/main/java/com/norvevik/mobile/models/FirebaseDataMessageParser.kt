/*
 * Turns a Firebase data message into a typed FirebaseDataMessage. It reads the "type" entry and
 * decodes the JSON in the "encoded" entry with the serializer for that type. An unmatched type, a
 * missing "encoded" entry or a decoding error is logged and yields FirebaseDataMessage.Unknown, so
 * parse returns instead of throwing in these cases.
 */
package com.norvevik.mobile.models

import com.google.firebase.messaging.RemoteMessage
import com.norvevik.mobile.enums.NotificationType
import com.norvevik.mobile.services.ITitaniumCrashlyticsService
import com.norvevik.mobileaccesscore.OpenpathLogging
import kotlinx.serialization.json.Json

class FirebaseDataMessageParser(
  private val crashlyticsService: ITitaniumCrashlyticsService?,
) {
  @Suppress("TooGenericExceptionCaught")
  fun parse(remoteMessage: RemoteMessage): FirebaseDataMessage {
    val type: String = remoteMessage.data["type"] ?: ""
    val json =
      Json {
        // Extra keys in the encoded payload are skipped rather than failing the decode.
        ignoreUnknownKeys = true
      }

    return try {
      when {
        type == NotificationType.OP_INTERCOM_INCOMING_CALL.typeString -> {
          json.decodeFromString(
            FirebaseDataMessage.IncomingCall.serializer(),
            remoteMessage.data.getValue("encoded"),
          )
        }

        type == NotificationType.OP_INTERCOM_SOMEONE_ELSE_ANSWERED_CALL.typeString -> {
          json.decodeFromString(
            FirebaseDataMessage.SomeoneElseAnsweredCall.serializer(),
            remoteMessage.data.getValue("encoded"),
          )
        }

        else -> {
          OpenpathLogging.e(
            "Unknown Firebase data message type: $type",
          )
          FirebaseDataMessage.Unknown
        }
      }
    } catch (e: Exception) {
      OpenpathLogging.e(
        "Unable to process Firebase data message of type: $type",
        e,
      )
      // Crash reporting is skipped when no crashlytics service was passed in.
      crashlyticsService?.logException(e)
      FirebaseDataMessage.Unknown
    }
  }
}
