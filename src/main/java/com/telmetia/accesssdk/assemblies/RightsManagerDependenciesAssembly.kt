package com.telmetia.accesssdk.assemblies

import com.telmetia.accesssdk.actions.BLEManagerFactory
import com.telmetia.accesssdk.interfaces.BLEConnectedAccountRightPersistence
import com.telmetia.accesssdk.interfaces.InitializableAccountManagement
import com.telmetia.accesssdk.interfaces.RightsProvidable

/**
 * A manager dependencies assembly specific to the RightsManager standard dependency injection pattern
 *
 * @property managerFactory A factory that provides references to objects a manager may need
 */
class RightsManagerDependenciesAssembly(
    managerFactory: BLEManagerFactory,
    val bleRightsPersister: BLEConnectedAccountRightPersistence,
    val rightsProvidable: RightsProvidable
) : ManagerDependenciesAssembly(managerFactory) {

    /**
     * A reference to the singleton account manager
     */
    val accountManager: InitializableAccountManagement = managerFactory.singletonManagerFactory.initializableAccountManager
}
