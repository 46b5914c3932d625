package com.norvevik.mobileaccesscore;

/**
 * An error reported to the caller: its "area-number" code, the en-US message, the message in the device language and the cause, if any.
 */
public class OpenpathError {
    public final String code;
    public final String message;
    public final String localizedMessage;
    public final Exception exception;

    public OpenpathError(String code, String message, String localizedMessage, Exception exception) {
        this.code = code;
        this.message = message;
        this.localizedMessage = localizedMessage;
        this.exception = exception;
    }
}
