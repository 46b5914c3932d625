/*
 * Provides the coroutine-backed enrollment operations: enrolling a device, creating a connected
 * account and retrieving one. Each public method launches a new coroutine on the Default
 * dispatcher and returns at once. The result, or a MobileAccessException, later reaches the
 * caller's delegate on that background thread. Enrollment runs three provider calls in a fixed
 * order: register the device, create an account, then create the connected account. Each call uses
 * ids from the one before, and a partial Account is published as soon as the device id is known.
 */
package com.telmetia.accesssdk.actions

import com.telmetia.accesshub.models.RegisterDeviceMAHWebRequest
import com.telmetia.accesssdk.configuration.SDKConfiguration
import com.telmetia.accesssdk.delegates.CreateConnectedAccountDelegate
import com.telmetia.accesssdk.delegates.RetrieveConnectedAccountDelegate
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.EnrollDeviceDelegate
import com.telmetia.accesssdk.interfaces.EnrollmentManagement
import com.telmetia.accesssdk.interfaces.EnrollmentProvidable
import com.telmetia.accesssdk.interfaces.Publisher
import com.telmetia.accesssdk.models.Account
import com.telmetia.accesssdk.models.requests.CreateConnectedAccountRequest
import com.telmetia.accesssdk.models.requests.EnrollmentRequest
import com.telmetia.accesssdk.models.requests.RetrieveConnectAccountRequest
import com.telmetia.accesssdk.models.responses.EnrollmentResponse
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.launch

import org.bouncycastle.util.encoders.Hex

/**
 * All network work goes through enrollmentProvidable. sdkConfiguration supplies the device public
 * key, and accountPublisher receives the partial Account produced during enrollment.
 */
internal class EnrollmentManager(
    private val enrollmentProvidable: EnrollmentProvidable,
    private val sdkConfiguration: SDKConfiguration,
    private val accountPublisher: Publisher<Account>
) : EnrollmentManagement
{
    /**
     * Retrieves an enrolled device.
     *
     * @param request The request object that contains the integration ID and the ID token
     *                      to exchange for an enrolled device.
     * @param completion Implement this to be notified of the enrollment result.
     */
    override fun enrollDevice(
        request: EnrollmentRequest,
        completion: EnrollDeviceDelegate
    )
    {
        // Each call builds a fresh scope that nothing keeps or cancels, so this method returns
        // before enrollment starts. The caller learns the outcome only through the delegate.
        CoroutineScope(Default).launch {
            executeDeviceEnrollment(request, completion)
        }
    }

    private suspend fun executeDeviceEnrollment(
        enrollmentRequest: EnrollmentRequest,
        enrollDeviceDelegate: EnrollDeviceDelegate
    )
    {
        // Assigned twice in the try block, first with only the device id and then with both ids.
        // Nothing reads it outside the try.
        lateinit var account: Account

        AlLog.i("Enrolling device.")

        try
        {
            // Hex.toHexString writes each byte as two lowercase hex digits, so an n-byte key
            // becomes a 2n-character string sent to the registration request.
            val publicKey: String = Hex.toHexString(sdkConfiguration.exportEccDevicePublicKeyUncompressed())
            val webRequest = RegisterDeviceMAHWebRequest(publicKey)

            with(enrollmentProvidable)
            {
                val deviceResponse = registerDevice(webRequest)

                // The account id is not known yet, so Account.empty's id fills that slot. The
                // device id is published before account creation, so subscribers see it even if a
                // later step throws.
                account = Account(deviceResponse.id, Account.empty.accountID)

                accountPublisher.publishUpdate(account)

                // Needs no input from the device registration. Its id is paired with the device id
                // on the next line to form the full Account.
                val createAccountResponse = createAccount()

                account = Account(deviceResponse.id, createAccountResponse.id)

                // Joins the full Account with the integration id and ID token from the caller. The
                // connected account is therefore tied to both server-issued ids.
                val createConnectedAccountRequest =
                    CreateConnectedAccountRequest(account, enrollmentRequest.integrationId, enrollmentRequest.idToken)

                val createConnectedAccountResponse = createConnectedAccount(createConnectedAccountRequest)

                val connectedAccountCore = createConnectedAccountResponse.connectedAccountCore
                val enrollmentResponse = EnrollmentResponse(account, connectedAccountCore)

                AlLog.d("Device successfully enrolled.")
                // Reached only if all three provider calls succeed. Any throw skips straight to a
                // catch block, so the delegate gets exactly one result per call.
                enrollDeviceDelegate.enrollDevice(enrollmentResponse)
            }
        }
        catch (mae: MobileAccessException)
        {
            // This catch must stay above the generic Exception one, because the first matching
            // catch is used. It keeps the original failureReason and recoverySuggestion but
            // replaces the type and description.
            enrollDeviceDelegate.enrollDevice(
                MobileAccessException(mae, MobileAccessExceptionType.OPERATION_FAILED,
                StringHelper.getString(R.string.enrollment_request_failed_error_description),
                mae.failureReason, mae.recoverySuggestion))

            // Logged only after the delegate has been called, so a throw inside the delegate skips
            // this log line.
            AlLog.d("Device enrollment failed: $mae")
        }
        catch (ex: Exception)
        {
            // Any other failure loses its own details. The caller sees only generic localized
            // strings, while the original exception is kept as the cause.
            enrollDeviceDelegate.enrollDevice(
                MobileAccessException(ex, MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.enrollment_request_failed_error_description),
                    StringHelper.getString(R.string.enrollment_request_failed_failure_reason),
                    StringHelper.getString(R.string.default_recovery_suggestion)))

            AlLog.d("Device enrollment failed: $ex")
        }
    }

    /**
     * Executes a [CreateConnectedAccountRequest] to create a connected account.
     *
     * @param createConnectedAccountRequest The request object.
     * @param completion Implement this to be notified of the request result.
     */
    override fun createConnectedAccount(
        createConnectedAccountRequest: CreateConnectedAccountRequest,
        completion: CreateConnectedAccountDelegate
    )
    {
        // Same fire-and-forget launch as enrollDevice. The result comes back only through the
        // delegate.
        CoroutineScope(Default).launch {
            executeCreateConnectedAccount(createConnectedAccountRequest, completion)
        }
    }

    private suspend fun executeCreateConnectedAccount(
        createConnectedAccountRequest: CreateConnectedAccountRequest,
        createConnectedAccountDelegate: CreateConnectedAccountDelegate
    )
    {
        AlLog.d("Creating ConnectedAccount")

        try
        {
            // Passes the caller's request through unchanged. Unlike enrollment, nothing is
            // published here.
            val createConnectedAccountResponse =
                enrollmentProvidable.createConnectedAccount(createConnectedAccountRequest)

            AlLog.d("ConnectedAccount successfully connected")
            createConnectedAccountDelegate.createConnectedAccount(createConnectedAccountResponse)
        }
        catch (ex: Exception)
        {
            // Every failure here, including a MobileAccessException from the provider, is wrapped
            // with the generic connected-account strings. None of the provider's own reason or
            // suggestion is kept.
            createConnectedAccountDelegate.createConnectedAccount(
                MobileAccessException(ex, MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.create_connected_account_failed_error_description),
                    StringHelper.getString(R.string.create_connected_account_failed_failure_reason),
                    StringHelper.getString(R.string.default_recovery_suggestion)
                )
            )
        }
    }

    /**
     * Executes a [RetrieveConnectAccountRequest] to retrieve a connected account.
     *
     * @param retrieveConnectAccountRequest The request object.
     * @param completion Implement this to be notified of the request result.
     */
    override fun retrieveConnectedAccount(
        retrieveConnectAccountRequest: RetrieveConnectAccountRequest,
        completion: RetrieveConnectedAccountDelegate
    )
    {
        // Same fire-and-forget launch pattern as the other two operations.
        CoroutineScope(Default).launch {
            executeRetrieveConnectedAccount(retrieveConnectAccountRequest, completion)
        }
    }

    private suspend fun executeRetrieveConnectedAccount(
        retrieveConnectedAccountRequest: RetrieveConnectAccountRequest,
        retrieveConnectedAccountDelegate: RetrieveConnectedAccountDelegate
    ) {
        AlLog.d("Retrieving ConnectedAccount")

        try
        {
            val retrieveConnectedAccountResponse =
                enrollmentProvidable.retrieveConnectedAccount(retrieveConnectedAccountRequest)

            AlLog.d("ConnectedAccount successfully retrieved")
            retrieveConnectedAccountDelegate.retrieveConnectedAccount(retrieveConnectedAccountResponse)
        }
        catch (ex: Exception)
        {
            // Like creation, every exception is wrapped with generic retrieval strings. No failure
            // log is written on this path.
            retrieveConnectedAccountDelegate.retrieveConnectedAccount(
                MobileAccessException(ex, MobileAccessExceptionType.OPERATION_FAILED,
                    StringHelper.getString(R.string.retrieve_connected_account_failed_error_description),
                    StringHelper.getString(R.string.retrieve_connected_account_failed_failure_reason),
                    StringHelper.getString(R.string.default_recovery_suggestion)
                )
            )
        }
    }
}
