/*
 * Holds setup values: a required subscription key and Application, with defaults for the rest.
 */
package com.telmetia.accesssdk.models

import android.app.Application
import java.util.UUID

/**
 * Defaults are an empty pinSet, removeLegacyData true and environment "production".
 */
data class MobileAccessConfiguration(
    val subscriptionKey: UUID,
    val pinSet: HashMap<String, String> = HashMap<String, String>(),
    val applicationContext: Application,
    val removeLegacyData: Boolean = true,
    val environment: String = "production",
);
