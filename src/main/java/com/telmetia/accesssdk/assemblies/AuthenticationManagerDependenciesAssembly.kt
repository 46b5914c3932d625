package com.telmetia.accesssdk.assemblies

import com.telmetia.accesssdk.actions.BLEManagerFactory
import com.telmetia.accesssdk.interfaces.AccountManagement
import com.telmetia.accesssdk.interfaces.EnrollmentManagement

/**
 * A manager dependencies assembly specific to the AuthenticationManager standard dependency injection pattern
 *
 * @property managerFactory A factory that provides references to objects a manager may need
 */
internal class AuthenticationManagerDependenciesAssembly(managerFactory: BLEManagerFactory) :
        ManagerDependenciesAssembly(managerFactory) {

    /**
     * A reference to the singleton account manager
     */
    val accountManager: AccountManagement = managerFactory.singletonManagerFactory.initializableAccountManager

    /**
     * A reference to the enrollment manager
     */
    val enrollmentManager: EnrollmentManagement = managerFactory.getEnrollmentManager()
}
