package com.telmetia.accesssdk.actions

import com.telmetia.accesshub.api.MAHAPIService
import com.telmetia.accesshub.models.GetRightsMAHResponse
import com.telmetia.accesshub.services.RightsService
import com.telmetia.accesssdk.configuration.SDKConfiguration
import com.telmetia.accesssdk.enums.AlSdkEnvironment
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.RightsProvidable
import com.telmetia.accesssdk.models.BLEConnectedAccountRight
import com.telmetia.accesssdk.models.BLERight
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R
import kotlinx.coroutines.sync.Mutex
import retrofit2.Response
import retrofit2.awaitResponse
import java.net.HttpURLConnection
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * This class allows for retrieving the connected key id with the associated rights data.
 *
 * @property sdkConfiguration The configuration of the SDK.
 */
internal class RightsProvider(private val sdkConfiguration: SDKConfiguration) : RightsProvidable {

    /**
     * This companion object contains non-member constants.
     */
    companion object {
        /**
         * This is a constant representing an ISO-8601 date/time format.
         */
        val ISO_8601_FORMAT: String = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    }

    /**
     * This is a class that allows for synchronizing an object globally. It has a queue for the other threads
     * to use while waiting to get the lock. Please use the [Mutex.withLock] helper method instead of calling
     * [Mutex.lock] / [Mutex.unlock] methods manually to reduce the [kotlinx.coroutines.CancellationException]
     * and deadlocks.
     */
    private val mutex = Mutex()

    /**
     * Calls are serialized by the mutex, so concurrent callers wait for the whole network round
     * trip of the call ahead of them, not just for local work.
     */
    @Throws(MobileAccessException::class)
    override suspend fun retrieveRights(accountID: UUID): Array<BLEConnectedAccountRight> {
        // Make sure that the first coroutine to reach here locks
        // and all others wait until the lock has been released to
        // prevent concurrency and parallelism issues.
        mutex.lock()

        // The lock is taken before the try, so the finally only unlocks a mutex this coroutine
        // holds; if lock() is cancelled, nothing runs here and nothing is unlocked.
        try {
            // Try to get the rights from the server using the configured environment.
            // This instance needs to be generated each time based
            // on the configured hub just in case it changed in the
            // sdkConfiguration.
            val rightsService = MAHAPIService.getServiceInstance(
                serviceClass = RightsService::class.java,
                alSdkEnvironment = AlSdkEnvironment.current,
                hubConfiguration = sdkConfiguration.hubConfiguration
            ) as RightsService
            // Retrofit returns a null body for any non-2xx status, and that leads to errorMapping
            // below. A 2xx response with no body, such as 204, also has a null body and reaches
            // the "else" branch.
            val rightsResponse: Response<Array<GetRightsMAHResponse>> = rightsService.accessRights(
                accountId = accountID
            ).awaitResponse()

            // Try to extract the rights, and throw a mapped exception if the response code indicates a failure.
            val rights: Array<GetRightsMAHResponse> = rightsResponse.body() ?: throw errorMapping(rightsResponse.code())

            // One timestamp is shared by every right in this batch and is taken after the response
            // arrives. The format is yyyy-MM-dd'T'HH:mm:ss.SSS followed by "Z", because XXX prints
            // "Z" for a zero UTC offset. A new SimpleDateFormat is built on each call, so no
            // formatter instance is shared between threads.
            val rightCreationDate: String = Date().dateToISO()

            // Rights without "BLE_Platinum" in payloadTypes are dropped. If none match, an empty
            // array is returned rather than an error. Null attributes become an empty map, so
            // BLERight never receives null.
            return rights.filterRightsByType().map() { rightResponse ->
                BLEConnectedAccountRight(
                    connectedAccountID = rightResponse.connectedAccountId,
                    bleRight = BLERight(
                        id = rightResponse.id,
                        attributes = rightResponse.attributes ?: emptyMap(),
                        iso8601DownloadTimestamp = rightCreationDate
                    )
                )
            }.toTypedArray()
        } catch (e: MobileAccessException) {
            // The mapped exception from errorMapping reaches the caller as it is.
            throw e
        } catch (e: Exception) {
            // A failure has occurred. Add it to the log.
            AlLog.e("Failed to retrieve rights from server")

            // Throw a mapped exception.
            throw MobileAccessException(
                underlyingException = e,
                type = MobileAccessExceptionType.OPERATION_FAILED,
                errorDescription = StringHelper.getString(R.string.retrieve_ble_rights_failed_error_description),
                failureReason = StringHelper.getString(R.string.retrieve_rights_from_server_failed_failure_reason),
                recoverySuggestion = StringHelper.getString(R.string.default_recovery_suggestion)
            )
        } finally {
            // Unlock the mutex.
            mutex.unlock()
        }
    }

    /**
     * This is a method that converts the date into an [ISO_8601_FORMAT] String.
     *
     * @return The passed in date as an ISO string.
     */
    private fun Date.dateToISO(): String {
        // Get a standardized date formatter.
        val dateFormatter: DateFormat = SimpleDateFormat(ISO_8601_FORMAT, Locale.US)

        // Ensure the date formatter uses a UTC TimeZone.
        dateFormatter.timeZone = TimeZone.getTimeZone("UTC")

        // Return the formatted date.
        return dateFormatter.format(this)
    }

    /**
     * This method filters the rights by the type Platinum.
     */
    private fun Array<GetRightsMAHResponse>.filterRightsByType(): Array<GetRightsMAHResponse> {
        // The match uses the literal "BLE_Platinum" as written, so a server value with different
        // spelling or case is filtered out.
        return this.filter {
            it.payloadTypes.contains("BLE_Platinum")
        }.toTypedArray()
    }

    /**
     * This method creates and returns a MobileAccessException based
     * on the passed in error code.
     *
     * @param errorCode The error code received from the MAH server.
     *
     * @return A MobileAccessException that describes the MAH error.
     */
    private fun errorMapping(errorCode: Int): MobileAccessException {
        // We received an error code from the MAH. We need to log that and return
        // a MobileAccessException describing the error to the calling application.
        AlLog.e("Received an error code of $errorCode from MAH during the rights process")

        // Return the MobileAccessException mapping of
        // the error code received from MAH.
        return when (errorCode) {
            // Every status maps to OPERATION_FAILED, and only the strings differ. The underlying
            // exception is an empty Exception because an HTTP status carries no throwable. Only
            // 400, 401, 403, 404, 415 and 500 have their own messages; any other code, including
            // 502 or 204, takes "else".
            HttpURLConnection.HTTP_BAD_REQUEST -> MobileAccessException(
                underlyingException = Exception(),
                type = MobileAccessExceptionType.OPERATION_FAILED,
                errorDescription = StringHelper.getString(R.string.mah_400_error_code_rights_error_description),
                failureReason = StringHelper.getString(R.string.mah_400_error_code_generic_failure_reason),
                recoverySuggestion = StringHelper.getString(R.string.format_failure_retry_rights_recovery_suggestion)

            )
            HttpURLConnection.HTTP_UNAUTHORIZED -> MobileAccessException(
                underlyingException = Exception(),
                type = MobileAccessExceptionType.OPERATION_FAILED,
                errorDescription = StringHelper.getString(R.string.mah_401_error_code_rights_error_description),
                failureReason = StringHelper.getString(R.string.mah_401_error_code_generic_failure_reason),
                recoverySuggestion = StringHelper.getString(R.string.format_failure_retry_rights_recovery_suggestion)

            )
            // Unlike 400, 401 and 404, a 403 has its own recovery suggestion instead of the shared
            // format/retry one.
            HttpURLConnection.HTTP_FORBIDDEN -> MobileAccessException(
                underlyingException = Exception(),
                type = MobileAccessExceptionType.OPERATION_FAILED,
                errorDescription = StringHelper.getString(R.string.mah_403_error_code_rights_error_description),
                failureReason = StringHelper.getString(R.string.mah_403_error_code_generic_failure_reason),
                recoverySuggestion = StringHelper.getString(R.string.mah_403_error_code_rights_recovery_suggestion)
            )
            HttpURLConnection.HTTP_NOT_FOUND -> MobileAccessException(
                underlyingException = Exception(),
                type = MobileAccessExceptionType.OPERATION_FAILED,
                errorDescription = StringHelper.getString(R.string.mah_404_error_code_rights_error_description),
                failureReason = StringHelper.getString(R.string.mah_404_error_code_generic_failure_reason),
                recoverySuggestion = StringHelper.getString(R.string.format_failure_retry_rights_recovery_suggestion)
            )
            HttpURLConnection.HTTP_UNSUPPORTED_TYPE -> MobileAccessException(
                underlyingException = Exception(),
                type = MobileAccessExceptionType.OPERATION_FAILED,
                errorDescription = StringHelper.getString(R.string.mah_415_error_code_rights_error_description),
                failureReason = StringHelper.getString(R.string.mah_415_error_code_failure_reason),
                recoverySuggestion = StringHelper.getString(R.string.mah_415_error_code_rights_recovery_suggestion)
            )
            // 500 and unknown codes share the retry recovery suggestion.
            HttpURLConnection.HTTP_INTERNAL_ERROR -> MobileAccessException(
                underlyingException = Exception(),
                type = MobileAccessExceptionType.OPERATION_FAILED,
                errorDescription = StringHelper.getString(R.string.mah_500_error_code_rights_error_description),
                failureReason = StringHelper.getString(R.string.mah_500_error_code_rights_failure_reason),
                recoverySuggestion = StringHelper.getString(R.string.retry_rights_operation_recovery_suggestion)
            )
            else -> MobileAccessException(
                underlyingException = Exception(),
                type = MobileAccessExceptionType.OPERATION_FAILED,
                errorDescription = StringHelper.getString(R.string.mah_unknown_error_code_rights_error_description),
                failureReason = StringHelper.getString(R.string.mah_unknown_error_code_rights_failure_reason),
                recoverySuggestion = StringHelper.getString(R.string.retry_rights_operation_recovery_suggestion)
            )
        }
    }
}
