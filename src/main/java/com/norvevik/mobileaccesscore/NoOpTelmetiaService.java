/*
 * Implements the access service interface with every method doing nothing. Void methods return
 * without calling their listeners, getTokens returns null, and both boolean checks return false.
 */
package com.norvevik.mobileaccesscore;

import android.app.Application;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A caller that waits for a listener callback (configure, search, authenticate, fetch, gain
 * access, cloud unlock) never gets one from this class.
 */
class NoOpTelmetiaService implements ITitaniumTelmetiaService {

    @Override
    public void init() {

    }

    @Override
    public void clean() {

    }

    @Override
    public void configureMobileAccessSDK(Application application, String subscriptionKeyUUID, ConfigureSDKResultListener listener) {

    }

    @Override
    public void searchForDevice(String lockId, DeviceSearchListener listener) {

    }

    @Override
    public void authenticateWithMobileAccessSDK(String userOpal, String idToken, String accessToken, String integrationId, EnrollDeviceResultListener listener) {

    }

    @Override
    public void fetchRights(FetchRightsResultListener listener) {

    }

    @Override
    public void rehydrateRightsAndCredentials(String accessToken, RehydrateRightsAndCredentialsListener listener) {

    }

    @Override
    public void fetchAccessPayload(String bleRightId, FetchCredentialResultListener listener) {

    }

    /**
     * Returns null rather than an empty map, so any caller reading tokens from the result must
     * null-check it first.
     */
    @Override
    public HashMap getTokens(JSONObject credential, String idTokenKey, String accessRightsTokenKey, String credentialIdExtKey, String subscriptionKeyKey, String integrationIdKey) {

        return null;
    }

    @Override
    public void gainAccess(String rightId, String payload, String lockId, GainAccessRequestListener listener) {

    }

    @Override
    public void cloudUnlock(String environment, int entryId, int userId, int mobileId, String base64ProxProof, String base64Certificate, ITitaniumNetworkService networkService, CloudUnlockRequestListener listener) {

    }

    /**
     * Always false, so no credential is ever reported as needing provisioning.
     */
    @Override
    public boolean shouldProvisionTelmetia(JSONObject credential) {
        return false;
    }

    /**
     * Always false, so every entry is reported as not offline.
     */
    @Override
    public boolean isLockOffline(JSONObject entry) {
        return false;
    }

    @Override
    public void close() {

    }

}
