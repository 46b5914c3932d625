/*
 * Builds and holds the SDK's account, payload, rights and BLE state managers for one
 * SDKConfiguration. The account and state managers are created in the constructor. The payload and
 * rights managers only exist once processApplicationContext has run with an Application and a
 * BLEManagerFactory, and reading their getters before then throws MobileAccessException.
 * processApplicationContext also sets up analytics the first time it runs, and throws if analytics
 * can't be created.
 */
package com.telmetia.accesssdk.actions

import android.app.Application
import com.telmetia.accesssdk.assemblies.PayloadManagerDependenciesAssembly
import com.telmetia.accesssdk.assemblies.RightsManagerDependenciesAssembly
import com.telmetia.accesssdk.configuration.SDKConfiguration
import com.telmetia.accesssdk.enums.AlSdkEnvironment
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.InitializableAccountManagement
import com.telmetia.accesssdk.interfaces.InitializableNoTourPayloadManagement
import com.telmetia.accesssdk.interfaces.InitializableRightsManagement
import com.telmetia.accesssdk.interfaces.MobileAccessBLEStateManagement
import com.telmetia.accesssdk.interfaces.PayloadManagement
import com.telmetia.accesssdk.interfaces.Publisher
import com.telmetia.accesssdk.interfaces.RightsManagement
import com.telmetia.accesssdk.managers.AccountManager
import com.telmetia.accesssdk.managers.MobileAccessBLEStateManager
import com.telmetia.accesssdk.managers.PayloadManager
import com.telmetia.accesssdk.managers.RightsManager
import com.telmetia.accesssdk.models.Account
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.analytics.AlAnalytics
import com.telmetia.analytics.IAlAnalyticsProvider
import com.telmetia.analytics.config.AlAppCenterAnalyticsConfig
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

class BLESingletonManagerFactory(private val sdkConfiguration: SDKConfiguration,
                                          private val accountPublisher: Publisher<Account>) {

    val initializableAccountManager: InitializableAccountManagement
    /**
     * Returns the no-tour payload manager typed as PayloadManagement, so it throws the same
     * exception before processApplicationContext has run.
     */
    val payloadManager: PayloadManagement
        @Throws(MobileAccessException::class)
        get() {
            return initializableNoTourPayloadManager
        }

    val initializableNoTourPayloadManager: InitializableNoTourPayloadManagement
        @Throws(MobileAccessException::class)
        get() {
            // The backing field is copied to a local because it is a mutable property, and Kotlin
            // will not smart-cast it to non-null after the check.
            val management = _initializableNoTourPayloadManager
            if (management == null) {
                throw MobileAccessException(
                        Exception(),
                        MobileAccessExceptionType.GENERAL_ERROR,
                        StringHelper.getString(R.string.ble_manager_factory_failed_to_instantiate_error_description),
                        StringHelper.getString(R.string.ble_manager_factory_payload_manager_not_instantiated_failure_reason),
                        StringHelper.getString(R.string.default_recovery_suggestion)
                )
            }
            return management
        }

    /**
     * Delegates to initializableRightsManager and shares its not-yet-created failure.
     */
    val rightsManager: RightsManagement
        @Throws(MobileAccessException::class)
        get() = initializableRightsManager

    val initializableRightsManager: InitializableRightsManagement
        @Throws(MobileAccessException::class)
        get() {
            val management = _initializableRightsManager
            if (management == null) {
                throw MobileAccessException(
                        Exception(),
                        MobileAccessExceptionType.GENERAL_ERROR,
                        StringHelper.getString(R.string.ble_manager_factory_failed_to_instantiate_error_description),
                        StringHelper.getString(R.string.ble_manager_factory_payload_manager_not_instantiated_failure_reason),
                        StringHelper.getString(R.string.default_recovery_suggestion)
                )
            }
            return management
        }

    /**
     * Stays null until processApplicationContext succeeds in creating it. If a caller assigns it
     * beforehand, the analytics setup there is skipped entirely.
     */
    var analyticsProvider: IAlAnalyticsProvider? = null
    val stateManager: MobileAccessBLEStateManagement

    /**
     * The two private backing fields are declared below this block, so their "= null" initializers
     * run after it. Assigning them here would be overwritten, which is why the payload and rights
     * managers are only set in processApplicationContext.
     */
    init {
        stateManager = MobileAccessBLEStateManager()
        // The connected-account and plain account persistence managers each get their own
        // StorageProvider, built from the same configuration.
        initializableAccountManager = AccountManager(AccountPersister(
                ConnectedAccountPersistenceManager(StorageProvider(sdkConfiguration)),
                AccountPersistenceManager(StorageProvider(sdkConfiguration)),
                this.accountPublisher
        ))
    }

    private var _initializableNoTourPayloadManager: InitializableNoTourPayloadManagement? = null
    private var _initializableRightsManager: InitializableRightsManagement? = null

    fun processApplicationContext(applicationContext: Application, bleManagerFactory: BLEManagerFactory) {
        // Analytics is created at most once per factory, but every call rebuilds the payload and
        // rights managers below.
        if (null == analyticsProvider) {
            this.analyticsProvider =
                    AlAnalytics.initialize(AlAppCenterAnalyticsConfig(applicationContext,
                            AlSdkEnvironment.current.appCenterAppId, AlSdkEnvironment.current.trackCrashes))

            // A provider whose track() returns null counts as a failure. In that case the field
            // keeps the provider and the exception is thrown, so a later call skips this block and
            // goes on to build the managers.
            if (null == analyticsProvider || null == analyticsProvider!!.track()) {
                AlLog.e("Analytics was unable to instantiate in BLESingletonManagerFactory")
                throw MobileAccessException(
                        NullPointerException(),
                        MobileAccessExceptionType.GENERAL_ERROR,
                        StringHelper.getString(R.string.ble_manager_factory_failed_to_instantiate_error_description),
                        StringHelper.getString(R.string.ble_manager_factory_analytics_failed_to_instantiate_failure_reason),
                        StringHelper.getString(R.string.default_recovery_suggestion))
            }
        }

        // This replaces any earlier payload manager. Callers that already read the getter keep the
        // old instance. The access and no-tour persistence managers each get a separate
        // StorageProvider.
        _initializableNoTourPayloadManager = PayloadManager(PayloadManagerDependenciesAssembly(
                bleManagerFactory,
                BLEPayloadPersister(
                        AccessPayloadPersistenceManager(
                                StorageProvider(sdkConfiguration), sdkConfiguration
                        ), NoTourPayloadPersistenceManager(
                        StorageProvider(sdkConfiguration), sdkConfiguration
                )
                ),
                PayloadsProvider(sdkConfiguration),
                sdkConfiguration
        ))

        // The connected-account rights persister is built separately because it is passed into the
        // rights assembly alongside the shared bleManagerFactory.
        val connectedAccountRightPersister = BLEConnectedAccountRightPersister(BLEConnectedAccountRightPersistenceManager(
                StorageProvider(sdkConfiguration), sdkConfiguration))

        val rightsManagerDependenciesAssembly = RightsManagerDependenciesAssembly(
                bleManagerFactory,
                connectedAccountRightPersister,
                RightsProvider(sdkConfiguration)
        )

        // The rights manager is assigned last. If building the rights dependencies throws, the new
        // payload manager is already set while the rights getter still returns its previous value,
        // or throws if there was none.
        _initializableRightsManager = RightsManager(rightsManagerDependenciesAssembly)
    }
}
