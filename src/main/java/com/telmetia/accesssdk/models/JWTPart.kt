package com.telmetia.accesssdk.models

/**
 * Identifies which of the 3 available fields in a fully serialized JWT string is being requested.
 */
enum class JWTPart(val value: Int)
{
    /**
     * Identifies the JWTCredentialStore.m_jwt.header property.
     */
    jwtHeader(1),

    /**
     * Identifies the JWTCredentialStore.m_jwt.payload property.
     */
    payload(2),

    /**
     * Identifies the JWTCredentialStore.m_jwt.signature property.
     */
    signature(3)
}
