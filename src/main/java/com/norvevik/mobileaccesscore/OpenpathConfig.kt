/*
 * Carries the resource ids for a foreground notification's title and icon, both fixed once built.
 * Instances come only from Builder, which starts from library default resources.
 */
package com.norvevik.mobileaccesscore

class OpenpathConfig private constructor(
    val foregroundNotificationTitleRes: Int,
    val foregroundNotificationIconRes: Int
) {

    private constructor(builder: Builder):
        this(
            builder.foregroundNotificationTitle,
            builder.foregroundNotificationIcon
        )

    class Builder {
        internal var foregroundNotificationTitle: Int = R.string.openpath_config_foreground_notification_title
        internal var foregroundNotificationIcon: Int = R.drawable.openpath_config_foreground_notification_icon

        // Sets both ids together, so a caller cannot replace just one; returns this for chaining.
        fun foregroundNotification(titleRes: Int, iconRes: Int): Builder {
            this.foregroundNotificationTitle = titleRes
            this.foregroundNotificationIcon = iconRes

            return this
        }

        fun build() : OpenpathConfig {
            return OpenpathConfig(this)
        }

    }
}
