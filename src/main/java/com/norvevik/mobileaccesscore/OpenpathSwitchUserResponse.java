package com.norvevik.mobileaccesscore;

/**
 * The user switched to, or the error that stopped the switch.
 */
public class OpenpathSwitchUserResponse extends OpenpathResponse {
    public String userOpal;

    public OpenpathSwitchUserResponse(String userOpal) {
        this.userOpal = userOpal;
    }

    public OpenpathSwitchUserResponse(OpenpathError error) {
        super(error);
    }

    public void setUserOpal(String userOpal) {
        this.userOpal = userOpal;
    }
}
