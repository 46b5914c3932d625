package com.norvevik.mobileaccesscore;

/**
 * The reader events of BleDeviceStore under the names the foreground service handles. Each one
 * runs on the handler that getHandler returns.
 */
abstract class BleDeviceStoreListener extends TitaniumBleEventHandler {

    /**
     * Connected and both handshakes done: the reader takes requests.
     */
    abstract void onTlsConnected(BleCallback conn);
    abstract void onReaderDiscovered(BleCallback conn);
    abstract void onReaderLost(BleCallback conn);
    abstract void onApiResponse(BleCallback conn, int requestId, String resp);
    abstract void onTouch(BleCallback conn, int touchEvent);
    abstract void onAutoUnlock(BleCallback conn, int touchEvent);
    /**
     * A reader the user has no access to advertises nearby.
     */
    abstract void onReaderInRange(BleCallback conn);
    abstract void onConnectError(BleCallback conn);
    abstract void onScanError();

    @Override
    void handleReaderDiscover(TitaniumBleReader reader) {
        onReaderDiscovered((BleCallback) reader);
    }

    @Override
    void handleReaderLost(TitaniumBleReader reader) {
        onReaderLost((BleCallback) reader);
    }

    @Override
    void handleReaderAvailable(TitaniumBleReader reader) {
        onTlsConnected((BleCallback) reader);
    }

    @Override
    void handleReaderTouched(TitaniumBleReader reader, int touchRequestId) {
        onTouch((BleCallback) reader, touchRequestId);
    }

    @Override
    void handleReaderAutoUnlock(TitaniumBleReader reader, int autoUnlockRequestId) {
        onAutoUnlock((BleCallback) reader, autoUnlockRequestId);
    }

    @Override
    void handleReaderApiFinished(TitaniumBleReader reader, int requestId, String response) {
        onApiResponse((BleCallback) reader, requestId, response);
    }

    @Override
    void handleUnknownReaderDiscovered(TitaniumBleReader reader) {
        onReaderInRange((BleCallback) reader);
    }

    @Override
    void handleBleScanError() {
        onScanError();
    }

    @Override
    void handleBleConnectError(TitaniumBleReader reader) {
        onConnectError((BleCallback) reader);
    }
}
