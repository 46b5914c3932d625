/*
 * Pulsar response whose constructor passes the response code and body unchanged to PulsarResponse.
 */
package com.norvevik.mobileaccesscore;

class TitaniumNetworkPulsarResponse extends PulsarResponse {

    private final String TAG = "PulsarResponse";

    private String message;
    private String intCodeName;
    private int intCode;

    TitaniumNetworkPulsarResponse(int responseCode, String body){
        super(responseCode, body);
    }
}
