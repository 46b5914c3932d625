/*
 * Keeps one asynchronous Paho MQTT client connected to an AWS IoT broker and retries with a
 * growing backoff. start creates a background HandlerThread, and its Handler runs every delayed
 * task and follow-up, so start must run before connect, disconnect or reconnect, which all use the
 * handler. connect builds the broker host from the endpoint. It then authenticates with either
 * stored certificates through a socket factory or a WebSocket URL signed with the credentials from
 * updateCredentials, and hands the outcome to connectListener. Connect failures, connection loss
 * and disconnects all end in handleDisconnected, which closes the client, tells the
 * ConnectionListener and, while reconnectEnabled is set, schedules reconnectTask after
 * reconnectDelay.
 */
package com.norvevik.mobileaccesscore;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.StringUtils;
import com.instacart.library.truetime.TrueTime;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

class MqttConnection {
    private Region region;
    private String accountEndpointPrefix;
    private String endpoint;
    private MqttAsyncClient client;
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Guards only started in start and stop; connect, disconnect and reconnect synchronize on the
     * instance instead.
     */
    private final Object lock = new Object();
    private boolean started = false;
    /**
     * Set by connect and reconnect, cleared by disconnect; handleDisconnected schedules a retry
     * only while it is true, so disconnect and stop end the retry loop.
     */
    private boolean reconnectEnabled;
    /**
     * Milliseconds before the next retry; 0 means post at once, reconnectTask doubles it up to
     * 900000, and resetDelayTask restores 5000.
     */
    private int reconnectDelay = 5000;
    /**
     * Set by updateCredentials and cleared by clearCredentials; with stored certificates it is one
     * of two ways past the guard in connect.
     */
    boolean hasCredentials = false;
    /**
     * True from the start of a connect attempt until connectListener succeeds or
     * handleDisconnected runs; it keeps a second attempt from overlapping.
     */
    boolean connecting;
    private StaticCredentialsProvider credentials;

    private KpiTracker kpi;
    private OpenpathForegroundService service;
    private ConnectionListener listener;
    private TitaniumSecurity credentialStore;

    /**
     * Callbacks may arrive on the handler thread, on Paho's callback thread or on the thread that
     * called disconnect or connect.
     */
    abstract static class ConnectionListener {
        abstract void onStateChanged(ConnectionState state);
        abstract void onMessageReceived(String topic, String message);
        abstract void onError(Throwable throwable);
    }

    enum ConnectionState {
        Connected,
        ConnectionLost
    }

    /**
     * No thread or handler is created here; start must be called before anything that posts to the
     * handler.
     */
    MqttConnection(OpenpathForegroundService service, ConnectionListener listener, TitaniumSecurity credentialStore) {
        this.service = service;
        this.listener = listener;
        this.credentialStore = credentialStore;
        kpi = KpiTracker.getInstance();
    }

    /**
     * Cancels all three scheduled tasks so none of them acts on the old client, then closes the
     * client and drops it so isConnected turns false. It runs even when nothing was connected, so
     * the listener can see ConnectionLost more than once.
     */
    private void handleDisconnected() {
        OpenpathLogging.v("disconnected");
        kpi.onMqttDisconnected();
        connecting = false;
        handler.removeCallbacks(resetDelayTask);
        handler.removeCallbacks(keepAliveTask);
        handler.removeCallbacks(reconnectTask);
        // If close throws, client keeps its reference.
        if (client != null) {
            try {
                client.close();
                client = null;
            } catch (MqttException e) {
                OpenpathLogging.v("error closing client", e);
            }
        }
        listener.onStateChanged(MqttConnection.ConnectionState.ConnectionLost);
        if (reconnectEnabled) {
            OpenpathLogging.v("reconnecting in " + reconnectDelay);
            // Only reconnect sets the delay to 0, which gives an immediate retry.
            if (reconnectDelay == 0) {
                handler.post(reconnectTask);
            } else {
                handler.postDelayed(reconnectTask, reconnectDelay);
            }
        }
    }

    /**
     * Appends the port, for example "abc.iot.us-east-1.amazonaws.com" becomes
     * "abc.iot.us-east-1.amazonaws.com:443"; extractHost strips it again when parsing. These
     * credentials are used only when no stored certificates exist for service.userOpal.
     */
    void updateCredentials(String endpoint, StaticCredentialsProvider credentialsProvider) {
        OpenpathLogging.v("updateCredentials");
        this.endpoint = endpoint + ":443";
        this.credentials = credentialsProvider;
        hasCredentials = true;
    }

    /**
     * The listener is told ConnectionLost during stop, then every pending post is dropped and the
     * thread quits; a later start builds a new thread and handler.
     */
    void stop() {
        synchronized (lock) {
            if (started) {
                OpenpathLogging.v("mqtt stop");
                disconnect();
                handleDisconnected();
                clearCredentials();
                handler.removeCallbacksAndMessages(null);
                handlerThread.quit();
                started = false;
            }
        }
    }

    /// connect
    /// Attempts to connect to the specified endpoint.  This is a no-op if the client is already
    /// connected, or is in the process of being connected.
    synchronized void connect() {
        OpenpathLogging.v("connect");
        reconnectEnabled = true;

        // Checked on every call; stored certificates take priority over updateCredentials for the
        // client id, the endpoint and the transport.
        boolean hasStoredCredentials = credentialStore.hasIotCertificates(service.userOpal);

        // With no credentials of either kind, nothing is attempted and no retry is scheduled,
        // although reconnectEnabled is already true.
        if (!connecting && !isConnected() && (hasCredentials || hasStoredCredentials)) {
            // Drops a pending retry so it cannot start a second attempt after this one.
            handler.removeCallbacks(reconnectTask);

            String clientId;
            if (hasStoredCredentials) {
                clientId = credentialStore.getThingName(service.userOpal);
            } else {
                clientId = UUID.randomUUID().toString();
            }
            if (hasStoredCredentials) {
                endpoint = credentialStore.getAwsEndpoint(service.userOpal);
            }

            OpenpathLogging.v("connecting with client id " + clientId + " to " + endpoint);

            // Every failure path below goes through handleDisconnected, which resets this to
            // false.
            connecting = true;
            // Not the MQTT client id: this is the first host label, used as the broker host
            // prefix. For "abc.iot.us-east-1.amazonaws.com:443" it is "abc", the region is
            // us-east-1, and brokerUrl is "abc.iot.us-east-1.amazonaws.com".
            // Throws IllegalArgumentException for a malformed endpoint or unknown region name. It
            // is caught here and handled as a disconnect.
            try {
                this.accountEndpointPrefix = accountPrefixFromEndpoint(endpoint);
                this.region = regionFromEndpoint(endpoint);
            } catch (IllegalArgumentException ex) {
                OpenpathLogging.e("endpoint error", ex);
                handleDisconnected();
                return;
            }
            // The domain suffix comes from the Region object, not from the text of the endpoint.
            String brokerUrl = String.format("%s.iot.%s.%s", this.accountEndpointPrefix, this.region.getName(), this.region.getDomain());

            MqttConnectOptions connectOptions = new MqttConnectOptions();
            // With a clean session the broker keeps no subscriptions between connections, so
            // callers must subscribe again after each Connected.
            connectOptions.setCleanSession(true);
            // 1200 seconds, the same 20-minute period that keepAliveTask uses.
            connectOptions.setKeepAliveInterval(20 * 60);
            // Paho's own reconnect is off; reconnectTask does all retries with its own backoff.
            connectOptions.setAutomaticReconnect(false);

            if (hasStoredCredentials) {
                connectOptions.setSocketFactory(credentialStore.createSslSocketFactory(service.userOpal));
            } else {
                // The device clock is the fallback; TrueTime replaces it with network time,
                // waiting at most 3000 ms for a server response. The value is passed to the signer
                // as the signing time.
                long brokerTime = System.currentTimeMillis();
                try {
                    TrueTime.build()
                        .withServerResponseDelayMax(3000)
                        .initialize();

                    brokerTime = TrueTime.now().getTime();
                } catch (IOException ex) {
                    // this is bad, but we'll try our best with local time anyway
                    OpenpathLogging.v("true time failed to init", ex);
                }
                String signedUrl = new WebSocketUrlSigner("iotdata").getSignedUrl(
                        endpoint,
                        credentials.getCredentials(),
                        brokerTime);
                // When server URIs are set in the options, Paho connects to them in place of the
                // URI given to the client below.
                connectOptions.setServerURIs(new String[] { signedUrl });
            }

            try {
                String paths = hasStoredCredentials && FeatureFlag.ALNP_AWS.isEnabled() ? "ssl://" : "wss://";
                // The norvevik.mqtt.host system property replaces the whole host:port part when it
                // is set.
                String uri = paths + System.getProperty("norvevik.mqtt.host", brokerUrl + ":443");
                client = new MqttAsyncClient(
                        uri,
                        clientId,
                        new MemoryPersistence());
                client.setCallback(mqttCallback);

                // Returns at once, and the result arrives in connectListener; the KPI call that
                // follows records the attempt before its outcome is known.
                client.connect(connectOptions, null, connectListener);
                kpi.onMqttConnected();
                } catch (NullPointerException | MqttException ex) {
                OpenpathLogging.e("connect error", ex);
                handleDisconnected();
            }
        }
    }

    /// disconnect
    /// Disconnects from the broker.
    synchronized void disconnect() {
        // Clears reconnectEnabled before anything else so that handleDisconnected schedules no
        // retry. It blocks until the broker disconnect completes, and when nothing is connected it
        // still runs handleDisconnected to cancel tasks and close any half-open client.
        OpenpathLogging.v("disconnect");
        reconnectEnabled = false;
        if (client != null && isConnected()) {
            try {
                OpenpathLogging.v("disconnecting from mqtt");
                client.disconnect().waitForCompletion();
                handleDisconnected();
            } catch (MqttException ex) {
                OpenpathLogging.e("disconnect error", ex);
                handleDisconnected();
            }
        } else {
            handleDisconnected();
        }
    }

    /// isConnected
    /// Returns true if currently connected to the broker.
    boolean isConnected() {
        // False while client is null, before the first connect and after handleDisconnected.
        return client != null && client.isConnected();
    }

    /**
     * Subscribes at QoS 0, and does nothing while not connected; subscribeListener only logs the
     * result.
     */
    void subscribe(String topicPattern) {
        OpenpathLogging.v("subscribe " + topicPattern);
        if (isConnected()) {
            try {
                client.subscribe(topicPattern, 0, null, subscribeListener);
            } catch (MqttException ex) {
                OpenpathLogging.e("subscribe error", ex);
            }
        }
    }

    /// reconnect
    /// Disconnects and sets up for an immediate reconnect.
    synchronized void reconnect() {
        // The disconnect is asynchronous; disconnectListener runs handleDisconnected 200 ms later,
        // which posts reconnectTask at once because the delay is 0. reconnectTask then turns 0
        // into 5000 and doubles it to 10000 before connecting.
        OpenpathLogging.v("reconnect");
        reconnectDelay = 0;
        reconnectEnabled = true;
        if (client != null && isConnected()) {
            try {
                OpenpathLogging.v("disconnecting from mqtt");

                client.disconnect(null, disconnectListener);
            } catch (MqttException ex) {
                OpenpathLogging.e("disconnect error", ex);
                handleDisconnected();
            }
        } else {
            handleDisconnected();
        }
    }

    /// start
    /// Starts the thread for the Mqtt client
    void start() {
        // A second start without stop is ignored.
        synchronized (lock) {
            if (!started) {
                OpenpathLogging.v("mqtt start");
                this.started = true;
                handlerThread = new HandlerThread("mqtt", Process.THREAD_PRIORITY_BACKGROUND);
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
        }
    }

    /**
     * Publishes at QoS 0 without retain. Success is reported only through callback with
     * Boolean.TRUE or FALSE; when not connected or when publish throws, callback is never called,
     * and the method returns false on every path.
     */
    boolean publish(String topic, String message, Consumer callback) {
        OpenpathLogging.v("publish " + topic + " " + redactMessage(message));
        if (isConnected()) {
            kpi.recordMqttDataSent(message.length());
            try {
                IMqttActionListener publishListener = new IMqttActionListener() {
                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        OpenpathLogging.e("asyncActionToken = " + asyncActionToken, exception);
                        callback.accept(Boolean.FALSE);
                    }

                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        OpenpathLogging.d("asyncActionToken = " + asyncActionToken.isComplete());
                        callback.accept(Boolean.TRUE);
                    }
                };
                client.publish(topic, message.getBytes(StringUtils.UTF8), 0, false, null, publishListener);
            } catch (MqttException ex) {
                OpenpathLogging.e("publish error", ex);
            }
        }
        return false;
    }

    /**
     * On success, connecting is cleared and the backoff reset, the keep-alive and the Connected
     * report are scheduled. On failure, onError fires at once and handleDisconnected follows 200
     * ms later on the handler thread.
     */
    private IMqttActionListener connectListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            OpenpathLogging.v("mqtt connect successful");
            connecting = false;

            // after successfully connecting for a full minute, reset the reconnect time to
            // default
            handler.postDelayed(resetDelayTask, 60 * 1000);

            // check to make sure we are still connected every 20 min
            handler.postDelayed(keepAliveTask, 20 * 60 * 1000);

            // Connected is reported from the handler thread after 200 ms, not from Paho's callback
            // thread.
            handler.postDelayed(() -> {
                listener.onStateChanged(ConnectionState.Connected);
            }, 200);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            OpenpathLogging.e("mqtt connection failed", exception);
            listener.onError(exception);
            handler.postDelayed(() -> {
                handleDisconnected();
            }, 200);
        }
    };

    /**
     * Used only by reconnect; both outcomes lead to handleDisconnected, so the retry goes ahead
     * even when the disconnect fails.
     */
    private IMqttActionListener disconnectListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            OpenpathLogging.v("mqtt disconnect successful");
            handler.postDelayed(() -> {
                handleDisconnected();
            }, 200);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            OpenpathLogging.v("mqtt disconnect failed");
            handler.postDelayed(() -> {
                handleDisconnected();
            }, 200);
        }
    };

    private IMqttActionListener subscribeListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            OpenpathLogging.v("mqtt subscribe successful");
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            OpenpathLogging.v("mqtt subscribe failed", exception);
        }
    };

    private MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            OpenpathLogging.v("mqtt connection lost", cause);
            // reconnectEnabled is still true after a lost connection, so handleDisconnected
            // schedules a retry with the current reconnectDelay.
            handler.postDelayed(() -> {
                handleDisconnected();
            }, 200);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            try {
                // The payload is decoded as UTF-8, and the KPI counts the characters of the
                // decoded string.
                byte[] messageBytes = message.getPayload();
                String messageLog = new String(messageBytes, "UTF-8");
                kpi.recordMqttDataReceived(messageLog.length());
                listener.onMessageReceived(topic, messageLog);
            } catch (UnsupportedEncodingException ex) {
                OpenpathLogging.e("encoding error in mqtt callback", ex);
            } catch (Exception ex) {
                OpenpathLogging.e("error in mqtt callback", ex);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    /**
     * Retries only when both service.isRefreshThrottled() and service.isNetworkConnected() are
     * true; otherwise nothing is rescheduled until connect or reconnect is called again. The delay
     * is doubled before connecting, so failed attempts wait 5000, then 10000, 20000 and so on, up
     * to 900000 ms.
     */
    private Runnable reconnectTask = () -> {
        OpenpathLogging.v("mqtt reconnect " + service.isRefreshThrottled() + " " + service.isNetworkConnected());
        if (service.isRefreshThrottled() && service.isNetworkConnected()) {
            if (reconnectDelay == 0) {
                reconnectDelay = 5000;
            }
            reconnectDelay *= 2;
            // Put ceiling of 15 minutes between subsequent reconnect attempts
            if (reconnectDelay > 900000) {
                reconnectDelay = 900000;
            }
            connect();
        }
    };

    /**
     * Pings every 20 minutes and reschedules itself only while connected; handleDisconnected also
     * cancels it.
     */
    private Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            OpenpathLogging.v("keep alive " + isConnected());
            if (isConnected()) {
                try {
                    client.checkPing(null, null);
                } catch (MqttException ex) {
                    OpenpathLogging.e("keep alive exception", ex);
                }
                handler.postDelayed(keepAliveTask, 20 * 60 * 1000);
            }
        }
    };

    /**
     * Runs 60 seconds after a successful connect; handleDisconnected cancels it, so a connection
     * that lasts less than a minute keeps the grown delay.
     */
    private Runnable resetDelayTask = () -> reconnectDelay = 5000;

    ////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////
    ///                       PURE[ISH] METHODS                          ///
    ////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////

    void clearCredentials() {
        // Affects only the credentials from updateCredentials; stored certificates still let
        // connect proceed.
        OpenpathLogging.v("clearCredentials");
        hasCredentials = false;
        credentials = null;
    }
    private static String[] splitDomain(String domainUrl) {
        // The dot is escaped because split takes a regular expression.
        return domainUrl.split("\\.");
    }
    private static String extractHost(String endpoint) {
        // Returns the text before the first colon, so "abc.iot.us-east-1.amazonaws.com:443" gives
        // the bare host, and a host without a port is returned unchanged.
        return endpoint.split(":")[0];
    }
    /**
     * Accepts five labels, such as "abc.iot.us-east-1.amazonaws.com", or six ending in "cn", such
     * as "abc.iot.cn-north-1.amazonaws.com.cn". Labels 0 and 2 are not checked here, and the
     * comparisons ignore case.
     */
    private static void validateEndpoint(String endpoint) {
        String[] components = splitDomain(endpoint);

        if (components.length != 5 && components.length != 6) {
            throw new IllegalArgumentException("Bad endpoint format.  Expected XXXXXX.iot.[region].amazonaws.com[.cn]");
        } else if (components.length == 6 && !"cn".equalsIgnoreCase(components[5])) {
            throw new IllegalArgumentException("Bad endpoint format.  Expected XXXXXX.iot.[region].amazonaws.com[.cn]");
        } else if (!"iot".equalsIgnoreCase(components[1])
                || !"amazonaws".equalsIgnoreCase(components[3])
                || !"com".equalsIgnoreCase(components[4])) {

            throw new IllegalArgumentException("Bad endpoint format.  Expected XXXXXX.iot.[region].amazonaws.com[.cn]");
        }
    }
    static Region regionFromEndpoint(String endpoint) {
        String host = extractHost(endpoint);
        validateEndpoint(host);
        // Label 2 is the region name, for example "us-east-1".
        return Region.getRegion(Regions.fromName(splitDomain(host)[2]));
    }
    private static String accountPrefixFromEndpoint(String endpoint) {
        String host = extractHost(endpoint);
        validateEndpoint(host);
        String[] components = splitDomain(host);

        // Label 0, "abc" in "abc.iot.us-east-1.amazonaws.com".
        return components[0];
    }
    private String redactMessage(String message) {
        // don't log the entire cert
        if (!message.isEmpty() && message.contains("\"certificate\":\"-----BEGIN CERTIFICATE-----")) {
            return "message redacted";
        } else {
            return message;
        }
    }
}
