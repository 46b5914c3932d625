package com.norvevik.mobileaccesscore;

/**
 * The answer to a request; error is null on success.
 */
public class OpenpathResponse {
    public final OpenpathError error;

    public OpenpathResponse() {
        this(null);
    }

    public OpenpathResponse(OpenpathError error) {
        this.error = error;
    }
}
