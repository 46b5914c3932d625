/*
 * Snapshot of notification state: whether notifications are on or paused and the permission
 * setting string, all final and fixed at construction.
 */
package com.norvevik.mobileaccesscore;

/**
 * Notification state and permission.
 */
public class OpenpathNotificationStatus {
    public final boolean isNotificationOn;
    /**
     * Stored independently of isNotificationOn; nothing here ties the two flags together.
     */
    public final boolean isNotificationPaused;
    public final String notificationPermissionSetting;

    public OpenpathNotificationStatus(boolean isNotificationOn, boolean isNotificationPaused, String notificationPermissionSetting) {
        this.isNotificationOn = isNotificationOn;
        this.isNotificationPaused = isNotificationPaused;
        this.notificationPermissionSetting = notificationPermissionSetting;
    }
}
