/*
 * Helium response that hands the code and body unchanged to HeliumResponse.
 */
package com.norvevik.mobileaccesscore;

class TitaniumNetworkHeliumResponse extends HeliumResponse {
    public TitaniumNetworkHeliumResponse(int responseCode, String body) {
        super(responseCode, body);
    }
}
