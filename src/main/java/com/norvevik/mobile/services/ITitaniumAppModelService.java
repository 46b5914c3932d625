/*
 * Declares how a push-notification payload string becomes an event JSON object, and how an integer
 * tag is read from the same payload.
 */
package com.norvevik.mobile.services;

import com.norvevik.mobile.enums.EventType;
import com.norvevik.mobile.enums.NotificationType;
import com.norvevik.mobile.enums.TappedActionType;

import org.json.JSONObject;

public interface ITitaniumAppModelService {
    JSONObject parsePushNotificationContent(String content, NotificationType type, EventType eventType, TappedActionType tappedActionType, String userOpal);
    int getTagFromPushNotificationContent(String content);
}
