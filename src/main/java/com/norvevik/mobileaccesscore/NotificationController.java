package com.norvevik.mobileaccesscore;

import android.app.Notification;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * getActions and getExtras return raw collections whose elements callers must cast.
 */
interface NotificationController {

    void setStatus(int resourceId, String statusMessage);
    boolean isShowing();

    void refresh();
    void dismiss();
    void setVisible(boolean listening);
    void setCallback(NotificationAction action);
    Notification.Action createAction(Context context, int icon, String title);

    ArrayList getActions();
    HashMap getExtras();

}
