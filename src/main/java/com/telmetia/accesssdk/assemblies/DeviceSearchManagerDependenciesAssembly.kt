package com.telmetia.accesssdk.assemblies

import com.telmetia.accesssdk.actions.BLEManagerFactory
import com.telmetia.accesssdk.configuration.SDKConfiguration

/**
 * A manager dependencies assembly specific to the DeviceSearchManager standard dependency injection pattern
 *
 * @property managerFactory A factory that provides references to objects a manager may need
 */
internal class DeviceSearchManagerDependenciesAssembly(
    val managerFactory: BLEManagerFactory,
    val sdkConfiguration: SDKConfiguration
) : ManagerDependenciesAssembly(managerFactory)
