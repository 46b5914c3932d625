/*
 * Collects pending notification actions and nearby-item unlock labels for a foreground
 * notification, and builds a help button that opens a fixed page in a browser. Callers enqueue
 * entries and then read them back. getNotificationActions copies the actions and leaves them
 * queued. getAndClearNearbyItemUnlockNotifications drains the labels in one step. Both maps are
 * created lazily, so each accessor first handles a null map. The readiness flag is set and read by
 * callers to decide when labels should be sent.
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

/**
 * Keeps one action per action type and one item type per item id. Both maps are only touched under
 * lock; the visibility flag is not.
 */
class ForegroundNotificationActions implements NotificationController
{
  /**
   * Starts false, so callers see not-ready until setIsReadyToSendNearbyItemUnlockNotifications is
   * called with true.
   */
  private boolean isReadyToSendNearbyItemUnlockNotifications = false;
  private final String helpUrl = "https://docs.avigilon.com/bundle/alta-open-mobile-app/page/mobile-apps/alta-open/disable-foreground-service.htm";

  private final Object lock = new Object();
  private HashMap notificationActions;
  private HashMap unlockNotifications;

  @Override
  public void enqueueNotificationAction(NotificationAction action)
  {
    synchronized (lock)
    {
      if (notificationActions == null) {
        notificationActions = new HashMap();
      }
      // A second action with the same type replaces the first, so the map never holds two actions
      // of one type.
      notificationActions.put(action.getActionType(), action);
    }
  }

  @Override
  public void clearQueues()
  {
    synchronized (lock)
    {
      if (notificationActions != null) {
        notificationActions.clear();
      }
      if (unlockNotifications != null) {
        unlockNotifications.clear();
      }
    }
  }

  @Override
  public boolean isReadyToSendNearbyItemUnlockNotifications()
  {
    return this.isReadyToSendNearbyItemUnlockNotifications;
  }

  @Override
  public ArrayList getNotificationActions()
  {
    synchronized (lock)
    {
      if (notificationActions == null) {
        notificationActions = new HashMap();
      }
      // The caller gets a new list of the values, so it can iterate after the lock is released
      // while the map stays intact.
      return new ArrayList(notificationActions.values());
    }
  }

  @Override
  public HashMap getAndClearNearbyItemUnlockNotifications()
  {
    synchronized (lock)
    {
      if (unlockNotifications == null) {
        unlockNotifications = new HashMap();
      }
      // The current map goes to the caller and a fresh one takes its place, so labels enqueued
      // after this call land in the new map and never in the returned one.
      HashMap toReturn = unlockNotifications;
      unlockNotifications = new HashMap();
      return toReturn;
    }
  }


  @Override
  public void enqueueNearbyItemUnlockNotification(int itemId, String itemType)
  {
    synchronized (lock)
    {
      if (unlockNotifications == null) {
        unlockNotifications = new HashMap();
      }
      // Enqueuing the same itemId twice keeps only the latest itemType.
      unlockNotifications.put(itemId, itemType);
    }
  }

  @Override
  public void setIsReadyToSendNearbyItemUnlockNotifications(boolean readyToSendNearbyItemUnlockNotifications)
  {
    this.isReadyToSendNearbyItemUnlockNotifications = readyToSendNearbyItemUnlockNotifications;
  }

  @Override
  public void clearNotificationActionsQueue()
  {
    synchronized (lock)
    {
      // Only actions are cleared; labels stay until getAndClearNearbyItemUnlockNotifications or
      // clearQueues.
      if (notificationActions != null) {
        notificationActions.clear();
      }
    }
  }

  /**
   * Helper function for creating an Android Action object.
   */
  @Override
  public Notification.Action createLearnMoreAction(Context context, int iconResId, String title) {
    Icon helpIcon = Icon.createWithResource(context, iconResId);
    // toASCIIString escapes any non-ASCII characters so the result can be handed to Uri.parse.
    String helpUrlDecoded = URI.create(helpUrl).toASCIIString();

    // Every call uses request code 0, so with FLAG_UPDATE_CURRENT a matching existing
    // PendingIntent is updated instead of a second one being made.
    int pendingIntentId = 0;
    PendingIntent pendingIntent = buildPendingIntent(context, helpUrlDecoded, pendingIntentId);

    Notification.Action.Builder helpButtonBuilder = new Notification.Action.Builder(helpIcon,
            title,
            pendingIntent);
    return helpButtonBuilder.build();
  }
  /**
   * Helper function for building a pendingIntent that opens the given URL in a browser.
   */
  private PendingIntent buildPendingIntent(Context context, String url, int pendingIntentId) {
    Intent i;

    // The selector picks an app in the browser category, and the URL set as the intent's data is
    // what it is given to open.
    i = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
    i.setData(Uri.parse(url));
    // NEW_TASK is needed because the activity is launched from a notification rather than from an
    // existing activity task.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    final int updateCurrent = PendingIntent.FLAG_UPDATE_CURRENT;
    // FLAG_IMMUTABLE stops whoever fires the intent from altering it, and newer Android versions
    // require a mutability flag here.
    return PendingIntent.getActivity(context, pendingIntentId, i, PendingIntent.FLAG_IMMUTABLE | updateCurrent);

  }

}
