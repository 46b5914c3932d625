package com.telmetia.accesssdk.assemblies

import com.telmetia.accesssdk.actions.BLEManagerFactory
import com.telmetia.accesssdk.configuration.SDKConfiguration
import com.telmetia.accesssdk.interfaces.BLEPayloadPersistence
import com.telmetia.accesssdk.interfaces.InitializableAccountManagement
import com.telmetia.accesssdk.interfaces.PayloadsProvidable

/**
 * A manager dependencies assembly specific to the PayloadManager standard dependency injection pattern
 *
 * @property managerFactory A factory that provides references to objects a manager may need
 * @property payloadsPersister An interface that is used for persisting payloads
 * @property payloadsProvidable An interface that indicates that an object can provide a list of payloads when asked
 * @property sdkConfiguration Provided SDK custom configuration options
 */
class PayloadManagerDependenciesAssembly(
    managerFactory: BLEManagerFactory,
    val payloadsPersister: BLEPayloadPersistence,
    val payloadsProvidable: PayloadsProvidable,
    val sdkConfiguration: SDKConfiguration
) : ManagerDependenciesAssembly(managerFactory) {

    /**
     * A reference to the singleton account manager
     */
    var initializableAccountManager: InitializableAccountManagement = managerFactory.singletonManagerFactory.initializableAccountManager
        /**
         * This is fetched only after the base constructor has set analyticsProvider and
         * stateManager. If the factory has no analytics provider, construction throws
         * MobileAccessException before this call. Outside code can read this reference but never
         * reassign it.
         */
        private set
}
