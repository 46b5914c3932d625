/*
 * Manages a BLE link to a reader through a UART-style GATT service. The phone writes framed
 * messages to the RX characteristic and reads notifications from the TX characteristic. During
 * service discovery the two characteristics are looked up and the write mode is chosen. initialize
 * then registers the notification handler and enables notifications. Each notification is routed
 * on its first byte to a ReaderCallbacks method, and outgoing TLS data is cut into chunks that
 * each carry a header, by TlsDataSplitter. setTitaniumReaderGattCallbacks has to run before
 * notifications or a disconnect arrive, because the handlers call mReaderCallbacks with no null
 * check.
 */
package com.norvevik.mobileaccesscore;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.Random;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.callback.WriteProgressCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.data.DataSplitter;

class TitaniumBleReaderManager extends BleManager {

    /**
     * The phone writes to RX and subscribes to notifications on TX, so "RX" and "TX" are named
     * from the reader's side.
     */
    private static final UUID UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID UART_RX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID UART_TX_CHARACTERISTIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * The header is one type byte plus two little-endian port bytes; it is used both to frame
     * outgoing TLS chunks and to strip incoming ones.
     */
    private static final int BLE_TLS_HEADER_SIZE = 3;

    // messages from driver to phone
    private static final int BLE_MSG_MTU_RESP = 0x02;
    /**
     * Each value is matched against byte 0 of a TX notification; any other type byte is ignored.
     */
    private static final int BLE_MSG_HANDSHAKE_RESP = 0x04;
    private static final int BLE_MSG_TOUCH_EVENT = 0x0a;
    private static final int BLE_MSG_TLS_DATA = 0x14;
    private static final int BLE_MSG_REQUEST_DISCONNECT = 0x05;

    // messages from phone to driver
    private static final int BLE_MSG_HANDSHAKE_REQ = 0x03;

    private BluetoothGattCharacteristic mRXCharacteristic;
    private BluetoothGattCharacteristic mTXCharacteristic;
    /**
     * This stays true unless service discovery finds that RX lacks write-with-response. The
     * splitter reads it for every chunk, and a disconnect sets it back to true.
     */
    private boolean mUseLongWrite = true;
    private ReaderCallbacks mReaderCallbacks;
    /**
     * This may be null; it is used only while the UDP_DEBUG flag is on, to mirror raw frames.
     */
    private UdpTransport udpService;

    public TitaniumBleReaderManager(Context context, Handler handler, UdpTransport udpService) {
        super(context, handler);
        this.udpService = udpService;
    }

    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        // Asking BleManager to clear the GATT cache on disconnect makes the services get
        // discovered again on the next connection, rather than reused from the cache.
        return true;
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new TitaniumBleManagerGattCallback();
    }

    @Override
    public void log(int priority, @NonNull String message) {
        // VERBOSE, DEBUG and INFO messages are dropped, because their priorities are below WARN.
        if (priority < Log.WARN) {
            return;
        }
        String pStr = "";
        // Any priority at or above WARN that is not listed keeps an empty label but is still
        // logged.
        switch (priority) {
            case Log.WARN:
                pStr = "WARN";
                break;
            case Log.ERROR:
                pStr = "ERROR";
                break;
            case Log.ASSERT:
                pStr = "ASSERT";
        }
        OpenpathLogging.v("Ble Manager(" + pStr + "): " + message);
    }

    /**
     * The splitter adds the 3-byte header to every chunk, so each write carries up to maxLength
     * payload bytes plus 3, or maxLength bytes in total when long writes are not available.
     */
    void sendTlsData(int sourcePort, @NonNull byte[] data, @NonNull WriteProgressCallback progressCallback) {
        // The progress callback sees each chunk as it is written. A failure is only logged and is
        // not reported to the caller.
        writeCharacteristic(mRXCharacteristic, new Data(data))
                .split(new TlsDataSplitter(sourcePort), progressCallback)
                .fail((device, status) -> OpenpathLogging.v("send tls data failed"))
                .enqueue();
    }

    /**
     * Layout: type, tlsHandshakeFinished flag, constant 1, 'p', then mobileId as 4 big-endian
     * bytes. For example, 247 is sent as 00 00 00 F7.
     */
    void sendHandshakeRequest(int mobileId, boolean tlsHandshakeFinished) {
        // The frame is a fixed 8 bytes and is written in one unsplit write, without a failure
        // handler.
        byte[] req_msg = new byte[8];
        req_msg[0] = BLE_MSG_HANDSHAKE_REQ;
        req_msg[1] = tlsHandshakeFinished ? (byte) 1 : 0;
        req_msg[2] = 1;
        req_msg[3] = 'p';
        System.arraycopy(ByteBuffer.allocate(4).putInt(mobileId).array(), 0, req_msg, 4, 4);
        writeCharacteristic(mRXCharacteristic, new Data(req_msg)).enqueue();
    }

    void setTitaniumReaderGattCallbacks(@NonNull ReaderCallbacks callbacks) {
        mReaderCallbacks = callbacks;
        // The connection events (connected, services discovered, ready, disconnected) come from
        // BleManager through the same callbacks.
        setGattCallbacks(callbacks);
    }

    /**
     * BleManager calls isRequiredServiceSupported during discovery, then initialize once the
     * device is supported, and onDeviceDisconnected when the link drops.
     */
    private class TitaniumBleManagerGattCallback extends BleManagerGattCallback {

        @Override
        protected void initialize() {
            super.initialize();

            // The handler is registered before notifications are enabled, so that notifications
            // arriving right after enabling find it in place.
            setNotificationCallback(mTXCharacteristic).with((@NonNull BluetoothDevice device, @NonNull Data data) -> {
                // The whole raw notification, header included, is mirrored under the tag "TX"
                // before it is parsed.
                if (FeatureFlag.UDP_DEBUG.isEnabled() && udpService != null) {
                    udpService.sendData("TX", data.getValue());
                }

                byte type = data.getByte(0);
                switch(type) {
                    case BLE_MSG_MTU_RESP:
                        // Byte 1 is an unsigned 8-bit size from 0 to 255. Adding the 3-byte ATT
                        // header makes BleManager's write limit equal the reported size; for
                        // example, 244 becomes overrideMtu(247), giving 244-byte writes. The
                        // callback gets the value as reported.
                        int mtu = data.getIntValue(Data.FORMAT_UINT8, 1);
                        overrideMtu(mtu + 3);
                        mReaderCallbacks.onMtuResponse(mtu);
                        break;
                    case BLE_MSG_HANDSHAKE_RESP:
                        // The port is read as UINT16 little-endian from bytes 1-2, and byte 3
                        // equal to 1 means tlsRestart.
                        int port = data.getIntValue(Data.FORMAT_UINT16, 1);
                        boolean tlsRestart = data.getByte(0x03) == 1;
                        mReaderCallbacks.onHandshakeResponse(port, tlsRestart);
                        break;
                    case BLE_MSG_TLS_DATA:
                        // The port has the same layout the splitter writes, low byte first, so
                        // port 0x1234 arrives as bytes 34 12.
                        int dataPort = data.getIntValue(Data.FORMAT_UINT16, 1);
                        // Every byte after the 3-byte header is copied out. A frame of exactly 3
                        // bytes yields an empty payload.
                        byte[] tlsData = new byte[data.size() - BLE_TLS_HEADER_SIZE];
                        for (int i = 0; i < tlsData.length; i++) {
                            tlsData[i] = data.getByte(i + BLE_TLS_HEADER_SIZE);
                        }
                        mReaderCallbacks.onTlsDataReceived(dataPort, tlsData);
                        break;
                    case BLE_MSG_TOUCH_EVENT:
                        // Masking with Integer.MAX_VALUE clears the sign bit, so the id is never
                        // negative; for example, -5 becomes 2147483643.
                        int uniqueId = new Random().nextInt() & Integer.MAX_VALUE;
                        // Five bytes are needed for the type byte plus a 4-byte id read
                        // little-endian from bytes 1 to 4. Shorter frames fall back to the random
                        // id.
                        int myUniqueId = data.size() >= 5 ? data.getIntValue(Data.FORMAT_UINT32, 1) : uniqueId;

                        // Touches reported over the GATT link are always passed on with
                        // isDirectTouch set to true.
                        mReaderCallbacks.onTouch(myUniqueId, true);
                        break;
                    case BLE_MSG_REQUEST_DISCONNECT:
                        mReaderCallbacks.onDisconnectRequest();
                        break;
                }
            });

            // Only a successful enable reaches onNotificationsEnabled; a failure is only logged.
            enableNotifications(mTXCharacteristic)
                    .done((@NonNull BluetoothDevice device) -> {
                        mReaderCallbacks.onNotificationsEnabled(device);
                    })
                    .fail((@NonNull BluetoothDevice device, int status) -> {
                        OpenpathLogging.v("enable notifications failed");
                    })
                    .enqueue();
        }

        @Override
        protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            // If the service is missing, both characteristics keep their current values, which are
            // null after a disconnect.
            BluetoothGattService uartService = gatt.getService(UART_SERVICE_UUID);
            if (uartService != null) {
                mRXCharacteristic = uartService.getCharacteristic(UART_RX_CHARACTERISTIC_UUID);
                mTXCharacteristic = uartService.getCharacteristic(UART_TX_CHARACTERISTIC_UUID);
            }

            boolean writeRequest = false;
            boolean writeCommand = false;
            if (mRXCharacteristic != null) {
                final int rxProperties = mRXCharacteristic.getProperties();
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                writeCommand = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
                // When write-with-response is available, default writes keep long writes enabled.
                // When only write-without-response exists, long writes are turned off, so the
                // splitter fits its header inside maxLength.
                if (writeRequest) {
                    mRXCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else {
                    mUseLongWrite = false;
                }
            }
            // The result is true only when both characteristics exist and RX allows at least one
            // write type. False makes BleManager treat the device as unsupported.
            return !(mRXCharacteristic == null || mTXCharacteristic == null || (!writeRequest && !writeCommand));
        }

        @Override
        protected void onDeviceDisconnected() {
            OpenpathLogging.d("device disconnected");
            // The owner is told first. The notification handler and characteristics are then
            // reset, so the next connection starts from a fresh discovery with long writes back at
            // their default.
            mReaderCallbacks.onGattDisconnected();
            removeNotificationCallback(mTXCharacteristic);
            disableNotifications(mTXCharacteristic)
                    .fail((device, status) -> OpenpathLogging.v("disable notifications failed"))
                    .enqueue();
            mRXCharacteristic = null;
            mTXCharacteristic = null;
            mUseLongWrite = true;
        }

        @Override
        protected void onServicesInvalidated() {
            // Nothing is cleared here; the characteristics are reset only in onDeviceDisconnected.
            OpenpathLogging.d("services invalidated");
        }
    }

    /**
     * Cuts data into chunks of maxLength (maxLength minus the header without long writes). For
     * example, with long writes 50 bytes with maxLength 20 give payloads of
     * 20, 20 and 10 (23, 23 and 13 bytes with the header). Index 3 starts at byte 60, giving a
     * size of -10, so null ends the split.
     */
    private class TlsDataSplitter implements DataSplitter {

        /**
         * Only the low 16 bits of the port reach the header, low byte first; for example, 0x1234
         * is written as 34 12.
         */
        int sourcePort;

        TlsDataSplitter(int sourcePort) {
            this.sourcePort = sourcePort;
        }

        @Override
        public byte[] chunk(@NonNull byte[] data, int chunkIndex, int maxLength) {
            // Without long writes, the header has to fit inside maxLength. For example, a
            // maxLength of 20 leaves 17 payload bytes, giving 20-byte chunks.
            int payloadLength = mUseLongWrite ? maxLength : maxLength - BLE_TLS_HEADER_SIZE;
            int chunkBegin = chunkIndex * payloadLength;
            int chunkSize = Math.min(payloadLength, data.length - chunkBegin);
            // Empty data gives a size of 0 at index 0, so the split ends with no chunk.
            if (chunkSize <= 0) {
                return null;
            }
            byte[] chunk = new byte[chunkSize + BLE_TLS_HEADER_SIZE];
            chunk[0] = BLE_MSG_TLS_DATA;
            chunk[1] = (byte) sourcePort;
            // in java bytes are signed so this really probably just truncates it to 8 bits
            chunk[2] = (byte) (sourcePort >>> 8);
            System.arraycopy(data, chunkBegin, chunk, BLE_TLS_HEADER_SIZE, chunkSize);
            // Each outgoing chunk, header included, is mirrored under the tag "RX".
            if (FeatureFlag.UDP_DEBUG.isEnabled() && udpService != null) {
                udpService.sendData("RX", chunk);
            }
            return chunk;
        }
    }

    /**
     * The owner implements these. Every method except BleManagerCallbacks' own is called from the
     * notification handler, the notification enable request or onDeviceDisconnected.
     */
    interface ReaderCallbacks extends BleManagerCallbacks {
        void onNotificationsEnabled(@NonNull final BluetoothDevice device);
        void onTlsDataReceived(int port, byte[] data);
        void onMtuResponse(int mtu);
        void onHandshakeResponse(int port, boolean tlsRestart);
        void onTouch(final int touchRequestId, final boolean isDirectTouch);
        void onDisconnectRequest();
        void onGattDisconnected();
    }
}
