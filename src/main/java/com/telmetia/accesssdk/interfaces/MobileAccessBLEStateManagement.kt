/*
 * Tracks a MobileAccessBLEState: callers read the current state, request transitions, and report
 * authentication and initialization events through the four notification calls.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.enums.MobileAccessBLEState
import com.telmetia.accesssdk.managers.StateManager

interface MobileAccessBLEStateManagement {

    //region Functions

    fun getCurrentState(): MobileAccessBLEState

    /**
     * The outcome comes back as a StateManager.TransitionResult value.
     */
    fun transitionToState(desiredState: MobileAccessBLEState): StateManager.TransitionResult

    fun isStateManagerInitialized(): Boolean

    fun isAuthenticated(): Boolean

    fun authenticationCompleted()

    fun authenticationCleared()

    fun initializationCompleted()

    fun uninitializationCompleted()

    //endregion

}
