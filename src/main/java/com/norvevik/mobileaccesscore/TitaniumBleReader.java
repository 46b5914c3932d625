/*
 * Manages one BLE access reader: it connects through a TitaniumBleReaderManager, runs a BLE
 * handshake that yields a source port, then runs a TLS 1.2 client session over that port with an
 * SSLEngine and sends HTTP POST requests through it, one at a time. Manager events arrive through
 * readerCallbacks, which move the state flags (servicesDiscovered, bleHandshakeFinished,
 * tlsHandshakeFinished, callingApi) forward and report progress to the event handler. RSSI updates
 * feed a weighted signal estimate and auto unlock detection with hysteresis. Timeouts, the delayed
 * handshake request and disconnects are posted on the Handler from setHandler, so it must be set
 * before connect. processDeviceDisconnection resets connection and request state but leaves the
 * TLS engine and tlsHandshakeFinished alone, so a later handshake response can skip a new TLS
 * handshake.
 */
package com.norvevik.mobileaccesscore;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import no.nordicsemi.android.ble.callback.FailCallback;

class TitaniumBleReader {

    /**
     * Delay in milliseconds before the queued handshake request is sent after notifications are
     * enabled; an earlier MTU response cancels it and sends the request right away.
     */
    private static final int TRIGGER_SEND_HANDSHAKE_TIMEOUT = 1000;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int CONNECT_RETRY_COUNT = 3;
    /**
     * Milliseconds allowed between connection and service discovery before serviceDiscoveryTimeout
     * forces a disconnect.
     */
    private static final int SERVICE_DISCOVERY_TIMEOUT = 10000;
    /**
     * SSLSessionContext takes seconds, so cached client sessions stay valid for 86400 s, which is
     * one day.
     */
    private static final int SSL_SESSION_TIMEOUT = 86400;
    /**
     * The counter must exceed this value, so a state change needs four consecutive qualifying RSSI
     * readings.
     */
    private static final int RSSI_THRESHOLD_COUNT = 3;

    /**
     * Port the reader assigns in its handshake response. It is -1 until then and after
     * cleanupTlsSession, and incoming TLS data is only processed when its port matches this value.
     */
    private int sourcePort = -1;

    /**
     * Touch ids equal to this one are treated as repeats and are not reported again.
     */
    private int lastTouchRequestId = -1;

    /**
     * Set when the reader asks for a disconnect, and read through wantsConnection. It is cleared
     * by connect and when the reader goes out of range.
     */
    private boolean disconnectRequested = false;
    private Context context;
    private int rssi = 0;
    private double rssiWeighted = 0.0;
    /**
     * -1 means no code has been received yet. getOtpAge also returns -1 while otpCodeTime is still
     * -1.
     */
    private int otpCode = -1;
    private long otpCodeTime = -1;
    private boolean internetStatus = false;
    private boolean inRange = false;
    private long lastSeenAt = 0;

    private boolean autoUnlockEnabled = false;
    private int autoUnlockRssi = 0;
    /**
     * True once auto unlock has fired. It stays set until the RSSI drops well below the threshold
     * or the device disconnects, so one approach fires only once.
     */
    private boolean autoUnlockTriggered = false;

    /**
     * Shared by both the enter check and the exit check in updateRssi. It is reset whenever a
     * reading breaks the streak or the in-range state changes.
     */
    private int rssiThresholdCount = 0;

    private int touchUnlockRssi = 0;

    private TitaniumBleReaderManager manager;
    private TitaniumBleEventHandler eventHandler;
    private TitaniumBle.BleSecurityProvider securityProvider;
    private Handler handler;
    private UdpTransport udpService;

    private boolean servicesDiscovered = false;
    private boolean bleHandshakeFinished = false;
    private boolean tlsHandshakeFinished = false;
    private SSLEngine sslEngine;
    /**
     * Ciphertext received over BLE that the engine has not consumed yet. A partial record waits
     * here until the rest of it arrives.
     */
    private ArrayList<Byte> tlsRxBuffer;
    private boolean callingApi = false;
    /**
     * Id of the single request in flight, or -1. Responses and cancels are matched against it.
     */
    private int apiRequestId = -1;
    private int readerId;
    private boolean sentToken = false;
    /**
     * Counted in onError and reset when services are discovered.
     */
    private int gattFailures = 0;
    private boolean isConnected = false;
    private boolean isConnecting = false;
    private FailCallback connectFailCallback;

    private KpiTracker kpi;

    TitaniumBleReader(Context context, TitaniumBleEventHandler eventHandler, TitaniumBle.BleSecurityProvider securityProvider, int readerId, UdpTransport udpService) {
        this.context = context;
        this.readerId = readerId;
        this.eventHandler = eventHandler;
        this.securityProvider = securityProvider;
        this.udpService = udpService;
        this.kpi = KpiTracker.getInstance();
    }

    /**
     * Milliseconds since the last updateOtpCode call, or -1 if no code has been received yet.
     */
    long getOtpAge() {
        if (otpCodeTime != -1) {
            return System.currentTimeMillis() - otpCodeTime;
        }

        return -1;
    }

    /**
     * Ready means connected, both handshakes done and no request in flight. callApi drops requests
     * while busy, so callers check this first.
     */
    boolean isAvailable() {
        OpenpathLogging.v("reader " + readerId + " isAvailable = " + isConnected() + " && " + bleHandshakeFinished + " && " + tlsHandshakeFinished + " && !" + callingApi);
        return isConnected() && bleHandshakeFinished && tlsHandshakeFinished && !callingApi;
    }

    /**
     * Each call builds a fresh manager with the current handler, so setHandler must already have
     * run. The fail lambda first reports the failure, then goes through the disconnect path so the
     * manager is closed and state is reset.
     */
    void connect(BluetoothDevice device, FailCallback connectFailCallback) {
        this.connectFailCallback = connectFailCallback;

        manager = new TitaniumBleReaderManager(context, handler, udpService);
        manager.setTitaniumReaderGattCallbacks(readerCallbacks);
        disconnectRequested = false;
        manager.connect(device)
                .useAutoConnect(false)
                .timeout(CONNECT_TIMEOUT)
                .retry(CONNECT_RETRY_COUNT)
                .fail((d, status) -> {
                    this.connectFailCallback.onRequestFailed(d, status);
                    readerCallbacks.onDeviceDisconnected(d);
                })
                .enqueue();
        // From here on isConnected() reports true, before the link is up, until
        // readerDisconnectRunnable or processDeviceDisconnection clears it.
        isConnected = true;
        isConnecting = false;
    }

    /**
     * Removing the runnable before posting it keeps at most one disconnect pending on the handler.
     */
    void disconnect() {
        handler.removeCallbacks(readerDisconnectRunnable);
        handler.post(readerDisconnectRunnable);
    }

    void updateOtpCode(int otpCode) {
        this.otpCode = otpCode;
        this.otpCodeTime = System.currentTimeMillis();
    }

    /**
     * lastSeenAt is refreshed even for readings of 0, which are otherwise ignored.
     */
    void updateRssi(int rssi) {
        lastSeenAt = System.currentTimeMillis();

        // ignore rssi values of 0
        if (rssi != 0) {

            // update the weighted rssi
            if (this.rssi == 0) {
                // The first nonzero reading seeds the average. this.rssi is still 0 at that point.
                rssiWeighted = rssi;
            } else {
                // New readings weigh 0.9. Example: a weighted value of -70 and a reading of -60
                // give -70*0.1 + -60*0.9 = -7 - 54 = -61.
                rssiWeighted = rssiWeighted * 0.1 + rssi * 0.9;
            }

            this.rssi = rssi;

            if (autoUnlockEnabled) {
                // check for enter auto unlock range
                if (!autoUnlockTriggered) {
                    // Entering needs four readings in a row above the threshold. With a threshold
                    // of -65, the readings -60, -62, -61, -63 count 1 to 4, and auto unlock fires
                    // on the fourth.
                    if (rssi > autoUnlockRssi) {
                        rssiThresholdCount++;
                        if (rssiThresholdCount > RSSI_THRESHOLD_COUNT) {
                            OpenpathLogging.d("reader " + readerId + " auto unlock rssi " + this.rssi);
                            rssiThresholdCount = 0;
                            autoUnlockTriggered = true;
                            // Masking with Integer.MAX_VALUE clears the sign bit, so the unlock id
                            // is never negative.
                            int unlockId = new Random().nextInt() & Integer.MAX_VALUE;
                            eventHandler.onReaderAutoUnlock(this, unlockId);
                        }
                    } else {
                        rssiThresholdCount = 0;
                    }
                } else {
                    // Leaving needs four readings below threshold minus 15, which is -80 for a
                    // threshold of -65. Readings between -80 and -65 reset the count, which gives
                    // a hysteresis band.
                    if (rssi < autoUnlockRssi - 15) {
                        rssiThresholdCount++;
                        if (rssiThresholdCount > RSSI_THRESHOLD_COUNT) {
                            OpenpathLogging.d("reader " + readerId + " left auto unlock range rssi " + this.rssi);
                            rssiThresholdCount = 0;
                            autoUnlockTriggered = false;
                        }
                    } else {
                        rssiThresholdCount = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the state actually changes, so the events fire once per transition.
     * Going out of range also clears disconnectRequested, so the reader can be wanted again when
     * it returns.
     */
    boolean updateInRange(boolean inRange) {
        if (this.inRange != inRange) {
            OpenpathLogging.d("reader " + readerId + (inRange ? " came into " : " went out of ") + "range");
            rssiThresholdCount = 0;
            this.inRange = inRange;

            if (inRange) {
                eventHandler.onReaderDiscover(this);
            } else {
                disconnectRequested = false;
                eventHandler.onReaderLost(this);
            }

            return true;
        }

        return false;
    }

    /**
     * A call made while another request is in flight is dropped silently, with no callback. An
     * endpoint containing "addOne" marks this reader as having been sent a token.
     */
    void callApi(String endpoint, HashMap<String, String> headers, String body, int apiRequestId, int operationTimeout) {
        // make sure we are not already calling an api
        if (!callingApi) {
            kpi.incBleRequest();
            if (endpoint.contains("addOne")) {
                // record that a token was sent to this reader
                kpi.incBleSendToken();
                sentToken = true;
            }
            this.apiRequestId = apiRequestId;
            callingApi = true;

            // The Host value comes from the same security provider name that startTLSHandshake
            // passes to the SSLEngine as the peer host. Content-Length counts the body's encoded
            // bytes, not its characters.
            String request = "POST " + endpoint + " HTTP/1.1\r\n" +
                    "Host: " + securityProvider.getHostNameForReader(readerId) + "\r\n" +
                    "User-Agent: " + securityProvider.getUserAgent() + "\r\n" +
                    "Accept: */*\r\n" +
                    "Content-Type: application/json\r\n" +
                    "Content-Length: " + body.getBytes().length + "\r\n";

            if (headers != null) {
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    request += key + ": " + value + "\r\n";
                }
            }
            // The blank line ends the headers; the body follows directly after it.
            request += "\r\n";
            request += body;

            // Any older timer is removed first, so only this request's timeout can fire. When it
            // fires, apiTimeout reports a null response.
            handler.removeCallbacks(apiTimeout);
            handler.postDelayed(apiTimeout, operationTimeout);

            OpenpathLogging.v("reader " + readerId + " api request " + apiRequestId + ":");
            for (String part : request.split("\n")) {
                OpenpathLogging.v(part);
            }

            sendTlsEncryptedData(request);
        }
    }

    /**
     * A stale or unknown id is ignored, so cancelling cannot clear a newer request.
     */
    void cancelApi(int apiRequestId) {
        // make sure we are calling an api and it is the api that was still calling
        if (callingApi && apiRequestId == this.apiRequestId) {
            OpenpathLogging.v("reader " + readerId + " api request " + this.apiRequestId + " canceled");
            callingApi = false;
            this.apiRequestId = -1;
        }
    }

    /**
     * Creates a client engine limited to TLS 1.2 and produces the ClientHello with a first wrap
     * call. The later handshake flights are driven by processTlsMessage as reader data arrives.
     * Any failure clears the TLS state and disconnects.
     */
    private void startTLSHandshake() {
        OpenpathLogging.d("reader " + readerId + " starting tls handshake");
        kpi.incBleReaderTls();

        try {
            tlsHandshakeFinished = false;
            tlsRxBuffer = new ArrayList<>();

            SSLContext sslContext = securityProvider.createSSLContext();

            if (sslContext != null) {
                sslContext.getClientSessionContext().setSessionTimeout(SSL_SESSION_TIMEOUT);
                // The host and port let the engine look up a cached session for resumption. The
                // host name is also the value the certificate common name is checked against once
                // the handshake ends.
                sslEngine = sslContext.createSSLEngine(securityProvider.getHostNameForReader(readerId), 443);
                sslEngine.setEnabledProtocols(new String[]{"TLSv1.2"});
                sslEngine.setUseClientMode(true);
                sslEngine.beginHandshake();

                ByteBuffer appData = ByteBuffer.allocate(sslEngine.getSession().getApplicationBufferSize());
                ByteBuffer peerData = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());

                SSLEngineResult result = sslEngine.wrap(appData, peerData);
                // Only the bytes produced are copied, read with absolute gets from the start of
                // peerData, so the buffer position does not matter.
                byte[] rawData = new byte[result.bytesProduced()];

                for (int i = 0; i < result.bytesProduced(); i++) {
                    rawData[i] = peerData.get(i);
                }

                manager.sendTlsData(sourcePort, rawData, (device, data, offset) -> {
                    OpenpathLogging.v("reader " + readerId + " sent partial data " + data.length);
                });
            } else {
                OpenpathLogging.e("ssl context is null");
                cleanupTlsSession();
                disconnect();
            }
        } catch (Exception e) {
            OpenpathLogging.e("tls handshake exception", e);
            cleanupTlsSession();
            disconnect();
        }
    }

    private void addTlsRxData(byte[] data) {
        for (byte b : data) {
            tlsRxBuffer.add(b);
        }
    }

    private byte[] getTlsRxData() {
        byte[] data = new byte[tlsRxBuffer.size()];

        for (int i = 0; i < tlsRxBuffer.size(); i++) {
            data[i] = tlsRxBuffer.get(i);
        }

        return data;
    }

    /**
     * Bytes are removed from the head one at a time, which keeps the remaining bytes in arrival
     * order.
     */
    private void removeTlsRxData(int count) {
        for (int i = 0; i < count; i++) {
            tlsRxBuffer.remove(0);
        }
    }

    /**
     * Appends the chunk, then unwraps until the buffer is empty or a pass consumes nothing. A pass
     * consumes nothing when only part of a record has arrived; those bytes stay buffered for the
     * next chunk. Decrypted output from every pass accumulates in peerData.
     */
    private void processTlsMessage(byte[] data) {
        OpenpathLogging.v("reader " + readerId + " received partial data " + data.length);
        addTlsRxData(data);

        lastSeenAt = System.currentTimeMillis();

        if (sslEngine != null) {
            try {
                ByteBuffer appData = ByteBuffer.allocate(sslEngine.getSession().getApplicationBufferSize());
                ByteBuffer peerData = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());

                SSLEngineResult result;
                do {
                    ByteBuffer peerNetData = ByteBuffer.wrap(getTlsRxData());
                    result = sslEngine.unwrap(peerNetData, peerData);
                    OpenpathLogging.v("reader " + readerId + " consumed " + result.bytesConsumed() + " bytes");
                    removeTlsRxData(result.bytesConsumed());
                } while (tlsRxBuffer.size() > 0 && result.bytesConsumed() != 0);

                // After the handshake, any plaintext is taken to be one HTTP response to the
                // current request.
                if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                    if (peerData.position() > 0) {
                        String plainText = new String(peerData.array()).substring(0, peerData.position());

                        int requestId = -1;

                        for (String header : plainText.split("\r\n")) {
                            if (header.startsWith("X-OP-Request-Id: ")) {
                                // The id is parsed as a long and cast to int, which keeps only its
                                // low 32 bits.
                                requestId = (int) Long.parseLong(header.replace("X-OP-Request-Id: ", ""));
                            }
                        }

                        OpenpathLogging.v("reader " + readerId + " received http response for request " + this.apiRequestId + ":");
                        for (String part : plainText.split("\n")) {
                            OpenpathLogging.v(part);
                        }

                        // A response without the id header is accepted as the current request's
                        // reply. A response with a different id is logged and ignored, and its
                        // timeout keeps running.
                        if (callingApi && (requestId == -1 || requestId == this.apiRequestId)) {
                            callingApi = false;
                            handler.removeCallbacks(apiTimeout);
                            eventHandler.onReaderApiFinished(this, apiRequestId, plainText);
                        }
                    }
                } else {
                    // While the engine still has handshake records to send, each wrap uses an
                    // empty application buffer, and any bytes produced go out over the source
                    // port.
                    while (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                        ByteBuffer appData2 = ByteBuffer.allocate(0);
                        ByteBuffer peerData2 = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());
                        SSLEngineResult result2 = sslEngine.wrap(appData2, peerData2);
                        OpenpathLogging.v("reader " + readerId + " produced " + result2.bytesProduced() + " bytes");

                        if (result2.bytesProduced() > 0) {
                            byte[] rawData = new byte[result2.bytesProduced()];

                            for (int i = 0; i < result2.bytesProduced(); i++) {
                                rawData[i] = peerData2.get(i);
                            }

                            manager.sendTlsData(sourcePort, rawData, (device, data2, offset) -> {
                                OpenpathLogging.v("reader " + readerId + " sent partial data " + data2.length);
                            });
                        }
                    }
                }

                // Runs once per handshake, on the first pass that finds the engine no longer
                // handshaking. It takes the value after the first '=' of the last subject part
                // starting with "cn=". For example, "CN=abc,O=def" gives "abc".
                if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING && !tlsHandshakeFinished) {
                    String subjectDn = sslEngine.getSession().getPeerCertificateChain()[0].getSubjectDN().getName();
                    String commonName = "";
                    for (String x : subjectDn.split(",")) {
                        if (x.toLowerCase().startsWith("cn=")) {
                            commonName = x.split("=")[1];
                        }
                    }

                    if (commonName.equals(sslEngine.getPeerHost())) {
                        OpenpathLogging.d("reader " + readerId + " tls handshake complete");
                        tlsHandshakeFinished = true;
                        eventHandler.onReaderAvailable(this);
                    } else {
                        OpenpathLogging.e("reader " + readerId + " hostname verification failed got \"" + commonName + "\" expected \"" + sslEngine.getPeerHost() + "\"");
                        // SSLPeerUnverifiedException is an SSLException, so the catch below clears
                        // the TLS state and disconnects.
                        throw new SSLPeerUnverifiedException("Hostname Verification Failed");
                    }
                }
            } catch (SSLException e) {
                OpenpathLogging.e("reader " + readerId + " ssl exception", e);
                cleanupTlsSession();
                disconnect();
            }
        } else {
            OpenpathLogging.e("reader " + readerId + " ssl engine is null");
            cleanupTlsSession();
            disconnect();
        }
    }

    /**
     * The request bytes replace the allocated application buffer. One wrap call encrypts them into
     * peerData, and the produced bytes are sent in a single sendTlsData call.
     */
    private void sendTlsEncryptedData(String request) {
        OpenpathLogging.v("reader " + readerId + " sending tls data");
        if (sslEngine != null) {
            ByteBuffer appData = ByteBuffer.allocate(sslEngine.getSession().getApplicationBufferSize());
            ByteBuffer peerData = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());

            appData = ByteBuffer.wrap(request.getBytes());
            try {
                SSLEngineResult result = sslEngine.wrap(appData, peerData);
                byte[] rawData = new byte[result.bytesProduced()];

                for (int i = 0; i < result.bytesProduced(); i++) {
                    rawData[i] = peerData.get(i);
                }

                manager.sendTlsData(sourcePort, rawData, (device, data, offset) -> {
                    OpenpathLogging.v("reader " + readerId + " sent partial data " + data.length);
                });
            } catch (SSLException e) {
                OpenpathLogging.e("reader " + readerId + " ssl exception", e);
                cleanupTlsSession();
                disconnect();
            }
        } else {
            OpenpathLogging.e("reader " + readerId + " ssl engine is null");
            cleanupTlsSession();
            disconnect();
        }
    }

    /**
     * Acts only while a manager exists. Both onDeviceDisconnected and onGattDisconnected call it,
     * and the teardown runs once because manager is set to null. An in-flight request gets no
     * onReaderApiFinished call, because its timeout is removed here.
     */
    private void processDeviceDisconnection() {
        OpenpathLogging.d("processing device disconnection manager is available = " + (manager != null));
        if (manager != null) {
            try {
                manager.close();
            } catch (Exception e) {
                OpenpathLogging.e("error while closing reader manager: " + e.getMessage());
            }
            manager = null;

            isConnected = false;
            isConnecting = false;
            callingApi = false;
            apiRequestId = -1;

            handler.removeCallbacks(apiTimeout);
            handler.removeCallbacks(serviceDiscoveryTimeout);

            // Cancels a handshake request still queued from onNotificationsEnabled, so it cannot
            // run against a later connection.
            dequeueSendHandshakeRequest();

            servicesDiscovered = false;
            bleHandshakeFinished = false;
            autoUnlockTriggered = false;
            sentToken = false;
        }
    }

    private Runnable serviceDiscoveryTimeout = new Runnable() {
        @Override
        public void run() {
            OpenpathLogging.d("reader " + readerId + " service discovery timed out");
            disconnect();
        }
    };

    /**
     * The id is captured before it is cleared, so the handler learns which request timed out. A
     * null response marks the timeout.
     */
    private Runnable apiTimeout = new Runnable() {
        @Override
        public void run() {
            OpenpathLogging.v("reader " + readerId + " api request " + apiRequestId + " timed out");
            int timedOutRequestId = apiRequestId;
            callingApi = false;
            apiRequestId = -1;
            eventHandler.onReaderApiFinished(TitaniumBleReader.this, timedOutRequestId, null);
        }
    };

    /**
     * Only queues the disconnect on the manager. Teardown happens later, when the disconnect
     * callbacks reach processDeviceDisconnection.
     */
    private Runnable readerDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (manager != null) {
                manager.disconnect().enqueue();
                isConnected = false;
                OpenpathLogging.d("trying to disconnect" + " [isConnected] = " + isConnected);
            }
        }
    };

    /**
     * Sends the mobile id together with whether TLS has already finished, and does nothing if the
     * manager has since been closed.
     */
    private Runnable sendHandshakeRunnable = new Runnable() {
        @Override
        public void run() {
            if (manager != null) {
                OpenpathLogging.d("sending handshake from the queue for reader " + readerId);
                manager.sendHandshakeRequest(securityProvider.getMobileId(), tlsHandshakeFinished);
            }
        }
    };

    /**
     * Installed on each new manager in connect. The connect fail lambda also calls
     * onDeviceDisconnected directly.
     */
    TitaniumBleReaderManager.ReaderCallbacks readerCallbacks = new TitaniumBleReaderManager.ReaderCallbacks() {
        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
            OpenpathLogging.v("reader " + readerId + " connecting");
            isConnecting = true;
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            OpenpathLogging.v("reader " + readerId + " connected");
            // Armed on connection and cleared by onServicesDiscovered or
            // processDeviceDisconnection. If neither happens, the reader is disconnected after 10
            // s.
            handler.postDelayed(serviceDiscoveryTimeout, SERVICE_DISCOVERY_TIMEOUT);
        }

        @Override
        public void onDeviceDisconnecting(BluetoothDevice device) {

        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            OpenpathLogging.d("reader " + readerId + " disconnected " + "[name] = " + device.getName());
            if (manager != null) {
                kpi.onBleReaderDisconnect();
                processDeviceDisconnection();
            }
        }

        @Override
        public void onLinkLossOccurred(BluetoothDevice device) {

        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
            OpenpathLogging.v("reader " + readerId + " services discovered");
            handler.removeCallbacks(serviceDiscoveryTimeout);
            servicesDiscovered = true;
            gattFailures = 0;
        }

        @Override
        public void onDeviceReady(BluetoothDevice device) {

        }

        @Override
        public void onBondingRequired(BluetoothDevice device) {

        }

        @Override
        public void onBonded(BluetoothDevice device) {

        }

        @Override
        public void onBondingFailed(BluetoothDevice device) {

        }

        @Override
        public void onError(BluetoothDevice device, String message, int errorCode) {
            OpenpathLogging.v("reader " + readerId + " error " + errorCode + " " + message);
            // The third GATT_FAILURE, and every one after it, reports a connect error until
            // service discovery resets the count.
            if (errorCode == BluetoothGatt.GATT_FAILURE) {
                // report a connect error after repeated gatt failures
                gattFailures++;
                if (gattFailures > 2) {
                    eventHandler.onBleConnectError(TitaniumBleReader.this);
                }
            }
        }

        @Override
        public void onDeviceNotSupported(BluetoothDevice device) {

        }

        @Override
        public void onGattDisconnected() {
            OpenpathLogging.d("reader " + readerId + " disconnected");
            if (manager != null) {
                kpi.onBleReaderDisconnect();
                processDeviceDisconnection();
            }
        }

        @Override
        public void onNotificationsEnabled(BluetoothDevice device) {
            OpenpathLogging.v("reader " + readerId + " notifications enabled");
            // The handshake request goes out one second later, unless an MTU response sends it
            // first.
            enqueueSendHandshakeRequest();
        }

        @Override
        public void onTlsDataReceived(int port, byte[] data) {
            // Data arriving while disconnected, or on another port, is logged and dropped.
            if (isConnected()) {
                if (port != sourcePort) {
                    OpenpathLogging.v("reader " + readerId + " received data with mismatched source port " + port + " expected " + sourcePort);
                } else {
                    processTlsMessage(data);
                }
            } else {
                OpenpathLogging.e("reader " + readerId + " got tls data but is disconnected");
            }
        }

        @Override
        public void onTouch(int latestTouchRequestId, boolean isDirectTouch) {
            // check to see if the touch request id is new
            if (latestTouchRequestId != lastTouchRequestId) {
                OpenpathLogging.d("reader " + readerId + " touched " + (isDirectTouch ? "direct" : "indirect"));
                lastTouchRequestId = latestTouchRequestId;
                eventHandler.onReaderTouched(TitaniumBleReader.this, latestTouchRequestId);
            }
        }

        @Override
        public void onDisconnectRequest() {
            OpenpathLogging.d("reader " + readerId + " requested disconnect");
            // wantsConnection now returns false until the reader goes out of range or connect is
            // called again.
            disconnectRequested = true;
            disconnect();
        }

        @Override
        public void onHandshakeResponse(int port, boolean tlsRestart) {
            if (isConnected()) {
                OpenpathLogging.v("reader " + readerId + " received source port " + port);
                sourcePort = port;
                bleHandshakeFinished = true;

                // check if the tls handshake has already finished
                if (tlsHandshakeFinished && !tlsRestart) {
                    // if it has, just fire on reader available
                    eventHandler.onReaderAvailable(TitaniumBleReader.this);
                } else {
                    // if it has not, the tls handshake will fire this event when it completes
                    // so, we begin the handshake
                    tlsHandshakeFinished = false;
                    startTLSHandshake();
                }
            } else {
                OpenpathLogging.e("reader " + readerId + " got handshake response but is disconnected");
            }
        }

        @Override
        public void onMtuResponse(int mtu) {
            if (isConnected()) {
                // Only handled before the BLE handshake finishes. It cancels the queued request
                // and sends one immediately, so the handshake request goes out once.
                if (!bleHandshakeFinished) {
                    OpenpathLogging.v("reader " + readerId + " received mtu size " + mtu);
                    dequeueSendHandshakeRequest();
                    manager.sendHandshakeRequest(securityProvider.getMobileId(), tlsHandshakeFinished);
                }
            } else {
                OpenpathLogging.e("reader " + readerId + " got mtu response but is disconnected");
            }
        }
    };

    /**
     * Removing before posting keeps a single pending handshake request, and each call restarts the
     * one-second delay.
     */
    private void enqueueSendHandshakeRequest() {
        if (null != handler) {
            OpenpathLogging.d("enqueueing send handshake request for reader " + readerId);
            handler.removeCallbacks(sendHandshakeRunnable);
            handler.postDelayed(sendHandshakeRunnable, TRIGGER_SEND_HANDSHAKE_TIMEOUT);
        }
    }

    private void dequeueSendHandshakeRequest() {
        if (null != handler) {
            OpenpathLogging.d("de-queueing mtu size request for reader " + readerId);
            handler.removeCallbacks(sendHandshakeRunnable);
        }
    }

    /**
     * Leaves tlsRxBuffer alone, because startTLSHandshake replaces it with a new list.
     */
    private void cleanupTlsSession() {
        sslEngine = null;
        sourcePort = -1;
        tlsHandshakeFinished = false;
    }

    /**
     * The threshold is compared against raw RSSI readings in updateRssi: the enter check uses
     * above it, the exit check below it minus 15.
     */
    void configureAutoUnlock(boolean enabled, int threshold) {
        autoUnlockEnabled = enabled;
        autoUnlockRssi = threshold;
    }

    boolean isInternetConnected() {
        return internetStatus;
    }

    boolean wantsConnection() {
        return !disconnectRequested;
    }

    /**
     * Only stored here and returned by getTouchThreshold; no logic in this class reads it.
     */
    void configureTouchUnlock(int touchThreshold) {
        touchUnlockRssi = touchThreshold;
    }

    void setHandler(Handler handler) {
        this.handler = handler;
    }

    void updateInternetStatus(boolean status) {
        this.internetStatus = status;
    }

    double getWeightedRssi() {
        return rssiWeighted;
    }

    long getLastSeenAt() {
        return lastSeenAt;
    }

    int getOtpCode() {
        return otpCode;
    }

    int getReaderId() {
        return readerId;
    }

    int getRssi() {
        return rssi;
    }

    int getTouchThreshold() {
        return touchUnlockRssi;
    }

    boolean hasBleHandshakeFinished() {
        return bleHandshakeFinished;
    }

    boolean hasSentToken() {
        return sentToken;
    }

    boolean hasTlsHandshakeFinished() {
        return tlsHandshakeFinished;
    }

    boolean isCallingApi() {
        return callingApi;
    }

    /**
     * Both branches return the field, so a null manager does not change the result.
     */
    boolean isConnected() {
        if (isConnected && manager != null) {
            return true;
        }
        return isConnected;
    }

    /**
     * True only between the connecting callback and service discovery. servicesDiscovered is reset
     * on disconnection, so the next connect can report connecting again.
     */
    boolean isConnecting() {
        return isConnecting && !servicesDiscovered;
    }

    boolean isInRange() {
        return inRange;
    }

}
