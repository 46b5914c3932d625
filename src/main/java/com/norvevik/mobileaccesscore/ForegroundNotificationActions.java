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
 * Keeps one action per action type and one label per status code. Both maps are only touched under
 * lock; the visibility flag is not.
 */
class ForegroundNotificationActions implements NotificationController
{
  private boolean enabled = false;
  private final String helpUrl = "https://docs.avigilon.com/bundle/alta-open-mobile-app/page/mobile-apps/alta-open/disable-foreground-service.htm";

  private final Object lock = new Object();
  private HashMap actions;
  private HashMap labels;

  @Override
  public void setCallback(NotificationAction action)
  {
    synchronized (lock)
    {
      if (actions == null) {
        actions = new HashMap();
      }
      // A later callback with the same action type replaces the earlier one.
      actions.put(action.getActionType(), action);
    }
  }

  @Override
  public void dismiss()
  {
    synchronized (lock)
    {
      if (actions != null) {
        actions.clear();
      }
      if (labels != null) {
        labels.clear();
      }
    }
  }

  @Override
  public boolean isShowing()
  {
    return this.enabled;
  }

  @Override
  public ArrayList getActions()
  {
    synchronized (lock)
    {
      if (actions == null) {
        actions = new HashMap();
      }
      return new ArrayList(actions.values());
    }
  }

  @Override
  public HashMap getExtras()
  {
    synchronized (lock)
    {
      if (labels == null) {
        labels = new HashMap();
      }
      // Hands over the collected labels and starts a new map, so each label is returned once. A
      // call with nothing set since the last one returns an empty map.
      HashMap toReturn = labels;
      labels = new HashMap();
      return toReturn;
    }
  }


  @Override
  public void setStatus(int status, String label)
  {
    synchronized (lock)
    {
      if (labels == null) {
        labels = new HashMap();
      }
      labels.put(status, label);
    }
  }

  @Override
  public void setVisible(boolean visible)
  {
    this.enabled = visible;
  }

  @Override
  public void refresh()
  {
    synchronized (lock)
    {
      // Only actions are cleared; labels stay until getExtras or dismiss.
      if (actions != null) {
        actions.clear();
      }
    }
  }

  /**
   * Helper function for creating an Android Action object.
   */
  @Override
  public Notification.Action createAction(Context context, int iconResId, String title) {
    Icon helpIcon = Icon.createWithResource(context, iconResId);
    String helpUrlDecoded = URI.create(helpUrl).toASCIIString();

    // With a fixed request code and FLAG_UPDATE_CURRENT, every action built here shares one
    // PendingIntent, which is updated in place.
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

    i = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
    i.setData(Uri.parse(url));
    // Needed because the activity is started from a notification, outside any existing task.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    final int updateCurrent = PendingIntent.FLAG_UPDATE_CURRENT;
    return PendingIntent.getActivity(context, pendingIntentId, i, PendingIntent.FLAG_IMMUTABLE | updateCurrent);

  }

}
