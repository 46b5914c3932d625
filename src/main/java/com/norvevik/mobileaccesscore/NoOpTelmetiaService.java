package com.norvevik.mobileaccesscore;

import android.app.Application;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every method does nothing. Listeners are never invoked, so a caller waiting on a callback gets
 * none.
 */
class NoOpTelmetiaService implements ITitaniumTelmetiaService {

    @Override
    public void init() {

    }

    @Override
    public void clean() {

    }

    @Override
    public void configureMobileAccessSDK(Application context, String cacheDir, ConfigureSDKResultListener listener) {

    }

    @Override
    public void searchForDevice(String serialNumber, DeviceSearchListener listener) {

    }

    @Override
    public void authenticateWithMobileAccessSDK(String enrollmentToken, String deviceToken, String cacheDir, String deviceId, EnrollDeviceResultListener listener) {

    }

    @Override
    public void fetchRights(FetchRightsResultListener fetchRightsListener) {

    }

    @Override
    public void rehydrateRightsAndCredentials(String cacheDir, RehydrateRightsAndCredentialsListener rrcListener) {

    }

    @Override
    public void fetchAccessPayload(String lockId, FetchCredentialResultListener listener) {

    }

    @Override
    public HashMap getTokens(JSONObject jsonObject, String cacheDir, String key, String keyId, String deviceId, String createdAt) {

        // Callers must handle null; no token map is ever built here.
        return null;
    }

    @Override
    public void gainAccess(String action, String source, String jobId, GainAccessRequestListener listener) {

    }

    @Override
    public void cloudUnlock(String jobId, int tr1Quantifier, int tr2Quantifier, int tr3Quantifier, String outputGpios, String actionGpios, ITitaniumNetworkService networkHandler, CloudUnlockRequestListener listener) {

    }

    @Override
    public boolean shouldProvisionTelmetia(JSONObject readerParam) {
        // Always false, so no reader is ever provisioned through this service.
        return false;
    }

    @Override
    public boolean isLockOffline(JSONObject lockDoc) {
        // Always false: no lock is ever reported offline.
        return false;
    }

    @Override
    public void close() {

    }

}
