package com.norvevik.mobileaccesscore;

/**
 * A key store or certificate step of TitaniumSecurity failed.
 */
class TitaniumSecurityException extends Exception {
    TitaniumSecurityException(String message) {
        super(message);
    }

    TitaniumSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
