package com.telmetia.accesssdk.models

/**
 * Data type of returned object from the pseudo static JWT.digestJWT() function.
 *
 * @property claims
 * JWT claims found in the JWT as parsed by digestJWT().
 */
data class ParsedJWT constructor(val claims: Map<UShort,String?>)
