/*
 * Callbacks for a device search: each found PlatinumDevice, and scanning turning on or off.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.actions.PlatinumDevice

interface DeviceSearchDelegate {
    fun onAccessDeviceFound(device: PlatinumDevice)
    fun onScanStateChange(isScanning: Boolean)
}
