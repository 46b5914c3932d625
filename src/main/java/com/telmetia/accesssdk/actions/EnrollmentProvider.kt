/*
 * Runs MAH enrollment calls: it registers a device, creates an account, and creates or retrieves a
 * connected account, each through an EnrollmentService Retrofit call suspended on with
 * awaitResponse. Each method follows the same path: use the held service or build one for the
 * current environment and hub configuration, run the call, then return the body or throw a
 * status-specific exception built by errorMapping. Other failures are wrapped as OPERATION_FAILED
 * with strings for that operation. The held service is cleared on every exit from each try block,
 * so a service passed to the constructor serves only the first call that reaches its try block.
 */
package com.telmetia.accesssdk.actions

import com.telmetia.accesshub.api.MAHAPIService
import com.telmetia.accesshub.models.CreateAccountMAHResponse
import com.telmetia.accesshub.models.CreateConnectedAccountMAHResponse
import com.telmetia.accesshub.models.CreateConnectedAccountMAHWebRequest
import com.telmetia.accesshub.models.RegisterDeviceMAHResponse
import com.telmetia.accesshub.models.RegisterDeviceMAHWebRequest
import com.telmetia.accesshub.models.RetrieveConnectedAccountMAHResponse
import com.telmetia.accesshub.services.EnrollmentService
import com.telmetia.accesssdk.configuration.SDKConfiguration
import com.telmetia.accesssdk.enums.AlSdkEnvironment
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.EnrollmentProvidable
import com.telmetia.accesssdk.models.ConnectedAccountCore
import com.telmetia.accesssdk.models.requests.CreateConnectedAccountRequest
import com.telmetia.accesssdk.models.requests.RetrieveConnectAccountRequest
import com.telmetia.accesssdk.models.responses.CreateConnectedAccountResponse
import com.telmetia.accesssdk.utilities.StringHelper.Companion.getString
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R
import retrofit2.Call
import retrofit2.Response
import retrofit2.awaitResponse
import java.net.HttpURLConnection

/**
 * enrollmentService is nullable and mutable because each method clears it after use.
 * sdkConfiguration is read on every call, so each new service is built from the hubConfiguration
 * current at that moment.
 */
class EnrollmentProvider(private var enrollmentService: EnrollmentService? = null, private var sdkConfiguration: SDKConfiguration): EnrollmentProvidable {
    override suspend fun registerDevice(registerDeviceRequest: RegisterDeviceMAHWebRequest): RegisterDeviceMAHResponse {
        // The service is built outside the try block, so an exception from getServiceInstance or
        // the cast reaches the caller unwrapped and leaves enrollmentService unchanged.
        val service = enrollmentService ?: MAHAPIService.getServiceInstance(
            AlSdkEnvironment.current,
            EnrollmentService::class.java, sdkConfiguration.hubConfiguration) as EnrollmentService

        return try {
            AlLog.d("Attempting to register device with a hubConfiguration: ${sdkConfiguration.hubConfiguration}")
            // No device id is known before the first registration.
            AlLog.d("and a device id: ${runCatching { sdkConfiguration.hubConfiguration.deviceID }.getOrNull()}")

            val call: Call<RegisterDeviceMAHResponse> = service.registerDevice(registerDeviceRequest)

            // awaitResponse suspends until the exchange finishes and returns the Response even for
            // non-2xx statuses. Only transport or conversion failures throw, and those land in the
            // generic catch branch.
            val response: Response<RegisterDeviceMAHResponse> = call.awaitResponse()

            // Retrofit leaves body() null for any non-2xx status and also for a 2xx with no
            // content. So a 404 gets the 404 strings, while a 204 falls to errorMapping's
            // unknown-code branch.
            return if (response.body() == null) {
                // The field is cleared before throwing, and the MobileAccessException branch
                // clears it again, so it is null however the method leaves the try block.
                enrollmentService = null
                // The MobileAccessException branch below passes the status-specific exception on
                // as it is.
                throw errorMapping(response.code())
            } else {
                AlLog.d("Publishing device id of: ${response.body()?.id}")
                enrollmentService = null
                response.body()!!
            }
        } catch (e: MobileAccessException) {
            // This branch comes before the generic one so the exception from errorMapping above
            // keeps its status-specific description, reason and suggestion.
            AlLog.e(e, "MAH returned an error status while registering device")

            enrollmentService = null
            throw e

        } catch (e: Exception) {
            // Anything else, such as an IOException from awaitResponse, is wrapped with the
            // original as its cause. This means callers only see MobileAccessException for
            // failures raised inside the try block.
            val operationException = MobileAccessException(e, MobileAccessExceptionType.OPERATION_FAILED,
                getString(R.string.register_device_failed_error_description),
                getString(R.string.register_device_failed_failure_reason),
                getString(R.string.re_enroll_device_recovery_suggestion)
            )

            AlLog.e(operationException,
                "Generic exception occurred while awaiting response while registering device"
            )

            enrollmentService = null
            throw operationException
        }
    }

    override suspend fun createAccount(): CreateAccountMAHResponse {
      val service = enrollmentService ?: MAHAPIService.getServiceInstance(
          AlSdkEnvironment.current,
          EnrollmentService::class.java, sdkConfiguration.hubConfiguration) as EnrollmentService

      return try {
          AlLog.d("Attempting create account with hubConfiguration of: ${sdkConfiguration.hubConfiguration}")
          // Unlike registerDevice, deviceID is read here without runCatching. If that read throws,
          // the generic branch reports it as a create-account failure.
          AlLog.d("and device id of: ${sdkConfiguration.hubConfiguration.deviceID}")

          val call: Call<CreateAccountMAHResponse> = service.createAccount()

          val response: Response<CreateAccountMAHResponse> = call.awaitResponse()

          if(response.body() == null) {
            enrollmentService = null
              // As in registerDevice, the MobileAccessException branch passes this on as it is.
              throw errorMapping(response.code())
          } else {
              enrollmentService = null
              response.body()!!
          }

      } catch (e: MobileAccessException) {
          // The log is written here and the exception is rethrown unchanged. The status code
          // itself was already logged by errorMapping.
          AlLog.e(e, "MAH returned an error status while creating account")

          enrollmentService = null
          throw e
      } catch (e: Exception) {
          // The description and reason are specific to create-account, but the recovery suggestion
          // is the same re-enroll string the other three operations use.
          val operationException = MobileAccessException(e, MobileAccessExceptionType.OPERATION_FAILED,
              getString(R.string.create_account_failed_error_description),
              getString(R.string.create_account_failed_failure_reason),
              getString(R.string.re_enroll_device_recovery_suggestion)
          )

          AlLog.e(operationException, "Generic exception occurred while creating account")

          enrollmentService = null
          throw operationException
      }
    }

    override suspend fun createConnectedAccount(request: CreateConnectedAccountRequest): CreateConnectedAccountResponse {
        val service = enrollmentService ?: MAHAPIService.getServiceInstance(
            AlSdkEnvironment.current,
            EnrollmentService::class.java, sdkConfiguration.hubConfiguration) as EnrollmentService

        return try {
            // The account ID and integration ID are passed as separate arguments. Only the ID
            // token is wrapped in the CreateConnectedAccountMAHWebRequest object.
            val call: Call<CreateConnectedAccountMAHResponse> = service.createConnectedAccount(
                request.account.accountID,
                request.integrationId,
                CreateConnectedAccountMAHWebRequest(request.idToken))

            val response: Response<CreateConnectedAccountMAHResponse> = call.awaitResponse()

            if(response.body() == null) {
                enrollmentService = null
                // Passed on as it is by the MobileAccessException branch below.
                throw errorMapping(response.code())
            } else {
                enrollmentService = null
                // Only these four fields of the MAH response are carried into the SDK's
                // ConnectedAccountCore.
                CreateConnectedAccountResponse(
                    ConnectedAccountCore(
                        response.body()!!.id,
                        response.body()!!.integrationDisplayName,
                        response.body()!!.assignmentIdentity,
                        response.body()!!.integrationID
                    )
                )
            }

        } catch (e: MobileAccessException) {
            // The exception from errorMapping reaches the caller with its status-specific strings.
            enrollmentService = null
            throw e
        } catch (e: Exception) {
            // Unlike registerDevice and createAccount, neither catch branch here logs. For a
            // failed status, the only log line is the one written in errorMapping.
            enrollmentService = null
            throw MobileAccessException(e, MobileAccessExceptionType.OPERATION_FAILED,
                getString(R.string.create_connected_account_failed_error_description),
                getString(R.string.create_connected_account_failed_failure_reason),
                getString(R.string.re_enroll_device_recovery_suggestion)
            )
        }
    }

    override suspend fun retrieveConnectedAccount(retrieveConnectAccountRequest: RetrieveConnectAccountRequest): RetrieveConnectedAccountMAHResponse {
        val service = enrollmentService ?: MAHAPIService.getServiceInstance(
            AlSdkEnvironment.current,
            EnrollmentService::class.java, sdkConfiguration.hubConfiguration) as EnrollmentService

        return  try {
            // Both IDs come straight from the request. The MAH response is returned as received,
            // unlike createConnectedAccount, which maps it into SDK types.
            val call: Call<RetrieveConnectedAccountMAHResponse> = service.retrieveConnectedAccount(
                retrieveConnectAccountRequest.accountId,
                retrieveConnectAccountRequest.connectedAccountId)

            val response: Response<RetrieveConnectedAccountMAHResponse> = call.awaitResponse()

            if(response.body() == null) {
                enrollmentService = null
                // Passed on as it is by the MobileAccessException branch below.
                throw errorMapping(response.code())
            } else {
                enrollmentService = null
                response.body()!!
            }

        } catch (e: MobileAccessException) {
            enrollmentService = null
            throw e
        } catch (e: Exception) {
            enrollmentService = null
            // A missing body never reaches this branch, because the exception from errorMapping is
            // caught and rethrown by the branch above.
            throw MobileAccessException(e, MobileAccessExceptionType.OPERATION_FAILED,
                getString(R.string.retrieve_connected_account_failed_error_description),
                getString(R.string.retrieve_connected_account_failed_failure_reason),
                getString(R.string.re_enroll_device_recovery_suggestion)
            )
        }
    }
    // Maps an HTTP status code returned by MAH to an enrollment exception
    private fun errorMapping(errorCode: Int): MobileAccessException {

        // Every code reaching this function is logged, including 2xx codes that arrive here only
        // because the body was empty.
        AlLog.e("Received an error code from MAH of $errorCode during enrollment process")

        // Only the three strings differ between branches. Every result has type OPERATION_FAILED
        // and a fresh empty Exception as its cause, since a status code has no underlying
        // throwable. The function returns the exception instead of throwing it, so each caller
        // throws it inside its own try and its MobileAccessException branch passes it on.
        when(errorCode) {
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                return MobileAccessException(Exception(), MobileAccessExceptionType.OPERATION_FAILED,
                    getString(R.string.mah_400_error_code_enrollment_error_description),
                    getString(R.string.mah_400_error_code_enrollment_failure_reason),
                    getString(R.string.mah_400_error_code_enrollment_recovery_suggestion)
                )
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                return MobileAccessException(Exception(), MobileAccessExceptionType.OPERATION_FAILED,
                    getString(R.string.mah_401_error_code_enrollment_error_description),
                    getString(R.string.mah_401_error_code_enrollment_failure_reason),
                    getString(R.string.mah_401_error_code_enrollment_recovery_suggestion)
                )
            }
            HttpURLConnection.HTTP_FORBIDDEN -> {
                return MobileAccessException(Exception(), MobileAccessExceptionType.OPERATION_FAILED,
                    getString(R.string.mah_403_error_code_enrollment_error_description),
                    getString(R.string.mah_403_error_code_enrollment_failure_reason),
                    getString(R.string.mah_403_error_code_enrollment_recovery_suggestion)
                )
            }
            HttpURLConnection.HTTP_NOT_FOUND -> {
                return MobileAccessException(Exception(), MobileAccessExceptionType.OPERATION_FAILED,
                    getString(R.string.mah_404_error_code_enrollment_error_description),
                    getString(R.string.mah_404_error_code_enrollment_failure_reason),
                    getString(R.string.mah_404_error_code_enrollment_recovery_suggestion)
                )
            }
            HttpURLConnection.HTTP_CONFLICT -> {
                return MobileAccessException(Exception(), MobileAccessExceptionType.OPERATION_FAILED,
                    getString(R.string.mah_409_error_code_error_description),
                    getString(R.string.mah_409_error_code_failure_reason),
                    getString(R.string.mah_409_error_code_recovery_suggestion)
                )
            }
            // 415 and 500 pair their own description and reason with the default recovery
            // suggestion, not the re-enroll suggestion used by the else branch.
            HttpURLConnection.HTTP_UNSUPPORTED_TYPE -> {
                return MobileAccessException(Exception(), MobileAccessExceptionType.OPERATION_FAILED,
                    getString(R.string.mah_415_error_code_enrollment_error_description),
                    getString(R.string.mah_415_error_code_failure_reason),
                    getString(R.string.default_recovery_suggestion)
                )
            }
            HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                return MobileAccessException(Exception(), MobileAccessExceptionType.OPERATION_FAILED,
                    getString(R.string.mah_500_error_code_enrollment_error_description),
                    getString(R.string.mah_500_error_code_enrollment_failure_reason),
                    getString(R.string.default_recovery_suggestion)
                )
            }
            else -> {
                // This covers every code not matched above, such as 429, 502, or a 204 that
                // arrived without a body.
                return MobileAccessException(Exception(), MobileAccessExceptionType.OPERATION_FAILED,
                    getString(R.string.mah_unknown_error_code_enrollment_error_description),
                    getString(R.string.mah_unknown_error_code_enrollment_failure_reason),
                    getString(R.string.re_enroll_device_recovery_suggestion)
                )
            }
        }
    }
}
