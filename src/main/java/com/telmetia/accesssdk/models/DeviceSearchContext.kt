/*
 * Pairs a search duration, in whole seconds, with a DeviceSearchDelegate.
 */
package com.telmetia.accesssdk.models

import com.telmetia.accesssdk.interfaces.DeviceSearchDelegate

data class DeviceSearchContext(val searchDurationSeconds: Int, val delegate: DeviceSearchDelegate);
