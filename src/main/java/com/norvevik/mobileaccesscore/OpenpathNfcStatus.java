package com.norvevik.mobileaccesscore;

/**
 * NFC hardware, card emulation (HCE) and whether NFC is on; or the error that kept them from being read.
 */
public class OpenpathNfcStatus extends OpenpathResponse {
    public final boolean hasNfc;
    public final boolean hasHce;
    public final boolean isNfcOn;

    public OpenpathNfcStatus(boolean hasNfc, boolean hasHce, boolean isNfcOn) {
        this.hasNfc = hasNfc;
        this.hasHce = hasHce;
        this.isNfcOn = isNfcOn;
    }

    public OpenpathNfcStatus(OpenpathError error) {
        super(error);
        this.hasNfc = false;
        this.hasHce = false;
        this.isNfcOn = false;
    }
}
