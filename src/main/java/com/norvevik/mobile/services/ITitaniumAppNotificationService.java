/*
 * Declares the notification operations: creating notification channels and showing intercom
 * notifications, built from raw fields or prebuilt. It also covers an in-memory queue of app
 * notifications that can be added to, removed from by id, listed and cleared.
 */
package com.norvevik.mobile.services;

import android.app.Notification;
import android.content.Context;

import com.norvevik.mobile.models.TitaniumAppNotification;

import java.util.ArrayList;

public interface ITitaniumAppNotificationService {
    void dequeueAppNotification(int id);
    void enqueueAppNotification(TitaniumAppNotification appNotification);
    ArrayList<TitaniumAppNotification> getAppNotifications();
    void clearNotificationActionsQueue();
    void showIntercomNotification(Context context, String packageName, String className, int tag, String imageUrl, String message, String type, String content, String userOpal, String title );
    void showIntercomNotification(Context context, int id, Notification notification);

    void showIntercomMissedCallNotification();

    void createNotificationChannels(Context applicationContext);
}
