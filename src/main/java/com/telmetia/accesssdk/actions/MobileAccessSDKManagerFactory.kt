/*
 * Builds and hands out the SDK's manager objects, each guarded by the state manager's checks for
 * initialization and, for most of them, authentication. Every collaborator can be injected through
 * the constructor, and any left null is replaced by a default. On construction the account and
 * configuration publishers are subscribed to the configuration's subscribers, and an
 * InitializationManager is created with a status listener. When initialization starts, that
 * listener passes the Application to the BLE manager factory and returns an assembly wrapping it,
 * and the managers behind the getters are reached through that same factory.
 */
package com.telmetia.accesssdk.actions

import android.app.Application

import com.telmetia.accesssdk.assemblies.AuthenticationManagerDependenciesAssembly
import com.telmetia.accesssdk.assemblies.DeviceSearchManagerDependenciesAssembly
import com.telmetia.accesssdk.assemblies.InitializationManagerDependenciesAssembly
import com.telmetia.accesssdk.configuration.SDKConfiguration
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.AuthenticationManagement
import com.telmetia.accesssdk.interfaces.DeviceSearchManagement
import com.telmetia.accesssdk.interfaces.InitializationManagement
import com.telmetia.accesssdk.interfaces.InitializationStatusListener
import com.telmetia.accesssdk.interfaces.PayloadManagement
import com.telmetia.accesssdk.interfaces.Publisher
import com.telmetia.accesssdk.interfaces.RightsManagement
import com.telmetia.accesssdk.managers.AuthenticationManager
import com.telmetia.accesssdk.managers.DeviceSearchManager
import com.telmetia.accesssdk.models.Account
import com.telmetia.accesssdk.publishers.AccountPublisher
import com.telmetia.accesssdk.publishers.MobileAccessConfigurationPublisher
import com.telmetia.accesssdk.utilities.StringHelper
import com.norvevik.mobileaccess.telmetia.R

/**
 * Every constructor parameter is optional, so MobileAccessSDKManagerFactory() with no arguments
 * builds a fully defaulted factory, which is what the companion instance uses.
 */
class MobileAccessSDKManagerFactory(
    injectableBLEManagerFactory: BLEManagerFactory? = null,
    injectableConfiguration: SDKConfiguration? = null,
    injectableAccountPublisher: Publisher<Account>? = null,
    injectableMobileAccessConfigurationPublisher: MobileAccessConfigurationPublisher? = null,
    injectableStatusListener: InitializationStatusListener? = null
) {

    /**
     * Declared without a value and assigned in the init block. Being a var, it can be replaced
     * after construction.
     */
    var initializationManager: InitializationManagement

    private val sdkConfiguration: SDKConfiguration = injectableConfiguration ?: SDKConfiguration()
    private val accountPublisher: Publisher<Account> = injectableAccountPublisher ?: AccountPublisher()
    private val userConfigPublisher: MobileAccessConfigurationPublisher = injectableMobileAccessConfigurationPublisher ?: MobileAccessConfigurationPublisher()
    /**
     * This must stay below sdkConfiguration and accountPublisher because Kotlin runs property
     * initializers in textual order. Moved above them, the default BLEManagerFactory would receive
     * fields that are not yet initialized.
     */
    private val bleManagerFactory: BLEManagerFactory = injectableBLEManagerFactory ?: BLEManagerFactory(sdkConfiguration, accountPublisher)

    /**
     * Cache for the authentication manager. It is filled on the first access that passes the
     * initialization check and is reused by every later call on this factory instance.
     */
    private var _authenticationManager: AuthenticationManagement? = null
    val authenticationManager: AuthenticationManagement
        get() {
            // Unlike the rights, payload and device search getters, this one requires only
            // initialization, not authentication.
            if (bleManagerFactory.singletonManagerFactory.stateManager.isStateManagerInitialized()) {
                if (_authenticationManager == null) {
                    _authenticationManager = AuthenticationManager(AuthenticationManagerDependenciesAssembly(bleManagerFactory))
                }
                return _authenticationManager!!
            } else {
                // Thrown on every access until the state manager reports that it is initialized.
                // The plain Exception() only serves as the wrapped cause.
                throw MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.unable_to_retrieve_authentication_manager_error_description),
                    StringHelper.getString(R.string.not_initialized_failure_reason),
                    StringHelper.getString(R.string.attempt_authentication_after_initializing_recovery_suggestion)
                )
            }
        }

    /**
     * Not cached here. Each call re-runs both checks and returns whatever instance
     * singletonManagerFactory currently holds.
     */
    val rightsManager: RightsManagement
        get() {
            if (!bleManagerFactory.singletonManagerFactory.stateManager.isStateManagerInitialized()) {
                throw MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.unable_to_retrieve_rights_manager_error_description),
                    StringHelper.getString(R.string.not_initialized_failure_reason),
                    StringHelper.getString(R.string.initialize_the_sdk_recovery_suggestion)
                )
            }

            // Initialization is checked before authentication, so an SDK that is not initialized
            // reports "not initialized" rather than "not authenticated".
            if (!bleManagerFactory.singletonManagerFactory.stateManager.isAuthenticated()) {
                throw MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.unable_to_retrieve_rights_manager_error_description),
                    StringHelper.getString(R.string.not_authenticated_failure_reason),
                    StringHelper.getString(R.string.authenticate_the_sdk_recovery_suggestion)
                )
            }

            return bleManagerFactory.singletonManagerFactory.rightsManager
        }

    /**
     * Same guard order and source as rightsManager. Only the error description string differs.
     */
    val payloadManager: PayloadManagement
        get() {
            if (!bleManagerFactory.singletonManagerFactory.stateManager.isStateManagerInitialized()) {
                throw MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.unable_to_retrieve_payload_manager_error_description),
                    StringHelper.getString(R.string.not_initialized_failure_reason),
                    StringHelper.getString(R.string.initialize_the_sdk_recovery_suggestion)
                )
            }

            if (!bleManagerFactory.singletonManagerFactory.stateManager.isAuthenticated()) {
                throw MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.unable_to_retrieve_payload_manager_error_description),
                    StringHelper.getString(R.string.not_authenticated_failure_reason),
                    StringHelper.getString(R.string.authenticate_the_sdk_recovery_suggestion)
                )
            }

            return bleManagerFactory.singletonManagerFactory.payloadManager
        }

    /**
     * Cache for the device search manager, filled only after both checks below pass.
     */
    private var _deviceSearchManager: DeviceSearchManagement? = null
    val deviceSearchManager: DeviceSearchManagement
        get() {
            if (!bleManagerFactory.singletonManagerFactory.stateManager.isStateManagerInitialized()) {
                throw MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.unable_to_retrieve_device_search_manager_error_description),
                    StringHelper.getString(R.string.not_initialized_failure_reason),
                    StringHelper.getString(R.string.initialize_the_sdk_recovery_suggestion)
                )
            }

            if (!bleManagerFactory.singletonManagerFactory.stateManager.isAuthenticated()) {
                throw MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.unable_to_retrieve_device_search_manager_error_description),
                    StringHelper.getString(R.string.not_authenticated_failure_reason),
                    StringHelper.getString(R.string.authenticate_the_sdk_recovery_suggestion)
                )
            }

            // Both checks run on every call, including after the instance is cached, so losing
            // authentication makes this getter throw even though a cached manager exists.
            if (_deviceSearchManager == null) {
                _deviceSearchManager = DeviceSearchManager(DeviceSearchManagerDependenciesAssembly(bleManagerFactory, sdkConfiguration))
            }

            return _deviceSearchManager!!
        }

    /**
     * Placed before the init block so it is already set when init builds the
     * InitializationManager. Kotlin runs property initializers and init blocks in the order they
     * appear.
     */
    private val statusListener: InitializationStatusListener = injectableStatusListener ?: InitializationStatusListenerImpl()

    init {
        // Subscriptions are made once per factory instance. They connect the publishers, default
        // or injected, to the subscribers held by the configuration.
        accountPublisher.subscribe(sdkConfiguration.accountSubscriber)
        userConfigPublisher.subscribe(sdkConfiguration.mobileAccessConfigSubscriber)
        initializationManager = InitializationManager(statusListener, userConfigPublisher)
    }

    /**
     * Hands the Application to the BLE manager factory first, so the returned assembly wraps a
     * factory that already has the context.
     */
    internal fun processApplicationContext(context: Application) : InitializationManagerDependenciesAssembly {
        bleManagerFactory.processApplicationContext(context)
        return InitializationManagerDependenciesAssembly(bleManagerFactory)
    }

    /**
     * This is an inner class so it can call the enclosing factory's processApplicationContext and
     * reach its bleManagerFactory.
     */
    inner class InitializationStatusListenerImpl: InitializationStatusListener {
        override fun initializationStarted(context: Application): InitializationManagerDependenciesAssembly {
            return processApplicationContext(context)
        }
    }

    companion object {
        /**
         * Created with all defaults the first time the companion object is accessed, and shared
         * from then on.
         */
        val instance : MobileAccessSDKManagerFactory = MobileAccessSDKManagerFactory()
    }
}
