/*
 * Runs the SDK's initialize and uninitialize sequences, moving a shared BLE state manager through
 * INITIALIZING or UNINITIALIZING and then back to IDLE. During initialize, the status listener
 * returns a dependency bundle, and its account, rights and payload managers are kept in fields for
 * later calls. Each transition is guarded, and a refused transition becomes a
 * MobileAccessException that is logged and, where an analytics provider exists, reported as a
 * failure event. Because uninitialize reads fields that only initialize assigns, initialize must
 * succeed first; the isSDKInitialized check enforces this before any of those fields is read.
 */
package com.telmetia.accesssdk.actions

import android.util.Pair

import com.telmetia.accesssdk.enums.AlSdkEnvironment
import com.telmetia.accesssdk.enums.MobileAccessBLEState
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.InitializableAccountManagement
import com.telmetia.accesssdk.interfaces.InitializableNoTourPayloadManagement
import com.telmetia.accesssdk.interfaces.InitializableRightsManagement
import com.telmetia.accesssdk.interfaces.InitializationManagement
import com.telmetia.accesssdk.interfaces.InitializationStatusListener
import com.telmetia.accesssdk.interfaces.MobileAccessBLEStateManagement
import com.telmetia.accesssdk.models.MobileAccessConfiguration
import com.telmetia.accesssdk.publishers.MobileAccessConfigurationPublisher
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.alsecurity.exceptions.AlSecurityException
import com.telmetia.analytics.IAlAnalyticsProvider
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R
import java.util.Locale

/**
 * The listener supplies the dependencies on each initialize call, and the publisher receives the
 * caller's configuration before any state change happens.
 */
class InitializationManager(
    private val statusListener: InitializationStatusListener,
    private val mobileAccessConfigurationPublisher: MobileAccessConfigurationPublisher
) : InitializationManagement {

    /**
     * Stays null until initialize receives dependencies, so failures raised before that point
     * produce no analytics event.
     */
    private var analyticsProvider: IAlAnalyticsProvider? = null

    /**
     * These lateinit fields are assigned only in initialize. They must not be read before
     * initialize has got past the dependency null check.
     */
    private lateinit var initializableAccountManager: InitializableAccountManagement
    private lateinit var initializablePayloadManager: InitializableNoTourPayloadManagement
    private lateinit var initializableRightsManager: InitializableRightsManagement

    private lateinit var stateManager: MobileAccessBLEStateManagement

    private val analyticsTag = "InitializationManager"

    /**
     * Returns false while stateManager is unassigned, which avoids touching the lateinit field.
     * After that it reports whatever the state manager says.
     */
    override val isSDKInitialized: Boolean
     get() {
        return if (this::stateManager.isInitialized) stateManager.isStateManagerInitialized() else false
    }

    @Throws(AlSecurityException::class)
    override fun initialize(userConfiguration: MobileAccessConfiguration) {
        // The order matters: environment, published configuration, string context, dependencies,
        // state guard, the three managers' initialize, completion, optional legacy cleanup, and
        // finally IDLE. An exception at any step skips every later step.
        LoggingUtility.logMethodEntry("initialize")
        setEnvironment(userConfiguration.environment)

        //publish the user's configuration.
        mobileAccessConfigurationPublisher.publishUpdate(userConfiguration)

        // This is set before any StringHelper.getString call that builds the failure messages,
        // including those of initializationStarted.
        StringHelper.application = userConfiguration.applicationContext

        // If the listener returns null, the call fails with GENERAL_ERROR wrapping a
        // NullPointerException, and no field or state is changed.
        val dependencies = statusListener.initializationStarted(userConfiguration.applicationContext)
            ?: throw MobileAccessException(
                    NullPointerException(),
                    MobileAccessExceptionType.GENERAL_ERROR,
                    StringHelper.getString(R.string.initialization_manager_failed_to_initialize_error_description),
                    StringHelper.getString(R.string.dependency_assembly_unavailable_failure_reason),
                    StringHelper.getString(R.string.default_recovery_suggestion)
            )

        // The fields are assigned before the guard because the guard reads stateManager and
        // reports through analyticsProvider.
        analyticsProvider = dependencies.analyticsProvider
        stateManager = dependencies.stateManager
        initializableAccountManager = dependencies.initializableAccountManager
        initializableRightsManager = dependencies.initializableRightsManager
        initializablePayloadManager = dependencies.initializablePayloadManager

        // If this throws, none of the managers has been initialized and the state has not reached
        // IDLE.
        transitionToInitializingIfValid()

        dependencies.initializableAccountManager.initialize()
        dependencies.initializableRightsManager.initialize()
        dependencies.initializablePayloadManager.initialize()

        // This happens after all three managers initialize, so a throw from any manager leaves
        // completion unrecorded.
        dependencies.stateManager.initializationCompleted()

        // Legacy data is removed only when the configuration asks for it. The removal runs while
        // the state is still INITIALIZING, before IDLE.
        if (userConfiguration.removeLegacyData) {
            removeLegacyDataFromManagers()
        }

        transitionToIdle()

        LoggingUtility.logMethodExit("initialize")
    }

    /**
     * Matching ignores case by lowercasing with Locale.ROOT, so "QA" or "Qa" both select QA. Any
     * value outside the four listed names, such as "staging", falls back to PRODUCTION.
     */
    private fun setEnvironment(environment: String) {
        val environmentLowerCase = environment.lowercase(Locale.ROOT)
        val alSdkEnvironment: AlSdkEnvironment = when (environmentLowerCase) {
            "qa" -> AlSdkEnvironment.QA
            "pilot" -> AlSdkEnvironment.PILOT
            "dev" -> AlSdkEnvironment.DEV
            "beta" -> AlSdkEnvironment.BETA
            else -> AlSdkEnvironment.PRODUCTION
        }
        AlSdkEnvironment.setCurrent(alSdkEnvironment)
    }

    @Throws(AlSecurityException::class)
    override fun uninitialize() {
        // Completion and cleared authentication are recorded with the state manager before the
        // managers uninitialize, in the same account, rights, payload order that initialize uses.
        LoggingUtility.logMethodEntry("uninitialize")

        // This check throws before any lateinit field is read if initialize never completed.
        transitionToUninitializingIfValid()

        stateManager.uninitializationCompleted()
        stateManager.authenticationCleared()

        initializableAccountManager.uninitialize()
        initializableRightsManager.uninitialize()
        initializablePayloadManager.uninitialize()

        transitionToIdle()

        LoggingUtility.logMethodExit("uninitialize")
    }

    /**
     * Synchronized on this instance, so two concurrent callers cannot both pass the check and the
     * transition together. The manager calls in initialize run outside this lock.
     */
    @Synchronized
    private fun transitionToInitializingIfValid() {
        LoggingUtility.logMethodEntry("transitionToInitializingIfValid")
        // Calling initialize a second time on an initialized instance fails with OPERATION_FAILED,
        // before any transition is attempted.
        if (isSDKInitialized) {
            val message = "An attempt to initialize an already initialized SDK instance was made in InitializationManager"
            AlLog.e(message)

            val mobileAccessException = MobileAccessException(
                    IllegalStateException(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.initialization_manager_failed_to_initialize_error_description),
                    StringHelper.getString(R.string.initialization_manager_already_initialized_failure_reason),
                    StringHelper.getString(R.string.initialization_manager_already_initialized_recovery_suggestion)
            )

            if (analyticsProvider != null) {
                trackFailureInAnalytics(mobileAccessException, "$analyticsTag initialize")
            }

            throw mobileAccessException
        }

        val targetState = MobileAccessBLEState.INITIALIZING
        val transitionResult = stateManager.transitionToState(targetState)
        val transitionSuccessful = transitionResult.transitionResult

        // If the state was already INITIALIZING, another initialize is in progress. This is tested
        // before transitionResult, so the case reports REQUESTED_OPERATION_IN_PROGRESS rather than
        // ILLEGAL_STATE.
        if (transitionResult.preTransitionState == targetState) {
            val mobileAccessException = MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.REQUESTED_OPERATION_IN_PROGRESS,
                    StringHelper.getString(R.string.transition_to_specific_state_failed_error_description, targetState.toString()),
                    StringHelper.getString(R.string.transition_to_specific_state_failed_failure_reason, targetState.toString()),
                    StringHelper.getString(R.string.wait_for_operation_to_complete_recovery_suggestion)
            )

            AlLog.e(mobileAccessException, "An attempt to initialize while already initializing was made")
            trackFailureInAnalytics(mobileAccessException, "$analyticsTag transitionToInitializingIfValid")
            throw mobileAccessException
        }

        // Any other refused transition, for example from a busy operational state, is reported as
        // ILLEGAL_STATE.
        if (!transitionSuccessful) {
            val mobileAccessException = MobileAccessException(
                    IllegalStateException(),
                    MobileAccessExceptionType.ILLEGAL_STATE,
                    StringHelper.getString(R.string.transition_to_specific_state_failed_error_description, targetState.toString()),
                    StringHelper.getString(R.string.transition_to_specific_state_failed_failure_reason, targetState.toString()),
                    StringHelper.getString(R.string.wait_for_operation_to_complete_recovery_suggestion)
            )
            AlLog.e(mobileAccessException, "An attempt to initialize while performing another operation was made")
            trackFailureInAnalytics(mobileAccessException, "$analyticsTag transitionToInitializingIfValid")
            throw mobileAccessException
        }
        LoggingUtility.logMethodExit("transitionToInitializingIfValid")
    }

    @Synchronized
    private fun transitionToUninitializingIfValid() {
        LoggingUtility.logMethodEntry("transitionToUninitializingIfValid")
        // Unlike the matching check on the initialize side, this failure is logged but not sent to
        // analytics.
        if (!isSDKInitialized) {
            val message = "An attempt to uninitialize an already uninitialized SDK instance was made in InitializationManager"
            AlLog.e(message)
            val mobileAccessException = MobileAccessException(
                    IllegalStateException(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.initialization_manager_failed_to_uninitialize_error_description),
                    StringHelper.getString(R.string.initialization_manager_already_uninitialized_failure_reason),
                    StringHelper.getString(R.string.initialization_manager_initialize_the_sdk_recovery_suggestion))
            throw mobileAccessException
        }

        val targetState = MobileAccessBLEState.UNINITIALIZING
        val transitionResult = stateManager.transitionToState(targetState)
        val preTransitionState = transitionResult.preTransitionState
        val transitionSuccessful = transitionResult.transitionResult

        // A prior state of UNINITIALIZING means another uninitialize is running, and that takes
        // priority over the generic failure below.
        if (preTransitionState == targetState) {
            val mobileAccessException = MobileAccessException(
                    IllegalStateException(),
                    MobileAccessExceptionType.REQUESTED_OPERATION_IN_PROGRESS,
                    StringHelper.getString(R.string.transition_to_specific_state_failed_error_description, targetState.toString()),
                    StringHelper.getString(R.string.transition_to_specific_state_failed_failure_reason, targetState.toString()),
                    StringHelper.getString(R.string.wait_for_operation_to_complete_recovery_suggestion)
            )
            AlLog.e(mobileAccessException, "An attempt to uninitialize while already uninitializing was made")
            trackFailureInAnalytics(mobileAccessException, "$analyticsTag transitionToUninitializingIfValid")
            throw mobileAccessException
        }

        // The log line includes the prior state so a refused transition can be traced; for
        // example, "the previous state was SCANNING" if the state manager has such a state.
        if (!transitionSuccessful) {
            val mobileAccessException = MobileAccessException(
                    IllegalStateException(),
                    MobileAccessExceptionType.ILLEGAL_STATE,
                    StringHelper.getString(R.string.transition_to_specific_state_failed_error_description, targetState.toString()),
                    StringHelper.getString(R.string.transition_to_specific_state_failed_failure_reason, targetState.toString()),
                    StringHelper.getString(R.string.wait_for_operation_to_complete_recovery_suggestion)
            )
            AlLog.e(mobileAccessException, "transition to $targetState did not occur, the previous state was $preTransitionState")
            trackFailureInAnalytics(mobileAccessException, "$analyticsTag transitionToUninitializingIfValid")
            throw mobileAccessException
        }
        LoggingUtility.logMethodExit("transitionToUninitializingIfValid")
    }

    @Synchronized
    private fun transitionToIdle() {
        LoggingUtility.logMethodEntry("transitionToIdle")
        val targetState = MobileAccessBLEState.IDLE
        val transitionResult = stateManager.transitionToState(targetState)
        val preTransitionState = transitionResult.preTransitionState
        val transitionSuccessful = transitionResult.transitionResult

        if (!transitionSuccessful) {
            val mobileAccessException = MobileAccessException(
                    IllegalStateException(),
                    MobileAccessExceptionType.ILLEGAL_STATE,
                    StringHelper.getString(R.string.transition_to_specific_state_failed_error_description, targetState.toString()),
                    StringHelper.getString(R.string.transition_to_specific_state_failed_failure_reason, targetState.toString()),
                    StringHelper.getString(R.string.wait_for_operation_to_complete_recovery_suggestion)
            )
            AlLog.e(mobileAccessException, "transition to $targetState did not occur, the previous state was $preTransitionState")
            trackFailureInAnalytics(mobileAccessException, "$analyticsTag transitionToIdle")
            throw mobileAccessException
        }
        LoggingUtility.logMethodExit("transitionToIdle")
    }

    /**
     * Nothing is sent if there is no provider or track() returns null. The event pairs the class
     * tag with the exception message.
     */
    private fun trackFailureInAnalytics(throwable: Throwable, action: String) {
        analyticsProvider?.track()?.failureEvent(
                this.analyticsTag,
                action,
                Pair(this.analyticsTag, throwable.message)
        )
    }

    /**
     * Legacy data is removed in account, payload, rights order, which differs from the initialize
     * order. An exception from one manager stops the later ones.
     */
    private fun removeLegacyDataFromManagers() {
        LoggingUtility.logMethodEntry("removeLegacyDataFromManagers")

        initializableAccountManager.removeLegacyData()
        initializablePayloadManager.removeLegacyData()
        initializableRightsManager.removeLegacyData()

        LoggingUtility.logMethodExit("removeLegacyDataFromManagers")
    }
}
