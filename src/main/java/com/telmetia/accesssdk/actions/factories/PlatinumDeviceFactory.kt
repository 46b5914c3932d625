package com.telmetia.accesssdk.actions.factories

import com.telmetia.accesssdk.actions.PlatinumDevice
import com.telmetia.accesssdk.assemblies.PlatinumDeviceDependenciesAssembly

/**
 * Used to create a PlatinumDevice instance
 */
class PlatinumDeviceFactory {

    /**
     * Creates a PlatinumDevice for a Platinum BLE device
     *
     * @param platinumDeviceDependenciesAssembly An object containing references to objects that a PlatinumDevice needs in order to operate
     * @return A PlatinumDevice for a Platinum BLE device with given configuration
     */
    fun get(platinumDeviceDependenciesAssembly: PlatinumDeviceDependenciesAssembly): PlatinumDevice = PlatinumDevice(platinumDeviceDependenciesAssembly)
}
