/*
 * Keeps two queues behind one shared lock: notification actions keyed by action type, and
 * nearby-item unlock notifications keyed by controller id. Both maps are created on first enqueue
 * or read, so each clear method has to handle a map that is still null. The unlock queue is
 * drained by swapping in a fresh map, so the caller keeps what was queued up to that point. The
 * class also builds a "learn more" notification action that opens a help article in the default
 * browser app.
 */
package com.norvevik.mobileaccesscore;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

class TitaniumNotificationService implements ITitaniumNotificationService {

    /**
     * Keyed by action type, so enqueuing a second action of the same type replaces the first one.
     */
    private HashMap<String, NotificationAction> notificationActions;
    /**
     * Controller id mapped to controller name; re-enqueuing an id keeps only the latest name.
     */
    private HashMap<Integer, String> unlockNotifications;
    /**
     * Written by the setter and read by the getter without taking the lock, unlike the two maps.
     */
    private boolean isReadyToSendNearbyItemUnlockNotifications = false;
    /**
     * Guards both maps, including their lazy creation, so an enqueue and a drain never interleave.
     */
    private final Object lock = new Object();
    private final String DISABLE_FOREGROUND_SERVICE_SUPPORT_ARTICLE =
            "https://help.example/articles/disable-foreground"
                    + "-services-on-android";

    @Override
    public void enqueueNotificationAction(NotificationAction action) {
        synchronized (lock) {
            if (null == notificationActions) {
                notificationActions = new HashMap<>();
            }

            notificationActions.put(action.getActionType(), action);
        }
    }

    @Override
    public void enqueueNearbyItemUnlockNotification(int controllerId, String controllerName) {
        synchronized (lock) {
            if (null == unlockNotifications) {
                unlockNotifications = new HashMap<>();
            }

            unlockNotifications.put(controllerId, controllerName);
        }
    }

    @Override
    public ArrayList<NotificationAction> getNotificationActions() {
        synchronized (lock) {
            if (null == notificationActions) {
                notificationActions = new HashMap<>();
            }

            // Returns a new list, so callers can iterate it while other threads enqueue. Its order
            // follows the HashMap, not the order in which actions were enqueued.
            return new ArrayList<>(notificationActions.values());
        }
    }

    @Override
    public HashMap<Integer, String> getAndClearNearbyItemUnlockNotifications() {
        synchronized (lock) {
            if (null == unlockNotifications) {
                unlockNotifications = new HashMap<>();
            }

            // The live map is handed out, but the next line detaches it, so later enqueues and
            // clears go to the new map and never change what the caller holds.
            HashMap<Integer, String> result = unlockNotifications;
            unlockNotifications = new HashMap<>();
            return result;
        }
    }

    @Override
    public void clearNotificationActionsQueue() {
        synchronized (lock) {
            // A map that was never created has nothing to clear, and it stays null until the next
            // enqueue or read.
            if (null != notificationActions) {
                notificationActions.clear();
            }
        }
    }

    @Override
    public void clearNearbyItemUnlockNotificationActionsQueue() {
        synchronized (lock) {
            if (null != unlockNotifications) {
                unlockNotifications.clear();
            }
        }
    }

    @Override
    public void clearQueues() {
        // The nested calls take the same lock again, which is allowed because Java monitors are
        // reentrant; other threads see both queues cleared in one step.
        synchronized (lock) {
            clearNotificationActionsQueue();
            clearNearbyItemUnlockNotificationActionsQueue();
        }
    }

    @Override
    public Notification.Action createLearnMoreAction(Context context, int icon, String actionTitle) {
        Icon iconImage = Icon.createWithResource(context, icon);

        // URI.create throws IllegalArgumentException on a malformed string, and toASCIIString
        // percent-encodes any non-ASCII characters.
        String helpArticle = URI.create(DISABLE_FOREGROUND_SERVICE_SUPPORT_ARTICLE).toASCIIString();
        // Request code 0 is fixed, so every learn-more action maps to the same PendingIntent.
        PendingIntent openHelpArticle = createOpenBrowserPendingIntent(context, helpArticle, 0);

        return new Notification.Action.Builder(iconImage, actionTitle, openHelpArticle).build();
    }

    private PendingIntent createOpenBrowserPendingIntent(Context context, String address,
                                                        int requestCode) {
        Intent intent;

        // The selector picks the default browser app, while the data set below carries the address
        // it should open.
        intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
        intent.setData(Uri.parse(address));
        // Needed because the activity is started from a notification, not from an activity
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Reuses an existing matching PendingIntent and keeps it immutable.
        int updateCurrentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        return PendingIntent.getActivity(context, requestCode, intent, updateCurrentFlags);
    }

    @Override
    public boolean isReadyToSendNearbyItemUnlockNotifications() {
        return isReadyToSendNearbyItemUnlockNotifications;
    }

    @Override
    public void setIsReadyToSendNearbyItemUnlockNotifications(boolean v) {
        isReadyToSendNearbyItemUnlockNotifications = v;
    }

}
