/*
 * Wraps a NetworkResponse whose JSON body carries intCode, intCodeName and message fields, read on
 * demand.
 */
package com.norvevik.mobileaccesscore;

public class TitaniumNetworkOzoneResponse extends NetworkResponse {
    private int intCode;
    private String intCodeName;
    private String message;

    private final String responseType = "OzoneResponse";

    /**
     * Each getter reads the body again on every call and caches the value in its field. optInt
     * gives 0 when the key is missing, and if getBody throws, the last cached value is returned,
     * which is 0 or null at first.
     */
    public int getIntCode() {
        try {
            intCode = getBody().optInt("intCode");
        } catch (Exception ex) {
            OpenpathLogging.e("got error getting intCode", ex);
        };
        return intCode;
    }

    public String getIntCodeName() {
        try {
            intCodeName = getBody().optString("intCodeName");
        } catch (Exception ex) {
            OpenpathLogging.e("got error getting intCodeName", ex);
        };
        return intCodeName;
    }

    public String getMessage() {
        try {
            message = getBody().optString("message");
        } catch (Exception ex) {
            OpenpathLogging.e("got error getting message", ex);
        };
        return message;
    }

    public TitaniumNetworkOzoneResponse(int code, String body) {
        super(code, body);
    }
}
