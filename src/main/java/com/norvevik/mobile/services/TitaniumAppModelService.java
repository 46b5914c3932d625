/*
 * Builds the event object for a push notification. The payload JSON gets the user opal added and
 * is nested under "data", next to the string forms of the tapped action, the event type and the
 * notification type. A second method reads an "androidTag" integer from the raw payload. Both
 * methods catch every exception, log it and return a fallback instead of throwing: an empty or
 * partly filled event object, or -1.
 */
package com.norvevik.mobile.services;

import com.norvevik.mobile.enums.EventType;
import com.norvevik.mobile.enums.NotificationType;
import com.norvevik.mobile.enums.TappedActionType;
import com.norvevik.mobileaccesscore.OpenpathLogging;

import org.json.JSONObject;

public class TitaniumAppModelService implements ITitaniumAppModelService {
    final String NOTIFICATION_TYPE_KEY = "notificationType";
    final String EVENT_TYPE_KEY = "eventType";
    final String ACTION_TYPE_KEY = "tappedActionType";
    final String DATA_KEY = "data";
    final String USER_OPAL_KEY = "userOpal";
    @Override
    public JSONObject parsePushNotificationContent(String content, NotificationType notificationType, EventType eventType, TappedActionType tappedActionType, String userOpal) {
        JSONObject event = new JSONObject();

        try {
            // Invalid input is thrown into the catch below, so the caller gets an empty JSONObject
            // instead of an exception. An empty user opal counts as invalid, and so does a type
            // that NotificationType does not report as supported.
            if(content == null || notificationType == null || !NotificationType.isSupportedNotificationType(notificationType) ||
                                   userOpal == null || userOpal.isEmpty()) {
                throw new Exception("Not valid parameters");
            }

            // Content that is not a JSON object makes this constructor throw, and the catch logs
            // that too.
            JSONObject data = new JSONObject(content);
            data.put(USER_OPAL_KEY, userOpal);
            event.put(DATA_KEY, data);
            event.put(ACTION_TYPE_KEY, tappedActionType.getTypeString());
            event.put(EVENT_TYPE_KEY, eventType.getTypeString());

            // Only the five intercom types listed here set the notificationType key. Any other
            // type leaves the key absent while data, action and event type are already in place.
            switch (notificationType) {
                case OP_INTERCOM_INCOMING_CALL:
                    event.put(NOTIFICATION_TYPE_KEY, NotificationType.OP_INTERCOM_INCOMING_CALL.getTypeString());
                    break;
                case OP_INTERCOM_ONGOING_CALL:
                    event.put(NOTIFICATION_TYPE_KEY, NotificationType.OP_INTERCOM_ONGOING_CALL.getTypeString());
                    break;
                case OP_INTERCOM_MISSED_CALL:
                    event.put(NOTIFICATION_TYPE_KEY, NotificationType.OP_INTERCOM_MISSED_CALL.getTypeString());
                    break;
                case OP_INTERCOM_SOMEONE_ELSE_ANSWERED_CALL:
                    event.put(NOTIFICATION_TYPE_KEY, NotificationType.OP_INTERCOM_SOMEONE_ELSE_ANSWERED_CALL.getTypeString());
                    break;
                case OP_INTERCOM_VOICE_MESSAGE:
                    event.put(NOTIFICATION_TYPE_KEY, NotificationType.OP_INTERCOM_VOICE_MESSAGE.getTypeString());
                    break;
            }
        } catch (Exception e) {
            OpenpathLogging.e("error parsing push notification content", e);
        }

        return event;
    }

    @Override
    public int getTagFromPushNotificationContent(String content) {
        // -1 is returned for null content and for unparseable JSON. optInt also gives -1 when
        // androidTag is missing or not numeric, but it converts a numeric string, so
        // {"androidTag":"7"} yields 7.
        int tag = -1;
        try {
            if(content == null) {
                throw new Exception("Not valid parameter");
            }

            JSONObject data = new JSONObject(content);
            tag = data.optInt("androidTag", -1);
        } catch (Exception e) {
            OpenpathLogging.e("error getting push notification tag", e);
        }
        return tag;
    }
}
