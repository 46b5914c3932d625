/*
 * Holds the fields that locate a credential's DESFire application, read key and file, parsed from
 * JSON text.
 */
package com.norvevik.mobileaccesscore.helium;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NFC (DESFire) credential of a provisioned user: the application and file to read.
 */
public class MobileNfcCredential {
    public String appId;
    public int appReadKeyNumber;
    public String appReadKey;
    public int fileNumber;
    public int fileOffset;
    public String fileData;

    public MobileNfcCredential(String appId, int appReadKeyNumber, String appReadKey, int fileNumber, int fileOffset, String fileData) {
        this.appId = appId;
        this.appReadKeyNumber = appReadKeyNumber;
        this.appReadKey = appReadKey;
        this.fileNumber = fileNumber;
        this.fileOffset = fileOffset;
        this.fileData = fileData;
    }

    /**
     * Reads the credential's "mobile" object.
     */
    public static MobileNfcCredential fromJS(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // Every field is optional: missing text reads as empty and missing numbers read as 0, so
        // an absent file number cannot be told apart from file 0.
        return new MobileNfcCredential(obj.optString("appId"), obj.optInt("appReadKeyNumber"), obj.optString("appReadKey"),
                obj.optInt("fileNumber"), obj.optInt("fileOffset"), obj.optString("fileData"));
    }
}
