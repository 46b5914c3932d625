package com.telmetia.accesssdk.utilities

import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.models.JWTClaim
import com.telmetia.accesssdk.models.JWTPart
import com.telmetia.accesssdk.models.ParsedJWT
import com.telmetia.logging.AlLog
import com.google.gson.Gson
import com.norvevik.mobileaccess.telmetia.R
import org.apache.commons.codec.binary.Base64

/**
 * Manages parsing JWT access tokens
 */
class JWTUtility {
    /**
     * claimsNames is the only link from JWTClaim flags to JSON keys, so a requested flag that is
     * not listed here is never parsed.
     */
    companion object {
        /**
         * Name of JWT subject claim
         */
        val jwtSubjectClaimName = "sub"

        /**
         * Name of JWT email claim
         */
        val jwtEmailClaimName = "email"

        /**
         * Name of JWT integration ID claim
         */
        val jwtIntegrationIDClaimName = "https://api.telmetia.com/integrationId"

        /**
         * Describes the mapping of the Bitfield flags used to determine which claims are requested to their string values
         */
        val claimsNames: Map<UShort, String> = mapOf(
            Pair(JWTClaim.subjectClaim.value, jwtSubjectClaimName),
            Pair(JWTClaim.emailClaim.value, jwtEmailClaimName),
            Pair(JWTClaim.integrationIdClaim.value, jwtIntegrationIDClaimName)
        )

        /**
         * The number of string components that should occur in a JWT Token
         */
        val JWTTokenPartCount = 3

        /**
         * Parse the claims from the JWT token.
         *
         * @param token A string containing a base 64 encoded JWT token
         * @param requestedClaims A Bitfield of claims to be parsed from the JWT token
         * @throws [Exception] If there was a problem parsing the desired claims from the supplied token
         * @return A ParsedJWT containing the requested claims
         */
        fun parseClaims(token: String, requestedClaims: UShort): ParsedJWT {
            // Kotlin's split with a String delimiter is literal, not a regex, so this splits on
            // dots. An empty token gives one part and fails the count check.
            val jwtParts = token.split(".")

            // Exactly three parts are accepted, so "a.b.c.d" is rejected. "a.b." still passes with
            // an empty last part, which is not decoded here.
            if (jwtParts.size != JWTTokenPartCount) {
                val cause = Exception();
                val exception = MobileAccessException(
                    type = MobileAccessExceptionType.FAILED_TO_DESERIALIZE_MODEL,
                    underlyingException = cause,
                    failureReason = StringHelper.getString(R.string.malformed_jwt_token_failure_reason),
                    errorDescription = StringHelper.getString(R.string.parse_jwt_failed_error_description),
                    recoverySuggestion = StringHelper.getString(R.string.default_recovery_suggestion)
                )
                AlLog.e(exception, "The SDK was unable to parse a provided JWT Token")
                throw exception
            }

            // Every exception in this block is caught below and replaced with the claim-parse
            // failure, including those thrown by decodePart or the JSON step. Callers only ever
            // see that failure reason.
            return try {
                val decodedJsonJwtPayload = decodePart(
                    requestedPart = JWTPart.payload,
                    tokenParts = jwtParts.toTypedArray()
                )

                // Assigned only in the try below; its catch always throws, so the value is set
                // before use.
                lateinit var rawJSONClaims: Map<String, String>
                try {
                    val gson = Gson()
                    // A JSON null payload makes the map null, and the !! then throws into the
                    // catch. A payload that is not a JSON object also lands there. A missing "sub"
                    // becomes the text "null", and a missing email or integration id becomes "".
                    // Gson reads untyped numbers as Double, so a numeric claim arrives as text
                    // like "42.0".
                    @Suppress("UNCHECKED_CAST")
                    val parsedObjectAsMap = gson.fromJson(decodedJsonJwtPayload, Map::class.java) as Map<String, Any?>?

                    rawJSONClaims = mapOf(
                        Pair(jwtSubjectClaimName, parsedObjectAsMap!![jwtSubjectClaimName].toString()),
                        Pair(jwtIntegrationIDClaimName, (parsedObjectAsMap[jwtIntegrationIDClaimName] ?: "").toString()),
                        Pair(jwtEmailClaimName, (parsedObjectAsMap[jwtEmailClaimName] ?: "").toString())
                    )
                } catch (e: Exception) {
                    val cause = Exception();
                    val exception = MobileAccessException(
                        type = MobileAccessExceptionType.FAILED_TO_DESERIALIZE_MODEL,
                        underlyingException = cause,
                        failureReason = StringHelper.getString(R.string.convert_decoded_jwt_to_json_failed_failure_reason),
                        errorDescription = StringHelper.getString(R.string.parse_jwt_failed_error_description),
                        recoverySuggestion = StringHelper.getString(R.string.default_recovery_suggestion)
                    )
                    AlLog.e(exception, "The SDK was unable to convert a decoded JWT token part into JSON")
                    throw exception
                }

                val claims = mutableMapOf<UShort, String?>()
                // A claim is kept only when all of its flag bits are set in requestedClaims.
                // Requested claims absent from the token map to null, and unrequested ones are
                // left out. A requestedClaims of 0 yields an empty map.
                claimsNames.forEach { claimNameDeclaration ->
                    if ((requestedClaims and claimNameDeclaration.key) == claimNameDeclaration.key) {
                        claims[claimNameDeclaration.key] = parseClaimValue(
                            claimsValueFromJson = rawJSONClaims[claimNameDeclaration.value]
                        )
                    }
                }

                ParsedJWT(
                    claims = claims
                )
            }
            catch (e: Exception) {
                val cause = Exception();
                val exception = MobileAccessException(
                    type = MobileAccessExceptionType.FAILED_TO_DESERIALIZE_MODEL,
                    underlyingException = cause,
                    failureReason = StringHelper.getString(R.string.jwt_parse_claim_failed_failure_reason),
                    errorDescription = StringHelper.getString(R.string.parse_jwt_failed_error_description),
                    recoverySuggestion = StringHelper.getString(R.string.default_recovery_suggestion)
                )
                AlLog.e(exception, "Encountered an unexpected error while parsing the claim")
                throw exception
            }
        }

        /**
         * Parses an individual claims value from the JSON string. Ensuring that the 'null' string is properly interpreted as a null value
         *
         * @param claimsValueFromJson The value of the claim from the JSON representation of the JWT token
         * @return The value of the claim as expressed in the JWT token. If the JWT token indicates the token is null, then null is returned
         */
        private fun parseClaimValue(claimsValueFromJson: String?): String? {
            // Handles the "null" text produced by toString on a missing value, in any casing, and
            // the "" default used for an absent email or integration id.
            return if (claimsValueFromJson == null || claimsValueFromJson.isEmpty() || claimsValueFromJson.lowercase() == "null") {
                null
            } else {
                claimsValueFromJson
            }
        }

        /**
         * Decode the supplied JWT Token part
         *
         * @param requestedPart The JWT token part to decode
         * @param tokenParts The header, payload and signature components of a JWT token
         * @throws Exception if the JWT token part failed to decode
         * @return The base64 decoded JWT token part
         */
        private fun decodePart(requestedPart: JWTPart, tokenParts: Array<String>): String {
            // requestedPart.value is used as a 1-based position: the part read is at index value -
            // 1, and the size must exceed value.
            val tokenPartToDecode = when {
                tokenParts.size > requestedPart.value -> {
                    padBase64EncodedString(tokenParts[requestedPart.value - 1])
                }
                else -> {
                    val cause = Exception();
                    val exception = MobileAccessException(
                        type = MobileAccessExceptionType.FAILED_TO_DESERIALIZE_MODEL,
                        underlyingException = cause,
                        failureReason = StringHelper.getString(R.string.jwt_improper_element_count_failure_reason),
                        errorDescription = StringHelper.getString(R.string.parse_jwt_failed_error_description),
                        recoverySuggestion = StringHelper.getString(R.string.default_recovery_suggestion)
                    )
                    AlLog.e(exception, "expecting tokenParts to have at least $requestedPart elements, only found ${tokenParts.size} elements")
                    throw exception
                }
            }
            // Padding is added before the character swap, and formatBase64 leaves '=' untouched,
            // so this order does not change the result. The decoded bytes are read as UTF-8.
            return try {
                String(Base64.decodeBase64(formatBase64(tokenPartToDecode).toByteArray(Charsets.UTF_8)), Charsets.UTF_8)
            } catch (e: Exception) {
                val cause = Exception();
                val exception = MobileAccessException(
                    type = MobileAccessExceptionType.FAILED_TO_SERIALIZE_MODEL,
                    underlyingException = cause,
                    failureReason = StringHelper.getString(R.string.malformed_jwt_token_failure_reason),
                    errorDescription = StringHelper.getString(R.string.jwt_encoding_failed_error_description),
                    recoverySuggestion = StringHelper.getString(R.string.default_recovery_suggestion)
                )
                AlLog.e("unable to read base64 encoded token part")
                throw exception
            }
        }

        /**
         * Ensures that the supplied string is padded appropriately for base 64 decoding
         *
         * @param src the string to pad
         * @return The string padded for base 64 decoding
         */
        private fun padBase64EncodedString(src: String): String {
            // Appends as many '=' as the length modulo 4. For example, 22 characters leave a
            // remainder of 2 and become 24. Lengths divisible by 4 are returned unchanged.
            val requiredPadding = src.length.rem(4)
            return if (requiredPadding > 0) {
                src.padEnd(
                    length = src.length + requiredPadding,
                    padChar = '='
                )
            } else {
                src
            }
        }

        /**
         * Formats the supplied base 64 EncodedString for decoding by replacing invalid url encoding characters with their base 64 URI variations
         *
         * @param src The string to sanitize
         * @return the base64 URI sanitized string
         */
        private fun formatBase64(src: String): String {
            // Maps the URL-safe characters '_' and '-' to '/' and '+' so the part decodes with the
            // standard Base64 alphabet.
            return src.replace('_', '/').replace('-', '+')
        }
    }
}
