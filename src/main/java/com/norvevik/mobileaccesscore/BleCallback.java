package com.norvevik.mobileaccesscore;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.HashMap;

import no.nordicsemi.android.ble.callback.FailCallback;

/**
 * A reader's BLE connection under the names the foreground service uses. The reader id is the
 * id the service keys its ACU mappings by.
 */
class BleCallback extends TitaniumBleReader {
    private long connectedSince = -1;

    BleCallback(Context context, TitaniumBleEventHandler eventHandler, TitaniumBle.BleSecurityProvider securityProvider, int readerId, UdpTransport udpService) {
        super(context, eventHandler, securityProvider, readerId, udpService);
    }

    @Override
    void connect(BluetoothDevice device, FailCallback connectFailCallback) {
        connectedSince = System.currentTimeMillis();
        super.connect(device, connectFailCallback);
    }

    /**
     * When the current connection was made, or -1 while not connected.
     */
    long getConnectedSince() {
        return isConnected() ? connectedSince : -1;
    }

    int getAcuId() {
        return getReaderId();
    }

    boolean hasSourcePort() {
        return hasBleHandshakeFinished();
    }

    boolean isTlsConnected() {
        return hasTlsHandshakeFinished();
    }

    /**
     * Connected, both handshakes done and no request in flight.
     */
    boolean isReady() {
        return isAvailable();
    }

    boolean isActive() {
        return isInRange();
    }

    boolean supportsProximity() {
        return isInRange();
    }

    boolean isBusy() {
        return isConnecting();
    }

    boolean hasPendingRequest() {
        return isCallingApi();
    }

    int getOtpValue() {
        return getOtpCode();
    }

    long getAgeMillis() {
        return getOtpAge();
    }

    void sendRequest(String apiName, HashMap<String, String> headers, String body, int requestId, int timeoutMs) {
        callApi(apiName, headers, body, requestId, timeoutMs);
    }

    void cancelRequest(int requestId) {
        cancelApi(requestId);
    }
}
