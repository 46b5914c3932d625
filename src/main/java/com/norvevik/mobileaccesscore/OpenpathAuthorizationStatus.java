package com.norvevik.mobileaccesscore;

/**
 * A permission ("bluetooth", "location", "microphone") and its state: 1 granted, -1 not granted.
 */
public class OpenpathAuthorizationStatus {
    public final String permission;
    public final int status;

    public OpenpathAuthorizationStatus(String permission, int status) {
        this.permission = permission;
        this.status = status;
    }
}
