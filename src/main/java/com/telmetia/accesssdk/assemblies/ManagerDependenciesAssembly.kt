package com.telmetia.accesssdk.assemblies

import com.telmetia.accesssdk.actions.BLEManagerFactory
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.MobileAccessBLEStateManagement
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.analytics.IAlAnalyticsProvider
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

/**
 * A manager dependencies assembly that many managers require for standard dependency injection
 *
 * @property managerFactory A factory that provides references to objects a manager may need
 */
abstract class ManagerDependenciesAssembly(managerFactory: BLEManagerFactory) {

    /**
     * A reference to the analytics provider
     */
    lateinit var analyticsProvider: IAlAnalyticsProvider
        private set

    /**
     * Kotlin runs initializers in declaration order, so this runs before the stateManager
     * initializer below. A null analytics provider throws here, so neither stateManager nor any
     * subclass property is ever fetched.
     */
    init {
        // The assignment lambda yields Unit, which is never null, so the run branch is reached
        // only when the provider is null.
        managerFactory.singletonManagerFactory.analyticsProvider?.let {
            analyticsProvider = it
        } ?: run {
            AlLog.e("A ManagerDependenciesAssembly was unable to instantiate as an analyticsProvider was null in the provided BLEManagerFactory")
            throw MobileAccessException(
                NullPointerException(),
                MobileAccessExceptionType.GENERAL_ERROR,
                StringHelper.getString(R.string.setup_objects_instantiation_error_description),
                    StringHelper.getString(R.string.dependency_assembly_instantiation_failure_reason),
                    StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * A reference to the SDK state manager
     */
    var stateManager: MobileAccessBLEStateManagement = managerFactory.singletonManagerFactory.stateManager
        private set
}
