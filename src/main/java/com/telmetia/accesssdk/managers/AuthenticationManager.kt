/*
 * Drives the SDK's authentication flow. It parses the caller's ID token into
 * AuthenticationElements, then does one of three things: reuses a matching stored connected
 * account, creates a new connected account for the stored account, or enrolls the device first.
 * Each flow moves the shared state manager into AUTHENTICATING and is expected to end back in
 * IDLE. Synchronous failures run attemptRecovery to reach IDLE and are then thrown to the caller,
 * while failures inside the asynchronous create and enroll callbacks reach the caller only through
 * the AuthenticateDelegate. Progress states are posted to that delegate on the main thread, and
 * the delegate is held weakly inside an AuthenticationContext that each callback object captures
 * when it is built.
 */
package com.telmetia.accesssdk.managers

import android.util.Pair

import com.telmetia.accesssdk.assemblies.AuthenticationManagerDependenciesAssembly
import com.telmetia.accesssdk.delegates.AuthenticateDelegate
import com.telmetia.accesssdk.delegates.CreateConnectedAccountDelegate
import com.telmetia.accesssdk.enums.MobileAccessBLEState
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.AccountManagement
import com.telmetia.accesssdk.interfaces.AuthenticationManagement
import com.telmetia.accesssdk.interfaces.BaseAuthenticateRequest
import com.telmetia.accesssdk.interfaces.EnrollDeviceDelegate
import com.telmetia.accesssdk.interfaces.EnrollmentManagement
import com.telmetia.accesssdk.interfaces.MobileAccessBLEStateManagement
import com.telmetia.accesssdk.models.Account
import com.telmetia.accesssdk.models.AuthenticationContext
import com.telmetia.accesssdk.models.AuthenticationElements
import com.telmetia.accesssdk.models.ConnectedAccount
import com.telmetia.accesssdk.models.EnrollmentResult
import com.telmetia.accesssdk.models.JWTClaim
import com.telmetia.accesssdk.models.requests.CreateConnectedAccountRequest
import com.telmetia.accesssdk.models.requests.EnrollmentRequest
import com.telmetia.accesssdk.models.requests.ExtendedAuthenticateRequest
import com.telmetia.accesssdk.models.responses.CreateConnectedAccountResponse
import com.telmetia.accesssdk.models.responses.EnrollmentResponse
import com.telmetia.accesssdk.models.state.AuthenticationState
import com.telmetia.accesssdk.utilities.JWTUtility
import com.telmetia.accesssdk.utilities.LoggingUtility
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.accesssdk.utilities.UUIDUtility
import com.telmetia.accesssdk.utilities.isEmpty
import com.telmetia.analytics.tracker.IAlEventTracker
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

import java.lang.ref.WeakReference
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Whether a flow is in progress is read from and written to the shared state manager, not tracked
 * in this object. The only per-flow value kept here is authenticationContext.
 */
internal class AuthenticationManager(
        internal val dependencies: AuthenticationManagerDependenciesAssembly
) : AuthenticationManagement {

    companion object {
        /**
         * Passed as the first argument of every analytics success and failure event sent from this
         * class, including the events from the inner delegate classes.
         */
        const val ANALYTIC_TAG = "AuthenticationManager"
    }

    /**
     * Assigned only on the create-connected-account and enrollment paths, just before their
     * asynchronous call, so reading it before the first such assignment throws
     * UninitializedPropertyAccessException. Each inner delegate takes its own context through a
     * constructor parameter that shadows this field, so a later authenticate call that reassigns
     * the field does not change where an earlier callback reports.
     */
    private lateinit var authenticationContext: AuthenticationContext
    /**
     * This and the next two collaborators are read from the assembly once, at construction; the
     * methods below use these references rather than the assembly.
     */
    private var stateManager: MobileAccessBLEStateManagement = dependencies.stateManager
    private var accountManager: AccountManagement = dependencies.accountManager
    private var enrollmentManager: EnrollmentManagement = dependencies.enrollmentManager
    /**
     * track() is called once here, and the returned tracker is reused for every event.
     */
    private var analyticsProvider: IAlEventTracker = dependencies.analyticsProvider.track()

    /**
     * Answered by the state manager rather than by anything stored here, so the result follows the
     * authenticationCompleted and authenticationCleared calls made on it.
     */
    override fun isAuthenticated(): Boolean {
        return stateManager.isAuthenticated()
    }

    /**
     * Runs synchronously up to the first asynchronous hand-off. The enrollment and
     * create-connected-account paths return as soon as the request is sent, and their outcome,
     * including errors, reaches completion only through the delegate callbacks. Only the path that
     * finds an existing connected account completes, and returns to IDLE, before this method
     * returns.
     */
    override fun authenticate(request: BaseAuthenticateRequest, completion: AuthenticateDelegate) {
        LoggingUtility.logMethodEntry("authenticate", mapOf("request" to request.toString(), "completion" to completion.toString()))

        // Must come first. It moves the state manager to AUTHENTICATING and throws ILLEGAL_STATE
        // if the state was already AUTHENTICATING, which stops a second authenticate from
        // overlapping a running one. The transition happens before the initialization check, so an
        // uninitialized SDK sits in AUTHENTICATING until that check's attemptRecovery runs.
        transitionToAuthenticatingIfValid()
        // Runs before the request is parsed, so even a request rejected just below has already
        // cleared the previous authentication and the selected account.
        stateManager.authenticationCleared()
        accountManager.clearSelectedAccount()

        val authenticationRequestData: AuthenticationElements
        try {
            // Any problem with the token or the integration id surfaces here as a
            // MobileAccessException, which is rethrown unchanged after logging, analytics and
            // recovery.
            authenticationRequestData = processAuthenticateRequest(request)
        } catch (ex: MobileAccessException) {
            AlLog.e("Cannot process authenticate request - error states:[" + ex + "]")
            analyticsProvider.failureEvent(ANALYTIC_TAG, "authentication failed", arrayOf(Pair("Description", "The SDK encountered an exception while attempting to prepare authentication data")))
            // Returns the state to IDLE before throwing; without this, the next authenticate would
            // be rejected as already AUTHENTICATING.
            attemptRecovery()
            throw ex
        }

        // Short-circuits, so confirmEnrollment is consulted only when isEnrolled returns false.
        // When both are false, the device is enrolled instead.
        if ((accountManager.isEnrolled()) || (accountManager.confirmEnrollment())) {
            // Posted to the main thread, so the delegate receives this state later, not inside
            // this call.
            notifyDelegateOfStateChange(completion, AuthenticationState.SELECTING_CONNECTED_ACCOUNT)
            val accountSelected: Boolean
            try {
                // Returns false when nothing matches, and throws only when a match exists but
                // selecting it fails. The rethrow below keeps that error's type, failure reason
                // and recovery suggestion and replaces only its description.
                accountSelected = findAndSelectConnectedAccount(authenticationRequestData.integrationId, authenticationRequestData.assignmentIdentity)
            } catch (ex: MobileAccessException) {
                AlLog.e(ex, "An unexpected Exception occurred while attempting to Authenticate: " + ex.localizedMessage)
                analyticsProvider.failureEvent(ANALYTIC_TAG, "authentication failed", arrayOf(Pair("Description", "The SDK encountered an error while finding and selecting a connected account.")))
                attemptRecovery()
                throw MobileAccessException(ex,
                        ex.mobileAccessExceptionType,
                        StringHelper.getString(R.string.authenticate_failed_select_connected_account_error_description),
                        ex.failureReason,
                        ex.recoverySuggestion)
            }

            // No stored connected account matches this integration id and identity, so a new
            // connected account is created for the stored account.
            if (!accountSelected) {

                val account: Account
                try {
                    // A failure to read the stored account ends the flow here, rewrapped with a
                    // retrieve-account description.
                    account = accountManager.retrieveAccount()
                } catch (ex: MobileAccessException) {
                    AlLog.e(ex, "An unexpected Exception occurred while attempting to Authenticate: [$ex]")
                    val description = StringHelper.getString(R.string.retrieve_account_failed_error_description)
                    analyticsProvider.failureEvent(ANALYTIC_TAG, "authentication failed", arrayOf(Pair("Description", description)))
                    attemptRecovery()
                    throw MobileAccessException(
                            ex,
                            ex.mobileAccessExceptionType,
                            StringHelper.getString(R.string.authenticate_failed_retrieve_account_error_description),
                            ex.failureReason,
                            ex.recoverySuggestion)
                }

                // A retrieved but empty account is treated like a missing one. It raises
                // FAILED_TO_RETRIEVE_MODEL with a credentials-not-found reason directly, rather
                // than wrapping another error.
                if (account.isEmpty) {
                    val error = MobileAccessException(
                        Exception(),
                        MobileAccessExceptionType.FAILED_TO_RETRIEVE_MODEL,
                        StringHelper.getString(R.string.authenticate_failed_error_description),
                        StringHelper.getString(R.string.authenticate_failed_account_credentials_not_found_failure_reason),
                        StringHelper.getString(R.string.default_recovery_suggestion))
                    AlLog.e(error, "An unexpected Exception occurred while attempting to Authenticate: [$error]")
                    val description = StringHelper.getString(R.string.retrieve_account_failed_error_description)
                    analyticsProvider.failureEvent(ANALYTIC_TAG, "account retrieval", arrayOf(Pair("Description", description)))
                    attemptRecovery()
                    throw error
                }

                // Stored before the asynchronous request so the callbacks can reach both the
                // parsed request data and the caller's delegate. The delegate sits in a
                // WeakReference, so if the caller drops it, the callbacks find null and only log
                // warnings.
                authenticationContext = AuthenticationContext(
                    authenticationRequestData,
                    WeakReference(completion)
                )

                notifyDelegateOfStateChange(completion, AuthenticationState.CREATING_CONNECTED_ACCOUNT)
                try {
                    // The request carries the stored account, the integration id and the ID token.
                    // The access token is not part of it; CreateConnectedAccountDelegateImpl
                    // attaches the access token when it stores the result.
                    val createConnectedAccountRequest = CreateConnectedAccountRequest(
                        account,
                        authenticationContext.authenticationElements.integrationId,
                        authenticationContext.authenticationElements.idToken
                    )
                    // This method does not return to IDLE on this path;
                    // CreateConnectedAccountDelegateImpl's callbacks do. An error thrown by
                    // createConnectedAccount has already run its own attemptRecovery, and the
                    // catch below calls attemptRecovery again.
                    createConnectedAccount(createConnectedAccountRequest, CreateConnectedAccountDelegateImpl(authenticationContext))
                } catch (ex: MobileAccessException) {
                    AlLog.e(ex, "An unexpected Exception occurred while attempting to Authenticate: " + ex.localizedMessage)
                    analyticsProvider.failureEvent(ANALYTIC_TAG, "connected account creation", arrayOf(Pair("Description", "The SDK encountered an error while attempting to retrieve an account.")))
                    attemptRecovery()
                    throw MobileAccessException(ex,
                            ex.mobileAccessExceptionType,
                            StringHelper.getString(R.string.authenticate_failed_create_connected_account_error_description),
                            ex.failureReason,
                            ex.recoverySuggestion)
                }
            } else {
                // We found a connected account and selected it. Now we should set the accessToken
                try {
                    // An existing connected account was selected, so only its access token needs
                    // replacing; no create or enroll request is made.
                    updateAccessToken(authenticationRequestData.accessToken)

                    // The authenticated flag is set and COMPLETED is posted before the return to
                    // IDLE.
                    stateManager.authenticationCompleted()
                    notifyDelegateOfStateChange(completion, AuthenticationState.COMPLETED)
                    // If this throws, the catch below reports it as an access-token failure and
                    // attemptRecovery tries the transition again. The delegate can then receive
                    // COMPLETED while authenticate throws.
                    transitionToIdle()
                } catch (ex: MobileAccessException) {
                    AlLog.e(ex, "An unexpected Exception occurred while updating access token during Authenticate: [$ex]")
                    analyticsProvider.failureEvent(ANALYTIC_TAG, "authentication failed", arrayOf(Pair("Description", "The SDK encountered an error while attempting to update access token.")))
                    attemptRecovery()
                    throw MobileAccessException(
                            ex,
                            ex.mobileAccessExceptionType,
                            StringHelper.getString(R.string.authenticate_failed_update_access_token_error_description),
                            ex.failureReason,
                            ex.recoverySuggestion)
                }
            }
        } else {
            // The enrollment response carries both an account and a connected account, which
            // EnrollDeviceDelegateImpl stores and selects. Unlike the other branches, anything
            // thrown by enrollDevice is not caught here.
            AlLog.d("SDK is not enrolled - attempting to enroll")
            notifyDelegateOfStateChange(completion, AuthenticationState.ENROLLING)
            authenticationContext = AuthenticationContext(
                authenticationRequestData,
                WeakReference(completion)
            )
            //enroll the device
            enrollmentManager.enrollDevice(
                EnrollmentRequest(
                    authenticationRequestData.integrationId,
                    authenticationRequestData.idToken
                ),
                EnrollDeviceDelegateImpl(authenticationContext))
        }
    }

    /**
     * Requires an initialized, authenticated SDK that is not already in
     * UPDATING_CONNECTED_ACCOUNT_ACCESS_TOKEN. The operation is synchronous: the state moves to
     * that value, the token is replaced, a success event is sent and the state returns to IDLE,
     * with any failure thrown to the caller.
     */
    override fun updateConnectedAccountAccessToken(accessToken: String) {
        // If transitionToState itself fails, the exception leaves this method without
        // attemptRecovery. The initialization and authentication checks inside do recover before
        // throwing.
        transitionToUpdatingAccessTokenIfValid()

        try {
            updateAccessToken(accessToken)
        }
        catch (ex: MobileAccessException) {
            analyticsProvider.failureEvent(ANALYTIC_TAG, "update access token failed", arrayOf(Pair("Description", "The SDK failed to update access token")))
            attemptRecovery()
            throw ex
        }

        // Reached only if updateAccessToken succeeded. A failure of the following transitionToIdle
        // is thrown after this success event has already been sent.
        analyticsProvider.successEvent(ANALYTIC_TAG, "update access token succeeded", arrayOf(Pair("Description", "The access token was successfully updated.")))
        transitionToIdle()
    }

    /**
     *
     * @param authenticateRequest BaseAuthenticateRequest containing JWT ID and access tokens
     * @return AuthenticationElements
     */
    private fun processAuthenticateRequest(authenticateRequest: BaseAuthenticateRequest): AuthenticationElements {
        // Claims to parse from the ID token, combined as a bit mask with or; the same JWTClaim
        // values are also the keys of the returned claims map. For a plain request, the mask also
        // asks for the integration id claim, because the id must then come from the token.
        var claimMask = JWTClaim.subjectClaim.value or JWTClaim.emailClaim.value
        // Empty sentinel meaning the id is not yet known. The isEmpty check further down uses it
        // to decide whether the id must be read from the token.
        var integrationId: UUID = UUIDUtility.empty()

        // Only ExtendedAuthenticateRequest carries its own integration id. Example: an extended
        // request with a non-empty id parses only subject and email, and the integration id claim
        // is never read, while a plain request needs the token to supply the id.
        when (authenticateRequest) {
            is ExtendedAuthenticateRequest -> {
                if (authenticateRequest.integrationID.isEmpty()) {
                    AlLog.e("Authenticate request contains invalid integration id")
                    throw MobileAccessException(
                            Exception(),
                            MobileAccessExceptionType.INVALID_INTEGRATION_ID,
                            StringHelper.getString(R.string.invalid_integration_id_error_description),
                            StringHelper.getString(R.string.invalid_integration_id_failure_reason),
                            StringHelper.getString(R.string.retry_with_valid_integration_id_recovery_suggestion))
                }

                integrationId = authenticateRequest.integrationID
            }
            else -> {
                claimMask = claimMask or JWTClaim.integrationIdClaim.value
            }
        }

        // Anything parseClaims throws is not caught in this method and propagates to authenticate.
        val idTokenClaims = JWTUtility.parseClaims(
                authenticateRequest.idToken, claimMask
        ).claims

        // Email is preferred as the assignment identity, with subject as the fallback. Example:
        // claims holding only a subject yield the subject, claims holding both yield the email,
        // and claims holding neither throw TOKEN_MISSING_REQUIRED_CLAIM.
        var assignmentIdentity = idTokenClaims[JWTClaim.emailClaim.value]
        if (assignmentIdentity == null) {
            assignmentIdentity = idTokenClaims[JWTClaim.subjectClaim.value]

            if (assignmentIdentity == null) {
                AlLog.e("No assignmentIdentity could be found from provided JWT tokens")
                throw MobileAccessException(
                        Exception(),
                        MobileAccessExceptionType.TOKEN_MISSING_REQUIRED_CLAIM,
                        StringHelper.getString(R.string.select_connected_account_failed_error_description),
                        StringHelper.getString(R.string.id_token_missing_claim_failure_reason),
                        StringHelper.getString(R.string.retry_with_valid_id_token_recovery_suggestion))
            }
        }

        // True only for plain requests, because an extended request either set a non-empty id or
        // has already thrown.
        if (integrationId.isEmpty()) {
            val integrationIdString = idTokenClaims[JWTClaim.integrationIdClaim.value]
            // A missing claim and a malformed claim both produce INVALID_INTEGRATION_ID; they
            // differ in description and in whether a cause is attached.
            if (integrationIdString == null) {
                AlLog.e("Unable to parse integrationId claim from id token - claim is missing")
                throw MobileAccessException(
                        Exception(),
                        MobileAccessExceptionType.INVALID_INTEGRATION_ID,
                        StringHelper.getString(R.string.integration_id_missing_error_description),
                        StringHelper.getString(R.string.id_token_missing_claim_failure_reason),
                        StringHelper.getString(R.string.retry_with_valid_id_token_recovery_suggestion))
            }

            try {
                // A claim that is present but not in UUID form, for example "abc", makes
                // fromString throw IllegalArgumentException. That is wrapped as
                // INVALID_INTEGRATION_ID, with the original kept as the cause.
                integrationId = UUID.fromString(integrationIdString)
            } catch (ex: Exception) {
                AlLog.e("Request idToken contains invalid integration id")
                throw MobileAccessException(
                        ex,
                        MobileAccessExceptionType.INVALID_INTEGRATION_ID,
                        StringHelper.getString(R.string.invalid_integration_id_error_description),
                        StringHelper.getString(R.string.id_token_missing_claim_failure_reason),
                        StringHelper.getString(R.string.retry_with_valid_id_token_recovery_suggestion)
                )
            }
        }

        // assignmentIdentity is non-null here by smart cast, because each null case above threw.
        // Both token strings pass through as given; the access token is not inspected in this
        // method.
        return AuthenticationElements(
                assignmentIdentity,
                integrationId,
                authenticateRequest.idToken,
                authenticateRequest.accessToken
        )
    }

    /**
     * Ensures every failure leaves as a MobileAccessException. An existing one keeps its type,
     * reason and suggestion under a new description, and any other exception becomes
     * GENERAL_ERROR. Both paths call attemptRecovery before throwing. The catch order matters,
     * because the generic catch would otherwise take every exception.
     */
    private fun createConnectedAccount(createConnectedAccountRequest: CreateConnectedAccountRequest,
                                       completion: CreateConnectedAccountDelegate)
    {
        AlLog.i("Processing create connected account request...")
        try {
            // The delegate is handed on as is; the success or failure result goes to it, not to
            // this method.
            enrollmentManager.createConnectedAccount(createConnectedAccountRequest, completion)
        }
        catch (ex: MobileAccessException) {
            AlLog.e(ex, "Cannot process request to connect account account. error:[$ex]")
            attemptRecovery()

            throw MobileAccessException(
                ex,
                ex.mobileAccessExceptionType,
                StringHelper.getString(R.string.retrieve_account_failed_error_description),
                ex.failureReason,
                ex.recoverySuggestion)
        }
        catch (ex: Exception) {
            AlLog.e(ex, "Cannot process request to create a connected account. error:[$ex]")
            attemptRecovery()

            throw MobileAccessException(
                    ex,
                    MobileAccessExceptionType.GENERAL_ERROR,
                    StringHelper.getString(R.string.retrieve_account_failed_error_description),
                    StringHelper.getString(R.string.retrieve_account_failed_failure_reason),
                    StringHelper.getString(R.string.default_recovery_suggestion))
        }
    }

    // attemps to select the connected account and returns a boolean denoting whether
    // the connected account was found / selected.
    private fun findAndSelectConnectedAccount(integrationId: UUID, assignmentIdentity: String): Boolean {
        // Looks up by integration id and assignment identity together. An empty result, not null,
        // signals that nothing matched.
        val connectedAccount = accountManager.findConnectedAccount(integrationId, assignmentIdentity)

        if (connectedAccount.isEmpty()) {
            AlLog.d("No match was found for assignmentIdentity:[$assignmentIdentity] and integrationId:[$integrationId]")
            return false
        }

        try {
            // A match that cannot be selected is an error rather than a false return, so
            // authenticate stops instead of falling through to the create-connected-account
            // branch.
            accountManager.selectConnectedAccount(connectedAccount.ID)
        }
        catch (ex: MobileAccessException) {
            // Built on a new Exception(), so the thrown error carries the fixed select-failure
            // texts rather than ex's message or type.
            val mobileAccessException = MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.select_connected_account_failed_error_description),
                    StringHelper.getString(R.string.select_connected_account_failed_failure_reason),
                    StringHelper.getString(R.string.reinitialize_recovery_suggestion))
            AlLog.e("an Exception occurred while selecting the requested connected account - error states:[$mobileAccessException]")
            throw mobileAccessException
        }

        return true
    }

    /**
     * Turns any failure of the account manager's token update into a MobileAccessException. An
     * existing one keeps its type, reason and suggestion under an update-token description, and
     * anything else becomes UNABLE_TO_UPDATE_ACCESS_TOKEN. This method does not call
     * attemptRecovery; both callers do.
     */
    private fun updateAccessToken(accessToken: String) {
        try {
            accountManager.updateAccessToken(accessToken)
        } catch (ex: MobileAccessException) {
            AlLog.e(ex, "Cannot process request to select connected account - error:[$ex]")
            throw MobileAccessException(
                ex,
                ex.mobileAccessExceptionType,
                StringHelper.getString(R.string.update_access_token_failed_error_description),
                ex.failureReason,
                ex.recoverySuggestion
            )
        }
        catch(ex: Exception) {
            AlLog.e(ex, "The SDK encountered an unknown Exception while attempting to update the Access Token via the AccountManager: [" + ex.localizedMessage + "]");
            throw MobileAccessException(
                ex,
                MobileAccessExceptionType.UNABLE_TO_UPDATE_ACCESS_TOKEN,
                StringHelper.getString(R.string.update_access_token_failed_error_description),
                StringHelper.getString(R.string.update_access_token_failed_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * Enters AUTHENTICATING and only then verifies initialization, so a rejected call depends on
     * attemptRecovery to leave AUTHENTICATING again.
     */
    @Throws(MobileAccessException::class)
    private fun transitionToAuthenticatingIfValid() {
        transitionToState(MobileAccessBLEState.AUTHENTICATING)

        if (!stateManager.isStateManagerInitialized()) {
            AlLog.e("An attempt was made to authenticate the SDK prior to initialization")
            val description = StringHelper.getString(R.string.not_initialized_failure_reason)
            val mobileAccessBLEException = MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.unable_to_authenticate_error_description),
                    description,
                    StringHelper.getString(R.string.initialize_the_sdk_recovery_suggestion))
            analyticsProvider.failureEvent(ANALYTIC_TAG, "authentication failed", arrayOf(Pair("Description", "The SDK was not initialized prior to a request to authenticate")))
            attemptRecovery()
            throw mobileAccessBLEException
        }
    }

    /**
     * Follows the same pattern with two checks in order: initialization first, then
     * authentication. An SDK that is neither initialized nor authenticated therefore gets the
     * not-initialized reason. Each failing check records analytics and recovers before throwing.
     */
    @Throws(MobileAccessException::class)
    private fun transitionToUpdatingAccessTokenIfValid() {
        transitionToState(MobileAccessBLEState.UPDATING_CONNECTED_ACCOUNT_ACCESS_TOKEN)

        if (!stateManager.isStateManagerInitialized()) {
            AlLog.e("An attempt was made to update access token prior to initialization")
            val description = StringHelper.getString(R.string.not_initialized_failure_reason)
            val mobileAccessBLEException = MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.update_access_token_failed_error_description),
                    description,
                    StringHelper.getString(R.string.initialize_the_sdk_recovery_suggestion))
            analyticsProvider.failureEvent(ANALYTIC_TAG, "update access token failed", arrayOf(Pair("Description", "The SDK was not initialized prior to a request to update access token")))
            attemptRecovery()
            throw mobileAccessBLEException
        }
        else if (!stateManager.isAuthenticated()) {
            AlLog.e("An attempt was made to update access token prior to authentication")
            val description = StringHelper.getString(R.string.not_authenticated_failure_reason)
            val mobileAccessBLEException = MobileAccessException(
                    Exception(),
                    MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.update_access_token_failed_error_description),
                    description,
                    StringHelper.getString(R.string.authenticate_the_sdk_recovery_suggestion))
            analyticsProvider.failureEvent(ANALYTIC_TAG, "update access token failed", arrayOf(Pair("Description", "The SDK was not authenticated prior to a request to update access token")))
            attemptRecovery()
            throw mobileAccessBLEException
        }
    }

    /**
     * Treats an IDLE pre-state as a failure even when the state manager reports success, so after
     * a successful call, calling it again throws ILLEGAL_STATE. Unlike transitionToState, it sends
     * no analytics event.
     */
    private fun transitionToIdle() {
        //state transitions throw exceptions
        val newStateResult = stateManager.transitionToState(MobileAccessBLEState.IDLE)
        if (!newStateResult.transitionResult || newStateResult.preTransitionState == MobileAccessBLEState.IDLE) {
            AlLog.e("Failed to transition to idle state.")
            throw MobileAccessException(
                Exception(),
                MobileAccessExceptionType.ILLEGAL_STATE,
                StringHelper.getString(R.string.unable_to_transition_to_idle_error_description),
                StringHelper.getString(R.string.unable_to_transition_to_idle_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * Checks for the same state before checking for failure, so when both conditions hold, the
     * already-in-state error wins. Example: asking for AUTHENTICATING while already in it throws
     * even if transitionResult is true. Each failure records an analytics event named after the
     * state.
     */
    private fun transitionToState(desiredState: MobileAccessBLEState) {
        val transitionResult: StateManager.TransitionResult = stateManager.transitionToState(desiredState)
        if (transitionResult.preTransitionState == desiredState) {
            AlLog.e("Already in the ${desiredState.name} state.")
            analyticsProvider.failureEvent(ANALYTIC_TAG, "${desiredState.name}", arrayOf(Pair("Description", "Already in the ${desiredState.name} state.")))
            throw MobileAccessException(
                Exception(),
                MobileAccessExceptionType.ILLEGAL_STATE,
                StringHelper.getString(R.string.unable_to_transition_states_error_description),
                StringHelper.getString(R.string.already_in_selected_state_failure_reason),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }

        if (!transitionResult.transitionResult) {
            AlLog.e("Failed to transition to ${desiredState.name} state.")
            analyticsProvider.failureEvent(ANALYTIC_TAG, "${desiredState.name}", arrayOf(Pair("Description", "Failed to transition to the ${desiredState.name} state.")))
            throw MobileAccessException(
                Exception(),
                MobileAccessExceptionType.ILLEGAL_STATE,
                StringHelper.getString(R.string.transition_to_specific_state_failed_error_description, desiredState.name),
                StringHelper.getString(R.string.transition_to_specific_state_failed_failure_reason, desiredState.name),
                StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * Best-effort return to IDLE. The exception from transitionToIdle is logged and dropped so the
     * caller can still throw its original error; if the state was already IDLE, this only logs.
     */
    private fun attemptRecovery() {
        AlLog.d("Attempting to recover from error state")
        // attempt to transition to idle state
        try {
            this.transitionToIdle()
        } catch(ex: MobileAccessException) {
            AlLog.e("Unable to transition to '${MobileAccessBLEState.IDLE}' state - SDK instance may be an in unknown / incorrect state")
        }
    }

    /**
     * Launched on GlobalScope with the main dispatcher, so the call returns immediately and the
     * delegate runs later on the main thread, tied to no lifecycle. Callers pass
     * WeakReference.get() results, hence the nullable parameter; a delegate that has been
     * collected only produces a warning.
     */
    private fun notifyDelegateOfStateChange(authenticationDelegate: AuthenticateDelegate?, newState: AuthenticationState) {
        GlobalScope.launch(Dispatchers.Main) {
            if (authenticationDelegate != null) {
                authenticationDelegate.authenticate(newState)
            } else {
                AlLog.w("An Authenticate Delegate in AuthenticationManager was unexpectedly nullified - the SDK is unable to report a state change:[$newState].")
            }
        }
    }

    /**
     * Uses the same delivery as notifyDelegateOfStateChange, but through the error overload of
     * authenticate.
     */
    private fun notifyDelegateOfError(authenticationDelegate: AuthenticateDelegate?, error: MobileAccessException) {
        GlobalScope.launch(Dispatchers.Main) {
            if (authenticationDelegate != null) {
                authenticationDelegate.authenticate(error)
            } else {
                AlLog.w("An Authenticate Delegate in AuthenticationManager was unexpectedly nullified - the SDK is unable to report an exception:[$error].")
            }
        }
    }

    /**
     * Receives the outcome of the asynchronous connected-account creation started in authenticate.
     * On success, it stores the new connected account with the access token from its context,
     * selects it, marks the SDK authenticated and returns to IDLE. Each failing step returns to
     * IDLE and reports through the delegate instead of throwing.
     */
    inner class CreateConnectedAccountDelegateImpl(
        val authenticationContext: AuthenticationContext
    ) : CreateConnectedAccountDelegate {

        override fun createConnectedAccount(succeeded: CreateConnectedAccountResponse) {
            AlLog.d("Received a success response while creating the connected account - connectAccountResponse:[$succeeded]")

            try {
                // The access token comes from the original authenticate request, not from the
                // response.
                accountManager.storeConnectedAccount(ConnectedAccount(succeeded.connectedAccountCore, authenticationContext.authenticationElements.accessToken))
            } catch (ex: Exception) {
                AlLog.e(ex, "Unable to store createConnectedAccount result - error:[$ex]")
                analyticsProvider.failureEvent(ANALYTIC_TAG, "connected account storage", arrayOf(Pair("Description", "The SDK encountered an error while attempting to store a connected account.")))
                // Here IDLE is attempted before the error is posted. An idle failure is posted as
                // a separate error, so the delegate can receive two errors for one failure.
                try {
                    transitionToIdle()
                } catch (ex2: MobileAccessException) {
                    AlLog.e(ex2, "Unable to reset state to idle after successful Connected Account creation - error:[$ex2]")
                    notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), ex2)
                }

                val mobileAccessException = MobileAccessException(
                    ex,
                    MobileAccessExceptionType.FAILED_TO_STORE_MODEL,
                    StringHelper.getString(R.string.store_connected_account_failed_error_description),
                    StringHelper.getString(R.string.store_connected_account_failed_failure_reason),
                    StringHelper.getString(R.string.default_recovery_suggestion)
                )
                notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), mobileAccessException)
                return
            }

            notifyDelegateOfStateChange(authenticationContext.authenticateDelegate.get(), AuthenticationState.SELECTING_CONNECTED_ACCOUNT)
            // We created a Connected Account. Now we need to select the Connected Account
            try {
                // A selection failure goes to the delegate as is, not rewrapped as in the store
                // step. The connected account stored just above is not removed here.
                accountManager.selectConnectedAccount(succeeded.connectedAccountCore.ID)
            } catch (ex: MobileAccessException) {
                AlLog.e(ex, "Unable to Select a Connected Account after successfully creating a Connected Account - error:[$ex]")
                analyticsProvider.failureEvent(ANALYTIC_TAG, "Select ConnectedAccount", arrayOf(Pair("Description", StringHelper.getString(R.string.select_connected_account_failed_error_description))))
                try {
                    transitionToIdle()
                } catch (ex2: MobileAccessException) {
                    AlLog.e(ex2, "Unable to reset state to idle after successful Connected Account creation - error:[$ex2]")
                    notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), ex2)
                }

                notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), ex)
                return
            }

            // Reached only after both storing and selecting succeeded.
            stateManager.authenticationCompleted()
            notifyDelegateOfStateChange(authenticationContext.authenticateDelegate.get(), AuthenticationState.COMPLETED)
            AlLog.d("Enroll device completion listener has completed successfully")
            // An idle failure after COMPLETED still sends an error to the delegate, so the
            // delegate can see COMPLETED followed by an error.
            try {
                transitionToIdle()
            } catch (ex: MobileAccessException) {
                AlLog.e(ex, "Unable to reset state to idle after successful Connected Account creation - error:[$ex]")
                notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), ex)
            }
        }

        /**
         * The error from the enrollment manager is passed through unchanged, and IDLE is attempted
         * after posting it.
         */
        override fun createConnectedAccount(failed: MobileAccessException) {
            AlLog.e(failed, "Received failure response while creating a Connected Account - error:[$failed]")
            val description = "The SDK encountered an error while attempting to create a connected account"
            analyticsProvider.failureEvent(ANALYTIC_TAG, "authentication failed", arrayOf(Pair("Description", description)))
            notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), failed)
            try {
                transitionToIdle()
            } catch (ex: MobileAccessException) {
                AlLog.e(ex, "Unable to reset state to idle after failed Connected Account creation - error:[$ex]")
                notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), ex)
            }
        }
    }

    /**
     * Receives the outcome of enrollDevice, started by authenticate's not-enrolled branch. On
     * success, it stores the enrollment result, selects that result's connected account, marks the
     * SDK authenticated and returns to IDLE, sending success analytics along the way. Each failure
     * returns to IDLE and reaches the caller only as a delegate error.
     */
    inner class EnrollDeviceDelegateImpl(
        val authenticationContext: AuthenticationContext
    ) : EnrollDeviceDelegate {

        override fun enrollDevice(succeeded: EnrollmentResponse) {
            AlLog.d("Received success response while attempting enrollment - enrollmentResponse:[$succeeded]")

            // A missing delegate is only logged; storing and selecting still run, with nobody left
            // to notify.
            if (authenticationContext.authenticateDelegate.get() == null) {
                AlLog.e("there is no AuthenticationDelegate available during enrollment success, and therefore nothing to report results to")
            }

            try {
                // The account and the connected account are stored together. Only
                // MobileAccessException is caught, so any other exception type leaves this
                // callback without the idle transition.
                accountManager.storeEnrollmentResult(
                    EnrollmentResult(
                        succeeded.account,
                        ConnectedAccount(
                            succeeded.connectedAccountCore,
                            authenticationContext.authenticationElements.accessToken
                        )
                    )
                )
                analyticsProvider.successEvent(ANALYTIC_TAG, "enrollment storage succeeded", arrayOf(Pair("Description", "The enroll device result was successfully stored.")))
            }
            catch (ex: MobileAccessException) {
                AlLog.e(ex, "Encountered an error while attempting to store enrollment result")
                val mobileAccessException = MobileAccessException(
                        ex,
                        MobileAccessExceptionType.FAILED_TO_STORE_MODEL,
                        StringHelper.getString(R.string.unable_to_complete_enrollment_error_description),
                        StringHelper.getString(R.string.store_enrollment_result_failed_failure_reason),
                        StringHelper.getString(R.string.reattempt_authentication_recovery_suggestion)
                )
                // Here the error is posted before the idle attempt, the reverse of the order in
                // CreateConnectedAccountDelegateImpl's store failure.
                notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), mobileAccessException)
                try {
                    transitionToIdle()
                } catch (ex: MobileAccessException) {
                    AlLog.e(ex, "Unable to reset state to idle after successful Device Enrollment - error:[$ex]")
                    notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), ex)
                }
                return
            }

            // We enrolled our device. Now we need to select the Connected Account
            notifyDelegateOfStateChange(authenticationContext.authenticateDelegate.get(), AuthenticationState.SELECTING_CONNECTED_ACCOUNT)
            try {
                // The connected account comes from the enrollment response, so no lookup by
                // identity is needed.
                accountManager.selectConnectedAccount(succeeded.connectedAccountCore.ID)
                analyticsProvider.successEvent(ANALYTIC_TAG, "enrollment connected account select succeeded", arrayOf(Pair("Description", "A connected account was successfully selected post-enrollment.")))
            } catch (ex: MobileAccessException) {
                AlLog.e("Encountered an error while attempting to select a connected account post-enrollment - error states:[$ex]")
                val mobileAccessException = MobileAccessException(
                        ex,
                        MobileAccessExceptionType.OPERATION_FAILED,
                        StringHelper.getString(R.string.select_connected_account_failed_error_description),
                        StringHelper.getString(R.string.select_connected_account_failed_failure_reason),
                        StringHelper.getString(R.string.reattempt_authentication_recovery_suggestion)
                )
                notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), mobileAccessException)
                try {
                    transitionToIdle()
                } catch (ex: MobileAccessException) {
                    AlLog.e(ex, "Unable to reset state to idle after successful Device Enrollment - error:[$ex]")
                    notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), ex)
                }
                return
            }

            // Reached only after both storing and selecting succeeded.
            stateManager.authenticationCompleted()
            notifyDelegateOfStateChange(authenticationContext.authenticateDelegate.get(), AuthenticationState.COMPLETED)

            try {
                // An idle failure is replaced by a fresh OPERATION_FAILED built on a new
                // Exception(), and the final success event is skipped.
                transitionToIdle()
            } catch (ex: MobileAccessException) {
                AlLog.e("Encountered an error while attempting to select a connected account post-enrollment")
                val mobileAccessException = MobileAccessException(
                        Exception(),
                        MobileAccessExceptionType.OPERATION_FAILED,
                        StringHelper.getString(R.string.unable_to_transition_to_idle_error_description),
                        StringHelper.getString(R.string.unable_to_transition_to_idle_failure_reason),
                        StringHelper.getString(R.string.default_recovery_suggestion)
                )
                notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), mobileAccessException)
                return
            }
            // Sent only when the whole enrollment flow, including the return to IDLE, succeeded.
            analyticsProvider.successEvent(ANALYTIC_TAG, "authentication succeeded", arrayOf(Pair("Description", "Authentication enrollment flow completed successfully")))
        }

        /**
         * The enrollment error is passed to the delegate unchanged. A missing delegate is logged
         * as a warning here, while the success path logs it as an error.
         */
        override fun enrollDevice(failed: MobileAccessException) {
            AlLog.e("Received an error while attempting enrollment - error states:[$failed]")

            val description = "The SDK encountered an error while attempting to enroll"
            analyticsProvider.failureEvent(ANALYTIC_TAG, "authentication failed", arrayOf(Pair("Description", description)))
            if (authenticationContext.authenticateDelegate.get() == null) {
                AlLog.w("there is no AuthenticationDelegate available during enrollment failure, and therefore nothing to report results to")
            }

            notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), failed)
            try {
                transitionToIdle()
            } catch (ex: MobileAccessException) {
                AlLog.e(ex, "Unable to reset state to idle after failure of Device Enrollment - error:[$ex]")
                notifyDelegateOfError(authenticationContext.authenticateDelegate.get(), ex)
            }
        }
    }
}
