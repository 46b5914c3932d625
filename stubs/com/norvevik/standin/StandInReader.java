// Stand-in for a door reader (a device). Over BLE it works on Robolectric's Bluetooth shadows: it
// advertises its name (reader id, rolling code, connectable / touch bits) to the running scans,
// takes the GATT connection on its UART service, answers the MTU and handshake messages, carries
// TLS over the UART writes and notifications and answers the HTTP requests inside it. Over wifi
// it is an HTTPS endpoint on 127.0.0.1 (its port goes to the setting norvevik.reader.port) that
// answers the same requests. Its certificate (CN = the reader's host name) is issued by the
// stand-in cloud CA that also signs the user's certificate.
package com.norvevik.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Base64;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

public class StandInReader {
    private static final UUID UART = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte MTU_RESP = 0x02, HANDSHAKE_REQ = 0x03, HANDSHAKE_RESP = 0x04, TLS_DATA = 0x14;

    public final int readerId;
    /** Request lines received, e.g. "ble POST /entries/5/unlock". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** GATT connections the phone opened. */
    public final List<BluetoothGatt> connections = new CopyOnWriteArrayList<>();
    /** When false, a GATT connection stays pending (the reader is busy). */
    public volatile boolean acceptConnections = true;
    private final char envChar;
    private final SSLContext tls;
    private final BluetoothDevice device;
    private final Handler air;
    private final int port;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    private SSLEngine engine;
    private byte[] tlsIn = new byte[0];
    private final ByteArrayOutputStream httpIn = new ByteArrayOutputStream();
    private int rollingCode = 1;
    private HttpsServer wifi;

    /** envChar: the environment letter the reader advertises ('d' dev, 'p' prod, ...). */
    public StandInReader(int readerId, String hostname, char envChar) throws Exception {
        this.readerId = readerId;
        this.envChar = envChar;
        this.port = 0x100 + (readerId & 0xff);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair key = generator.generateKeyPair();
        StringWriter csr = new StringWriter();
        try (PemWriter writer = new PemWriter(csr)) {
            writer.writeObject(new PemObject("CERTIFICATE REQUEST", new JcaPKCS10CertificationRequestBuilder(
                    new X500Name("CN=" + hostname), key.getPublic()).build(
                    new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())).getEncoded()));
        }
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        StandInCa ca = StandInCa.get();
        Certificate cert = x509.generateCertificate(new ByteArrayInputStream(ca.signCsr(csr.toString()).getBytes()));
        Certificate caCert = x509.generateCertificate(new ByteArrayInputStream(ca.caPem().getBytes()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("reader", key.getPrivate(), new char[0], new Certificate[] {cert, caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), ca.trustManagers().getTrustManagers(), null);

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                String.format("C0:FF:EE:%02X:%02X:%02X", (readerId >> 16) & 0xff, (readerId >> 8) & 0xff, readerId & 0xff));
        shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
        HandlerThread thread = new HandlerThread("reader-" + readerId);
        thread.start();
        air = new Handler(thread.getLooper());
    }

    /** One advertisement at this RSSI to every running scan; touchRequestId -1 means no touch. */
    public void advertise(int rssi, boolean connectable, int touchRequestId) {
        byte[] id = new byte[12];
        ByteBuffer.wrap(id).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(readerId).putInt(rollingCode++ & 0xffffff)
                .putInt(8, touchRequestId == -1 ? 0 : touchRequestId);
        id[7] = (byte) ((connectable ? 0x1 : 0) | (touchRequestId != -1 ? 0x4 : 0) | 0x8);
        byte[] name = ("opr" + envChar + "r" + Base64.encodeToString(id, Base64.NO_WRAP)).getBytes(StandardCharsets.US_ASCII);
        ByteBuffer adv = ByteBuffer.allocate(7 + 2 + name.length);
        adv.put(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x04, (byte) 0xfe}).put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), rssi, SystemClock.elapsedRealtimeNanos());
        // Every registered scan callback gets this result as an all-matches report, whatever
        // ScanFilters or ScanSettings its scan was started with; Android instead reports to a scan
        // only the advertisements its filters match, with the callback type its settings asked
        // for.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Starts the wifi endpoint on 127.0.0.1 and points norvevik.reader.port at it. */
    public void startWifi() throws Exception {
        wifi = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wifi.setHttpsConfigurator(new HttpsConfigurator(tls));
        wifi.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] answer = answer("wifi " + exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body).split("\n", 2);
            byte[] out = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        wifi.start();
        System.setProperty("norvevik.reader.port", "" + wifi.getAddress().getPort());
    }

    /** Out of range: the phone's GATT connections drop, the wifi endpoint stops. */
    public void stop() {
        for (BluetoothGatt connection : connections) {
            if (shadowOf(connection).isConnected()) {
                shadowOf(connection).notifyDisconnection(device.getAddress());
            }
        }
        if (wifi != null) {
            wifi.stop(0);
            System.clearProperty("norvevik.reader.port");
        }
        air.getLooper().quit();
    }

    /** Status line code and JSON body, as the reader's API answers. */
    private String answer(String method, String path, String body) {
        requests.add(method + " " + path);
        int status = path.equals("/tokens/addOne") ? 201
                : path.matches("/(entries|readers)/\\d+/(unlock|revertState)|/lockdownPlans/\\d+/(trigger|revert)") ? 200 : 404;
        return status + "\n{\"intCode\":" + status + "}";
    }

    private void onGattConnection(BluetoothGatt gatt) {
        connections.add(gatt);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // The reader gets the bytes as soon as the phone sets this characteristic's value.
                // On Android, setValue only changes the local copy, and nothing reaches the remote
                // device until writeCharacteristic is called.
                byte[] copy = value.clone();
                air.post(() -> fromPhone(gatt, copy));
                return super.setValue(value);
            }
        });
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE) {
            // As with RX, the reader reacts when the descriptor's value is set. On Android,
            // setValue on a descriptor is local, and only writeDescriptor sends it to the remote
            // device.
            @Override
            public boolean setValue(byte[] value) {
                // notifications on: tell the phone the MTU the reader takes
                if (value.length > 0 && value[0] != 0) {
                    air.post(() -> notifyPhone(gatt, new byte[] {MTU_RESP, (byte) 244}));
                }
                return super.setValue(value);
            }
        });
        uart.addCharacteristic(tx);
        shadow.addDiscoverableService(uart);
        shadow.allowCharacteristicNotification(tx);
        air.post(() -> {
            if (acceptConnections) {
                this.gatt = gatt;
                this.tx = tx;
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    private void notifyPhone(BluetoothGatt gatt, byte[] value) {
        if (gatt == this.gatt && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, value);
        }
    }

    private void fromPhone(BluetoothGatt gatt, byte[] value) {
        try {
            if (value[0] == HANDSHAKE_REQ) {
                // byte 1: the phone still holds a TLS session; else (or with none here) a new one
                boolean restart = value[1] == 0 || engine == null;
                if (restart) {
                    engine = tls.createSSLEngine();
                    engine.setUseClientMode(false);
                    engine.setWantClientAuth(true);
                    tlsIn = new byte[0];
                    httpIn.reset();
                }
                notifyPhone(gatt, new byte[] {HANDSHAKE_RESP, (byte) port, (byte) (port >> 8), (byte) (restart ? 1 : 0)});
            } else if (value[0] == TLS_DATA && engine != null) {
                byte[] joined = new byte[tlsIn.length + value.length - 3];
                System.arraycopy(tlsIn, 0, joined, 0, tlsIn.length);
                System.arraycopy(value, 3, joined, tlsIn.length, value.length - 3);
                ByteBuffer in = ByteBuffer.wrap(joined);
                SSLEngineResult result;
                do {
                    ByteBuffer app = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
                    result = engine.unwrap(in, app);
                    runTasks();
                    httpIn.write(app.array(), 0, app.position());
                    sendTls(gatt, ByteBuffer.allocate(0));
                } while (in.hasRemaining() && result.getStatus() == SSLEngineResult.Status.OK);
                tlsIn = new byte[in.remaining()];
                in.get(tlsIn);
                answerHttp(gatt);
            }
        } catch (Exception e) {
            android.util.Log.e("StandInReader", "reader " + readerId + " tls", e);
        }
    }

    private void runTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    /** Wraps app (or the handshake records the engine wants to send) into one notification. */
    private void sendTls(BluetoothGatt gatt, ByteBuffer app) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (app.hasRemaining() || engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
            ByteBuffer net = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            SSLEngineResult result = engine.wrap(app, net);
            runTasks();
            out.write(net.array(), 0, net.position());
            if (result.bytesProduced() == 0 && result.bytesConsumed() == 0) {
                break;
            }
        }
        if (out.size() > 0) {
            byte[] frame = new byte[out.size() + 3];
            frame[0] = TLS_DATA;
            frame[1] = (byte) port;
            frame[2] = (byte) (port >> 8);
            System.arraycopy(out.toByteArray(), 0, frame, 3, out.size());
            notifyPhone(gatt, frame);
        }
    }

    /** Answers once the request's head and Content-Length bytes of body are in. */
    private void answerHttp(BluetoothGatt gatt) throws Exception {
        String text = httpIn.toString("UTF-8");
        int end = text.indexOf("\r\n\r\n");
        if (end < 0) {
            return;
        }
        String head = text.substring(0, end);
        int length = 0;
        for (String line : head.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = text.substring(end + 4).getBytes(StandardCharsets.UTF_8);
        if (body.length < length) {
            return;
        }
        httpIn.reset();
        String[] requestLine = head.split("\r\n")[0].split(" ");
        String bodyText = new String(body, StandardCharsets.UTF_8);
        String[] answer = answer("ble " + requestLine[0], requestLine[1], bodyText).split("\n", 2);
        JSONObject data = new JSONObject(bodyText).optJSONObject("data");
        long requestId = data == null ? -1 : data.optLong("requestId", -1);
        String response = "HTTP/1.1 " + answer[0] + (answer[0].equals("404") ? " Not Found" : " OK") + "\r\n"
                + (requestId == -1 ? "" : "X-OP-Request-Id: " + requestId + "\r\n")
                + "Content-Type: application/json\r\nContent-Length: " + answer[1].length() + "\r\n\r\n" + answer[1];
        sendTls(gatt, ByteBuffer.wrap(response.getBytes(StandardCharsets.UTF_8)));
    }
}
