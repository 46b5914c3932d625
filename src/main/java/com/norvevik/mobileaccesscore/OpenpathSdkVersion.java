/*
 * Either a version string or an error: the success constructor leaves error null, and the error
 * constructor sets version null.
 */
package com.norvevik.mobileaccesscore;

/**
 * The version of the access core.
 */
public class OpenpathSdkVersion extends OpenpathResponse {
    public final String version;

    public OpenpathSdkVersion(String version) {
        this.version = version;
    }

    public OpenpathSdkVersion(OpenpathError error) {
        super(error);
        this.version = null;
    }
}
