package com.norvevik.mobileaccesscore;

import android.content.Context;

import java.util.ArrayList;

import javax.net.ssl.SSLContext;

/**
 * The readers over BLE (TitaniumBle) under the names the foreground service uses.
 */
class BleDeviceStore extends TitaniumBle {

    BleDeviceStore(Context context, BleDeviceStoreListener listener, Callback config, HardwareService hardwareService, UdpTransport udpService) {
        super(context, listener, config, hardwareService, udpService);
    }

    /**
     * Starts BLE for the user's environment (the "env" setting, e.g. "prod"): the scanner keeps
     * only readers that advertise that environment.
     */
    void setUser(String env) {
        start(env);
    }

    void stop() {
        close();
    }

    void restart() {
        restartAdapter();
    }

    /**
     * From the "fix Bluetooth" notification: restarts the adapter.
     */
    void fixBle() {
        restartAdapter();
    }

    /**
     * Drops the readers so that they connect again with the current credentials.
     */
    void refresh() {
        clearReaders();
    }

    void clear() {
        clearReaders();
    }

    boolean isRestarting() {
        return isAdapterRestarting();
    }

    boolean isBleEnabled() {
        return isBluetoothEnabled();
    }

    /**
     * With the adapter off no reader is in range.
     */
    void setBluetoothEnabled(boolean enabled) {
        updateReadersInRange(enabled);
    }

    boolean hasActiveConnection() {
        return hasActiveConnections();
    }

    void setMaxReadersConnected(int maxConnections) {
        updateMaxConnectedReaders(maxConnections);
    }

    void setAutoUnlock(int readerId, boolean enabled, int rssi) {
        updateReaderAutoUnlockConfig(readerId, enabled, rssi);
    }

    void setTouchUnlockRssi(int readerId, int rssi) {
        updateReaderTouchUnlockConfig(readerId, rssi);
    }

    ArrayList<OpenpathReader> findReadersInRange(int wifiRssi) {
        return getReadersInRange(wifiRssi);
    }

    @Override
    BleCallback getReader(int readerId) {
        return (BleCallback) super.getReader(readerId);
    }

    BleCallback getCallback(int readerId) {
        return getReader(readerId);
    }

    BleCallback findCallback(int readerId) {
        return getReader(readerId);
    }

    /**
     * What a reader connection asks of the service.
     */
    interface Callback extends BleSecurityProvider {
    }

    interface Config {
        String getUserAgent();
    }

    interface ReaderFilter {
        boolean accepts(int readerId);
    }

    /**
     * The service's answers to its readers, under its own names.
     */
    abstract static class HttpConfig implements Callback, Config {
        abstract SSLContext createSslContext();
        abstract int getApiVersion();
        /**
         * A request waits for the reader.
         */
        abstract boolean hasPendingRequest(int readerId);
        /**
         * The user may act on an entry of the reader.
         */
        abstract boolean hasPendingCommand(int readerId);
        abstract String getHostname(int readerId);

        @Override
        public boolean hasAccessToReader(int readerId) {
            return hasPendingCommand(readerId);
        }

        @Override
        public boolean needsConnectionToReader(int readerId) {
            return hasPendingRequest(readerId);
        }

        @Override
        public String getHostNameForReader(int readerId) {
            return getHostname(readerId);
        }

        @Override
        public SSLContext createSSLContext() {
            return createSslContext();
        }

        @Override
        public int getMobileId() {
            return getApiVersion();
        }
    }
}
