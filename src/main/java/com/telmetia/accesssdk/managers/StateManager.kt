package com.telmetia.accesssdk.managers

import com.telmetia.accesssdk.interfaces.MobileAccessStateRepresentation
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.logging.AlLog

import java.util.HashMap

/**
 * Manager class to allow for restricting transitions from one state representation to another.
 * Managers of these state representations must declare valid states as well as the valid preceding states.
 */
open class StateManager<T: MobileAccessStateRepresentation>(initialState: T) {

    /**
     * Local cache of states mapped to their valid transition states
     */
    private var transitionStates = HashMap<T, List<T>>()

    /**
     * The current state for the SDK
     */
    private var localCurrentState: T = initialState

    /**
     * The current state for the SDK
     * @return The current state for the SDK
     */
    @Synchronized
    fun getCurrentState(): T {
        // The read is synchronized with transitionToState, so it never observes a state part-way
        // through a transition.
        return localCurrentState
    }

    /**
     * Will transition to the desired state if the desired state is mapped to the current state
     * @return The result of the TransitionResult as well as the pre-transition state.
     */
    @Synchronized
    fun transitionToState(desiredState: T): TransitionResult {
        LoggingUtility.logMethodEntry(
            "transitionToState",
            mapOf("desiredState" to desiredState.toString()))

        val preTransitionState = localCurrentState
        // A state with no addTransition entry can never be entered, because the null lookup does
        // not equal true. Requesting the current state changes nothing.
        if (desiredState != localCurrentState && transitionStates[desiredState]?.contains(localCurrentState) == true) {
            AlLog.d("SDK transitioning from state:[($localCurrentState)] to state:[($desiredState)]")
            localCurrentState = desiredState
        }

        // The result is true both after a real move and when the current state already equals the
        // desired one. Callers compare preTransitionState with the desired state to tell these
        // apart.
        val resultAfterTransition =  TransitionResult(
            desiredState == localCurrentState,
            preTransitionState)

        LoggingUtility.logMethodExit(
            "transitionToState",
            resultAfterTransition.toString())

        return resultAfterTransition
    }

    /**
     * Helper function to declare the allowed transitions from one state to another.
     */
    fun addTransition(to: T, from: List<T>) {
        // This replaces any earlier list for the same target instead of merging with it, so each
        // target's predecessors must be declared in a single call.
        transitionStates[to] = from
    }

    /**
     * States transitioned to and from to be used if post transition checks need to be performed
     */
    data class TransitionResult(
        val transitionResult: Boolean,
        val preTransitionState: MobileAccessStateRepresentation?)
}
