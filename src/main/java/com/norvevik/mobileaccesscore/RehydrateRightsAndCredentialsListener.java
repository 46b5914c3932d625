package com.norvevik.mobileaccesscore;

/**
 * Callback for the outcome of rehydrating rights and credentials.
 */
public interface RehydrateRightsAndCredentialsListener
{
    /**
     * Success comes in two forms: with rights and credentials JSON, or without.
     */
    void onSuccess(String rightsJson, String credentialsJson);
    void onError();
    void onSuccess();
}
