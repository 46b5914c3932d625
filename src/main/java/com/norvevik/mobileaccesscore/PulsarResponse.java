package com.norvevik.mobileaccesscore;

/**
 * A reply from the Pulsar API.
 */
class PulsarResponse extends NetworkResponse {
    PulsarResponse(int responseCode, String body) {
        super(responseCode, body);
    }
}
