package com.norvevik.mobileaccesscore;

/**
 * A reply from the Helium API.
 */
class HeliumResponse extends NetworkResponse {
    HeliumResponse(int responseCode, String body) {
        super(responseCode, body);
    }
}
