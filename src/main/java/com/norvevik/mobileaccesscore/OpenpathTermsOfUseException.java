package com.norvevik.mobileaccesscore;

/**
 * A terms-of-use file or record could not be read, fetched or changed.
 */
public class OpenpathTermsOfUseException extends Exception {
    public OpenpathTermsOfUseException(String message) {
        super(message);
    }
}
