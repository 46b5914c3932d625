package com.norvevik.mobileaccesscore;

/**
 * A user was unprovisioned (opal, reason code and its description), or the error that stopped it.
 */
public class OpenpathUnprovisionResponse extends OpenpathResponse {
    public final String opal;
    public final int reasonCode;
    public final String description;

    public OpenpathUnprovisionResponse(String opal, int reasonCode, String description) {
        this.opal = opal;
        this.reasonCode = reasonCode;
        this.description = description;
    }

    public OpenpathUnprovisionResponse(OpenpathError error) {
        super(error);
        this.opal = null;
        this.reasonCode = -1;
        this.description = null;
    }
}
