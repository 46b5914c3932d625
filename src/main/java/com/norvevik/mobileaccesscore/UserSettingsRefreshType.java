/*
 * Two kinds of user-settings refresh: a regular one, or an explicit settings refresh.
 */
package com.norvevik.mobileaccesscore;

enum UserSettingsRefreshType {
    REGULAR,
    REFRESH_USER_SETTINGS,
}
