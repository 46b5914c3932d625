/*
 * Contract for a controller that queues nearby-item unlock notifications and notification actions,
 * keeps a ready-to-send flag for the nearby-item notifications, clears its queues, and builds a
 * Notification.Action for a learn-more button.
 */
package com.norvevik.mobileaccesscore;

import android.app.Notification;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * getNotificationActions and getAndClearNearbyItemUnlockNotifications return raw collections whose
 * elements callers must cast.
 */
interface NotificationController {

    void enqueueNearbyItemUnlockNotification(int itemId, String itemType);
    boolean isReadyToSendNearbyItemUnlockNotifications();

    void clearNotificationActionsQueue();
    void clearQueues();
    void setIsReadyToSendNearbyItemUnlockNotifications(boolean readyToSendNearbyItemUnlockNotifications);
    void enqueueNotificationAction(NotificationAction action);
    Notification.Action createLearnMoreAction(Context context, int icon, String title);

    ArrayList getNotificationActions();
    HashMap getAndClearNearbyItemUnlockNotifications();

}
