package com.telmetia.accesssdk.models

/**
 * Enum for claim data types that are in the JWTCredentialStore.jwtClaims UShort keys.
 */
enum class JWTClaim(val value: UShort)
{
    // The jwtClaims data may contain any of the following constants as the key.  The value associated with the key
    // will be a UTF8 string.

    /**
     * Constant used as the JWTCredentialStore.jwtClaims key that is used to store the JWT subject field.
     */
    subjectClaim(1u),

    /**
     * Constant used as the JWTCredentialStore.jwtClaims key that is used to store the JWT email field.
     */
    emailClaim(2u),

    /**
     * Constant used as the JWTCredentialStore.jwtClaims key that is used to store the integration ID.
     * The integration ID pertains to where the JWT was generated.
     */
    integrationIdClaim(4u)
}
