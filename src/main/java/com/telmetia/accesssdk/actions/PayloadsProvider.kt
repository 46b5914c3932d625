/*
 * Fetches the access payloads for one right from the hub's rights service and turns them into SDK
 * payload objects. retrievePayloads holds a mutex while it builds a web request from the request's
 * metadata, awaits the Retrofit call, and hands a missing body to errorMapping, which picks a
 * localized exception from the HTTP status. Each returned entry is hex-decoded into a
 * NoTourPayload or an AccessPayload according to its type string, and other types are dropped. Any
 * other failure is logged and wrapped in an OPERATION_FAILED exception, while exceptions already
 * of the SDK type pass through unchanged.
 */
package com.telmetia.accesssdk.actions

import com.telmetia.accesshub.api.MAHAPIService
import com.telmetia.accesshub.models.AccessPayloadsMAHResponse
import com.telmetia.accesshub.models.AccessPayloadsMAHWebRequest
import com.telmetia.accesshub.models.AccessPayloadsMAHWebRequestData
import com.telmetia.accesshub.services.RightsService
import com.telmetia.accesssdk.configuration.SDKConfiguration
import com.telmetia.accesssdk.enums.AlSdkEnvironment
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.PayloadsProvidable
import com.telmetia.accesssdk.models.AccessPayload
import com.telmetia.accesssdk.models.NoTourPayload
import com.telmetia.accesssdk.models.Payload
import com.telmetia.accesssdk.models.requests.PayloadsProvidableRequest
import com.telmetia.accesssdk.utilities.StringHelper.Companion.getString
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

import java.net.HttpURLConnection
import java.util.UUID

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.bouncycastle.util.encoders.Hex

import retrofit2.awaitResponse

internal class PayloadsProvider(private val sdkConfiguration: SDKConfiguration) : PayloadsProvidable {

    /**
     * Serializes the calls: a second retrievePayloads on this instance suspends until the first
     * one finishes, so its server requests never overlap.
     */
    private val mutex = Mutex()

    override suspend fun retrievePayloads(request: PayloadsProvidableRequest, accountID: UUID): Array<Payload> {
        mutex.withLock {
            val response: AccessPayloadsMAHResponse
            try {
                // The service is looked up again on every call, using the current environment and
                // the hub configuration. A failed cast is caught by the generic handler below.
                val rightsService = MAHAPIService.getServiceInstance(
                    AlSdkEnvironment.current,
                    RightsService::class.java, sdkConfiguration.hubConfiguration
                ) as RightsService

                // Builds one request entry for each metadata item, in the same order. Empty
                // metadata sends an empty array.
                val webRequests = request.payloadRequestMetadata.map { metadata ->
                    AccessPayloadsMAHWebRequestData(
                        metadata.payloadType,
                        metadata.propertyBag,
                        metadata.payloadArgs
                    )
                }.toTypedArray()

                val call = rightsService.accessPayloads(
                    accountID,
                    request.right.id,
                    AccessPayloadsMAHWebRequest(request.accessToken, webRequests)
                )

                val responseAwait = call.awaitResponse()
                // Retrofit leaves the body null for unsuccessful responses, so the status code
                // chooses the error. A successful response with a null body also ends here and
                // falls to the unknown-error case, for example with code 200.
                if (responseAwait.body() == null) {
                    // The MobileAccessException catch below passes the mapped exception on as it
                    // is.
                    throw errorMapping(responseAwait.code())
                }

                response = responseAwait.body()!!

                val payloads = mutableListOf<Payload>()
                for (payload in response.payloads) {
                    // A NoTour entry needs a deviceId. An entry typed BLE_Platinum_NoTour with a
                    // null deviceId matches neither branch, because its type is not exactly
                    // BLE_Platinum, so it is dropped.
                    val finalPayload = if (payload.payloadType == "BLE_Platinum_NoTour" && payload.deviceId != null) {
                        NoTourPayload(
                            rightID = request.right.id,
                            content = Hex.decode(payload.payload),
                            deviceID = payload.deviceId!! // already verified to be non-null above
                        )
                    } else if (payload.payloadType == "BLE_Platinum") {
                        AccessPayload(
                            rightID = request.right.id,
                            content = Hex.decode(payload.payload)
                        )
                    } else {
                        // Unrecognised types yield null and are skipped below, so the returned
                        // array can be shorter than response.payloads or empty.
                        null
                    }

                    if (finalPayload != null) {
                        payloads.add(finalPayload)
                    }
                }

                return payloads.toTypedArray()
            } catch (exception: MobileAccessException) {
                throw exception
            } catch (exception: Exception) {
                // The log line carries no exception details. The original exception is kept as the
                // cause of the wrapped one.
                AlLog.e("Failed to retrieve payloads from server")
                throw MobileAccessException(exception, MobileAccessExceptionType.OPERATION_FAILED, getString(R.string.retrieve_payloads_from_server_failed_error_description), getString(R.string.retrieve_payloads_from_server_failed_failure_reason), getString(R.string.default_recovery_suggestion))
            }
        }
    }

    /**
     * This function returns a final error response localized based on specific MAH error responses.
     */
    private fun errorMapping(errorCode: Int): MobileAccessException {
        // Every mapped exception has type OPERATION_FAILED and a fresh, empty Exception as its
        // cause. They differ only in their three string resources.
        AlLog.e("Received an error code of $errorCode from MAH during the retrieve payloads process")
        // Codes 400, 401, 403, 404, 415 and 500 get their own texts, and 400, 401 and 404 share
        // one recovery suggestion. Any other code, for example 502, falls to the unknown-error
        // texts with the retry suggestion.
        return when (errorCode) {
            HttpURLConnection.HTTP_FORBIDDEN -> MobileAccessException(
                Exception(),
                MobileAccessExceptionType.OPERATION_FAILED,
                getString(R.string.mah_403_error_code_payloads_error_description),
                getString(R.string.mah_403_error_code_generic_failure_reason),
                getString(R.string.mah_403_error_code_payloads_recovery_suggestion)
            )
            HttpURLConnection.HTTP_INTERNAL_ERROR -> MobileAccessException(
                Exception(),
                MobileAccessExceptionType.OPERATION_FAILED,
                getString(R.string.mah_500_error_code_payloads_error_description),
                getString(R.string.mah_500_error_code_payloads_failure_reason),
                getString(R.string.retry_payloads_operation_recovery_suggestion)
            )
            HttpURLConnection.HTTP_UNSUPPORTED_TYPE -> MobileAccessException(
                Exception(),
                MobileAccessExceptionType.OPERATION_FAILED,
                getString(R.string.mah_415_error_code_payloads_error_description),
                getString(R.string.mah_415_error_code_failure_reason),
                getString(R.string.mah_415_error_code_payloads_recovery_suggestion)
            )
            HttpURLConnection.HTTP_UNAUTHORIZED -> MobileAccessException(
                Exception(),
                MobileAccessExceptionType.OPERATION_FAILED,
                getString(R.string.mah_401_error_code_payloads_error_description),
                getString(R.string.mah_401_error_code_generic_failure_reason),
                getString(R.string.format_failure_retry_payloads_recovery_suggestion)
            )
            HttpURLConnection.HTTP_NOT_FOUND -> MobileAccessException(
                Exception(),
                MobileAccessExceptionType.OPERATION_FAILED,
                getString(R.string.mah_404_error_code_payloads_error_description),
                getString(R.string.mah_404_error_code_generic_failure_reason),
                getString(R.string.format_failure_retry_payloads_recovery_suggestion)
            )
            HttpURLConnection.HTTP_BAD_REQUEST -> MobileAccessException(
                Exception(),
                MobileAccessExceptionType.OPERATION_FAILED,
                getString(R.string.mah_400_error_code_payloads_error_description),
                getString(R.string.mah_400_error_code_generic_failure_reason),
                getString(R.string.format_failure_retry_payloads_recovery_suggestion)
            )
            else -> MobileAccessException(
                Exception(),
                MobileAccessExceptionType.OPERATION_FAILED,
                getString(R.string.mah_unknown_error_code_payloads_error_description),
                getString(R.string.mah_unknown_error_code_payloads_failure_reason),
                getString(R.string.retry_payloads_operation_recovery_suggestion)
            )
        }
    }
}
