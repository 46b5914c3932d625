package com.telmetia.accesssdk.assemblies

import com.telmetia.accesssdk.actions.BLEManagerFactory
import com.telmetia.accesssdk.interfaces.InitializableAccountManagement
import com.telmetia.accesssdk.interfaces.InitializableNoTourPayloadManagement
import com.telmetia.accesssdk.interfaces.InitializableRightsManagement

/**
 * A manager dependencies assembly specific to the InitializationManager standard dependency injection pattern
 *
 * @property managerFactory A factory that provides references to objects a manager may need
 */
class InitializationManagerDependenciesAssembly(managerFactory: BLEManagerFactory) :
        ManagerDependenciesAssembly(managerFactory) {

    /**
     * A reference to the singleton account manager
     */
    var initializableAccountManager: InitializableAccountManagement = managerFactory.singletonManagerFactory.initializableAccountManager
        /**
         * These three references can be assigned only inside this class. They are fetched from the
         * singleton factory only after the base constructor has checked the analytics provider and
         * fetched the state manager.
         */
        private set

    /**
     * A reference to the singleton rights manager
     */
    var initializableRightsManager: InitializableRightsManagement = managerFactory.singletonManagerFactory.initializableRightsManager
        private set

    /**
     * A reference to the singleton payload manager
     */
    var initializablePayloadManager: InitializableNoTourPayloadManagement = managerFactory.singletonManagerFactory.initializableNoTourPayloadManager
        private set
}
