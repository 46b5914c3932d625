/*
 * Notification contract with a queue of notification actions and a separate queue of nearby-item
 * unlock titles keyed by cloud key database id. A readiness flag belongs to the nearby-item queue,
 * each queue can be cleared, and there is a builder for a learn-more action.
 */
package com.norvevik.mobileaccesscore;

import android.app.Notification;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

interface ITitaniumNotificationService {

  void enqueueNotificationAction(NotificationAction action);
  ArrayList<NotificationAction> getNotificationActions();
  void clearQueues();
  void clearNotificationActionsQueue();
  boolean isReadyToSendNearbyItemUnlockNotifications();
  void setIsReadyToSendNearbyItemUnlockNotifications(
          boolean readyToSendNearbyItemUnlockNotifications);
  void clearNearbyItemUnlockNotificationActionsQueue();
  void enqueueNearbyItemUnlockNotification(int cloudKeyDatabaseId, String title);
  HashMap<Integer, String> getAndClearNearbyItemUnlockNotifications();
  Notification.Action createLearnMoreAction(Context context, int icon, String title);
}
