package com.telmetia.accesssdk.managers

import androidx.annotation.VisibleForTesting

import com.telmetia.accesssdk.enums.MobileAccessBLEState
import com.telmetia.accesssdk.interfaces.MobileAccessBLEStateManagement

/**
 * MobileAccessBLEStateManager used for the concrete MobileAccessSDK implement of StateManager
 */
internal class MobileAccessBLEStateManager @VisibleForTesting constructor(
    initialState: MobileAccessBLEState = MobileAccessBLEState.IDLE
) : StateManager<MobileAccessBLEState>(initialState), MobileAccessBLEStateManagement {

    /**
     * addTransition takes the target first and then its allowed predecessors. Every working state
     * can only be entered from IDLE, and IDLE can be entered from any of them. Moving between two
     * working states, for example SEARCHING_FOR_DEVICES to CONNECTING_DEVICE, is refused until the
     * state has returned to IDLE.
     */
    init {
        // Allowed transitions
        addTransition(MobileAccessBLEState.AUTHENTICATING, listOf(MobileAccessBLEState.IDLE))
        addTransition(MobileAccessBLEState.UPDATING_CONNECTED_ACCOUNT_ACCESS_TOKEN, listOf(MobileAccessBLEState.IDLE))
        addTransition(MobileAccessBLEState.RETRIEVING_ACCESS_RIGHTS, listOf(MobileAccessBLEState.IDLE))
        addTransition(MobileAccessBLEState.SEARCHING_FOR_DEVICES, listOf(MobileAccessBLEState.IDLE))
        addTransition(MobileAccessBLEState.CONNECTING_DEVICE, listOf(MobileAccessBLEState.IDLE))
        addTransition(MobileAccessBLEState.RETRIEVING_ACCESS_PAYLOADS, listOf(MobileAccessBLEState.IDLE))
        addTransition(MobileAccessBLEState.SENDING_DEVICE_PAYLOAD, listOf(MobileAccessBLEState.IDLE))
        addTransition(MobileAccessBLEState.INITIALIZING, listOf(MobileAccessBLEState.IDLE))
        addTransition(MobileAccessBLEState.UNINITIALIZING, listOf(MobileAccessBLEState.IDLE))
        addTransition(MobileAccessBLEState.CLEARING_DEVICE_CACHE, listOf(MobileAccessBLEState.IDLE))
        addTransition(
            MobileAccessBLEState.IDLE,
            listOf(
                MobileAccessBLEState.AUTHENTICATING,
                MobileAccessBLEState.INITIALIZING,
                MobileAccessBLEState.UPDATING_CONNECTED_ACCOUNT_ACCESS_TOKEN,
                MobileAccessBLEState.RETRIEVING_ACCESS_RIGHTS,
                MobileAccessBLEState.SEARCHING_FOR_DEVICES,
                MobileAccessBLEState.CONNECTING_DEVICE,
                MobileAccessBLEState.RETRIEVING_ACCESS_PAYLOADS,
                MobileAccessBLEState.SENDING_DEVICE_PAYLOAD,
                MobileAccessBLEState.UNINITIALIZING,
                MobileAccessBLEState.CLEARING_DEVICE_CACHE
            )
        )
    }

    /**
     * The authentication and initialization flags are independent of the state machine. Changing
     * the state never sets or clears them. Both start false and change only through the completed
     * and cleared calls below.
     */
    private var localIsAuthenticated = false
    /**
     * This method indicates whether or not a mobile user is authenticated with the SDK.
     * @return true if the mobile user is authenticated, false otherwise.
     */
    override fun isAuthenticated(): Boolean {
        return localIsAuthenticated
    }

    private var localIsInitialized = false
    /**
     * DeviceSearchManager checks this before isAuthenticated, so an uninitialized SDK is reported
     * first.
     */
    override fun isStateManagerInitialized(): Boolean {
        return localIsInitialized
    }

    /**
     * Indicates that a mobile user has been authenticated with the SDK. This allows other methods
     * that depend on authentication to proceed without error.
     */
    override fun authenticationCompleted() {
        localIsAuthenticated = true
    }

    /**
     * Indicates that a mobile is no longer authenticated with the SDK.
     */
    override fun authenticationCleared() {
        localIsAuthenticated = false
    }

    /**
     * Indicates that the SDK has been successfully initialized. This allows other methods that depend
     * on the SDK being initialized to operate normally.
     */
    override fun initializationCompleted() {
        localIsInitialized = true
    }

    /**
     * Indicates that the SDK is uninitialized. This allows other methods that depend on the SDK not
     * being initialized to operate normally.
     */
    override fun uninitializationCompleted() {
        localIsInitialized = false
    }
}
