/*
 * Manages one MQTT connection to an AWS IoT endpoint through Paho's async client, using client
 * certificates over TLS when the security helper holds IoT certificates for the current user, and
 * otherwise a signed WebSocket URL built from temporary credentials. start must run first, because
 * it creates the background handler thread that every timer posts to: reconnect backoff,
 * keep-alive ping, backoff reset and delayed status notices. close tears that thread down. Connect
 * failures, finished disconnects and lost connections all end in onDisconnect, which closes the
 * client, reports ConnectionLost and, while retrying is on, schedules mReconnect to call connect
 * again with a growing delay. mConnecting, mRetryConnection and mReconnectTime are shared between
 * callers, Paho callback threads and the handler thread.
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

class TitaniumPaho
{
    /**
     * Part counts and indexes for a host split on dots, such as abc.iot.us-east-1.amazonaws.com,
     * which has 5 parts, or the same host ending in .cn, which has 6.
     */
    private static final int ENDPOINT_SPLIT_SIZE    = 5;
    private static final int ENDPOINT_CN_SPLIT_SIZE = 6;
    private static final int ENDPOINT_PREFIX_OFFSET = 0;
    private static final int ENDPOINT_IOT_OFFSET    = 1;
    private static final int ENDPOINT_REGION_OFFSET = 2;
    private static final int ENDPOINT_DOMAIN_OFFSET = 3;
    private static final int ENDPOINT_TLD_OFFSET    = 4;
    private static final int ENDPOINT_CN_TLD_OFFSET = 5;

    enum TitaniumMqttClientStatus
    {
        Connected,
        ConnectionLost,
    }

    abstract static class TitaniumMqttEventHandler
    {
        void onStatusChange(TitaniumMqttClientStatus status) { }
        void onConnectionError(Throwable cause) { }
        void onMessageReceived(String topic, String message) { }
    }

    /**
     * Retry delays are in milliseconds; zero means the next attempt is posted at once rather than
     * delayed.
     */
    private static final    int    DEFAULT_RETRY_CONNECT_TIME = 5000;
    private static final    int    SHORT_RETRY_CONNECT_TIME   = 0;
    /**
     * 15 * 60 * 1000 = 900000 ms is the ceiling for the doubling backoff.
     */
    private static final    int    MAX_RETRY_CONNECT_TIME     = 15 * 60 * 1000;
    /**
     * 1200000 ms is sent to Paho as a 1200-second keep-alive interval and is also the period of
     * the mKeepAlive ping.
     */
    private static final    int    MQTT_KEEP_ALIVE_TIME       = 20 * 60 * 1000;
    private static final    String WSS_PREFIX  = "wss://";
    private static final    String SSL_PREFIX  = "ssl://";
    private static final    String PORT_443    = ":443";
    private static final    String PORT_8883   = ":8883";
    private static final    String MESSAGE_REDACTED = "message redacted";
    private final           Object mLock       = new Object();
                            /**
                             * Set when an attempt starts and cleared on connect success or in
                             * onDisconnect; while set, further connect calls do nothing.
                             */
                            boolean mConnecting;
    private                 boolean mRunning   = false;
    /**
     * Backoff delay read by onDisconnect when it schedules the next attempt, doubled by mReconnect
     * and reset to the default one minute after a successful connect.
     */
    private                 int     mReconnectTime = DEFAULT_RETRY_CONNECT_TIME;
                            /**
                             * Without certificates, connect proceeds only while this is true;
                             * updateCredentials sets it and clearCredentials clears it.
                             */
                            boolean mCredentialsValid = false;

    private TitaniumKpi  mKpi;
    private OpenpathForegroundService mService;
    private TitaniumMqttEventHandler mEventHandler;
    private TitaniumSecurity         mSecurity;

    private MqttAsyncClient mMqttClient;

    private StaticCredentialsProvider mCredentialsProvider;
    private String mAwsEndpoint;
    private String mAccountEndpointPrefix;
    private Region mRegion;

    private HandlerThread mHandlerThread;
    private Handler       mHandler;

    /**
     * True after connect or reconnect and false after disconnect; onDisconnect schedules another
     * attempt only while it is true.
     */
    private boolean        mRetryConnection;

    TitaniumPaho(OpenpathForegroundService service,
                 TitaniumMqttEventHandler eventHandler,
                 TitaniumSecurity security)
    {
        mService = service;
        mEventHandler = eventHandler;
        mSecurity = security;
        mKpi = TitaniumKpi.getInstance();
    }

    /**
     * Repeat calls do nothing while running. connect, onDisconnect and the listeners use mHandler
     * without a null check, so start must come before them.
     */
    void start()
    {
        synchronized (mLock) {
            if (!mRunning) {
                OpenpathLogging.v("mqtt start");
                mRunning = true;
                mHandlerThread = new HandlerThread("mqtt", Process.THREAD_PRIORITY_BACKGROUND);
                mHandlerThread.start();
                mHandler = new Handler(mHandlerThread.getLooper());
            }
        }
    }

    /**
     * disconnect runs first so that mRetryConnection is false before onDisconnect runs, which
     * keeps it from scheduling a reconnect; pending callbacks are then dropped and the looper
     * thread stops.
     */
    void close()
    {
        synchronized (mLock) {
            if (mRunning) {
                OpenpathLogging.v("mqtt stop");
                disconnect();
                onDisconnect();
                clearCredentials();
                mHandler.removeCallbacksAndMessages(null);
                mHandlerThread.quit();
                mRunning = false;
            }
        }
    }

    boolean isConnected()
    { return (mMqttClient != null) && mMqttClient.isConnected(); }

    /**
     * Appends the port, so abc.iot.eu-west-1.amazonaws.com is stored as
     * abc.iot.eu-west-1.amazonaws.com:443; stripPort removes it again before parsing.
     */
    void updateCredentials(String awsEndpoint, StaticCredentialsProvider credentialsProvider)
    {
        OpenpathLogging.v("updateCredentials");
        mAwsEndpoint = awsEndpoint + PORT_443;
        mCredentialsProvider = credentialsProvider;
        mCredentialsValid = true;
    }

    void clearCredentials()
    {
        OpenpathLogging.v("clearCredentials");
        mCredentialsValid = false;
        mCredentialsProvider = null;
    }

    /**
     * mRetryConnection is set even when the guard below skips the attempt, so a later onDisconnect
     * will still schedule retries.
     */
    synchronized void  connect()
    {
        OpenpathLogging.v("connect");
        mRetryConnection = true;
        String clientID = "";

        final boolean addr2Present = mSecurity.hasIotCertificates(mService.userOpal);

        if ( !mConnecting && !isConnected() && (mCredentialsValid || addr2Present) ) {
            // Cancels a pending backoff attempt so it cannot fire while this one is in progress.
            mHandler.removeCallbacks(mReconnect);

            // With certificates, the thing name is the client ID and the endpoint comes from the
            // security store, replacing any value from updateCredentials; otherwise each attempt
            // uses a fresh random UUID.
            if(addr2Present){
                clientID = mSecurity.getThingName(mService.userOpal);
            } else {
                clientID = UUID.randomUUID().toString();
            }

            if(addr2Present){
                mAwsEndpoint = mSecurity.getAwsEndpoint(mService.userOpal);
            }

            OpenpathLogging.v("connecting with client id " + clientID + " to " + mAwsEndpoint);
            mConnecting = true;
            // Both parsers throw IllegalArgumentException for a host not shaped like
            // prefix.iot.region.amazonaws.com[.cn]; that exception is caught here.
            try {
                mAccountEndpointPrefix = getAccountPrefixFromEndpont(mAwsEndpoint);
                mRegion = getRegionFromIotEndpoint(mAwsEndpoint);
            }
            catch (IllegalArgumentException ex) {
                OpenpathLogging.e("endpoint error", ex);
                // Clears mConnecting and, because mRetryConnection is true, schedules a retry.
                onDisconnect();
                return;
            }
            // Rebuilds the host from its parts, so prefix abc and region us-east-1 give
            // abc.iot.us-east-1 followed by that region's domain.
            String serverUrl = String.format("%s.iot.%s.%s",
                    mAccountEndpointPrefix,
                    mRegion.getName(),
                    mRegion.getDomain());

            MqttConnectOptions options = new MqttConnectOptions();
            // Paho's own reconnect is off because this class runs its own backoff through
            // onDisconnect and mReconnect.
            options.setCleanSession(true);
            options.setKeepAliveInterval(MQTT_KEEP_ALIVE_TIME / 1000);
            options.setAutomaticReconnect(false);

            if(addr2Present){
                options.setSocketFactory(mSecurity.createSslSocketFactory(mService.userOpal));
            }
            else {
                // The signed URL depends on the time; TrueTime asks network time servers, waiting
                // up to 3000 ms, and an IOException leaves the device clock value in place.
                long timeStamp = System.currentTimeMillis();
                try {
                    TrueTime.build()
                            .withServerResponseDelayMax(3000)
                            .initialize();
                    timeStamp = TrueTime.now().getTime();
                } catch (IOException ex) {
                    OpenpathLogging.v("true time failed to init", ex);
                }
                // The signed URL goes into the options as the server URI list, which Paho uses in
                // place of the address given to the constructor.
                options.setServerURIs(new String[]{new WebSocketUrlSigner("iotdata")
                        .getSignedUrl(mAwsEndpoint, mCredentialsProvider.getCredentials(), timeStamp)});
            }

            try {
                final String serverPrefix = addr2Present && FeatureFlag.ALNP_AWS.isEnabled() ? SSL_PREFIX : WSS_PREFIX;
                final String serverAddress = serverPrefix + serverUrl + PORT_443;
                // A new client with in-memory persistence is created for each attempt;
                // onDisconnect closes the previous one.
                mMqttClient = new MqttAsyncClient(serverAddress, clientID, new MemoryPersistence());
                mMqttClient.setCallback(mMqttCallback);
                mMqttClient.connect(options, null, mMqttConnectActionListener);
                mKpi.onMqttConnect();
            }
            catch (NullPointerException | MqttException ex) {
                OpenpathLogging.e("connect error", ex);
                onDisconnect();
            }
        }
    }

    /**
     * Setting the delay to zero makes the next onDisconnect post mReconnect at once. When
     * connected, the async disconnect's listener calls onDisconnect 200 ms later; otherwise it is
     * called here directly.
     */
    synchronized void reconnect()
    {
        OpenpathLogging.v("reconnect");
        mReconnectTime = SHORT_RETRY_CONNECT_TIME;
        mRetryConnection = true;
        if ((mMqttClient != null) && isConnected()) {
            try {
                OpenpathLogging.v("disconnecting from mqtt");
                mMqttClient.disconnect(null, mMqttDisconnectActionListener);
            }
            catch (MqttException ex) {
                OpenpathLogging.e("disconnect error", ex);
                onDisconnect();
            }
        }
        else {
            onDisconnect();
        }
    }

    /**
     * Blocks until Paho finishes disconnecting. Clearing mRetryConnection first keeps onDisconnect
     * from scheduling another attempt.
     */
    synchronized void disconnect()
    {
        OpenpathLogging.v("disconnect");
        mRetryConnection = false;
        if ((mMqttClient != null) && isConnected()) {
            try {
                OpenpathLogging.v("disconnecting from mqtt");
                mMqttClient.disconnect().waitForCompletion();
                onDisconnect();
            }
            catch (MqttException ex) {
                OpenpathLogging.e("disconnect error", ex);
                onDisconnect();
            }
        }
        else {
            onDisconnect();
        }
    }

    void subscribe(String topic)
    {
        OpenpathLogging.v("subscribe " + topic);
        if (isConnected()) {
            try {
                // QoS 0, with the result only logged by mMqttSubscribeActionListener.
                mMqttClient.subscribe(topic, 0 , null, mMqttSubscribeActionListener);
            }
            catch (MqttException ex) {
                OpenpathLogging.e("subscribe error", ex);
            }
        }
    }

    void unsubscribe(String topic)
    {
        OpenpathLogging.v("unsubscribe " + topic);
        if (isConnected()) {
            try {
                mMqttClient.unsubscribe(topic);
            }
            catch (MqttException ex) {
                OpenpathLogging.e("unsubscribe error", ex);
            }
        }
    }

    /**
     * Sends with QoS 0 and no retain flag. callback receives true or false from Paho's listener
     * thread, and when not connected nothing is sent and callback is never called.
     */
    boolean publish(String topic, String message, Consumer<Boolean> callback){
        // Payloads containing a PEM certificate field are logged as a placeholder rather than in
        // full.
        OpenpathLogging.v("publish " + topic + " " + redactMessage(message));
        if (isConnected()) {
            mKpi.onMqttDataSend(message.length());
            try {
                IMqttActionListener actionListener = new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        OpenpathLogging.d("asyncActionToken = " + asyncActionToken.isComplete());
                        callback.accept(true);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable ex) {
                        OpenpathLogging.e("asyncActionToken = " + asyncActionToken, ex);
                        callback.accept(false);
                    }
                };
                mMqttClient.publish(topic, message.getBytes(StringUtils.UTF8), 0 , false, null, actionListener);
            } catch (MqttException ex) {
                OpenpathLogging.e("publish error", ex);
            }
        }
        return false;
    }

    /**
     * On success the handler thread gets three delayed tasks: the backoff reset after one minute,
     * the first keep-alive ping after 20 minutes and the Connected notice after 200 ms.
     */
    private IMqttActionListener mMqttConnectActionListener = new IMqttActionListener()
    {
        @Override
        public void onSuccess(IMqttToken asyncActionToken)
        {
            OpenpathLogging.v("mqtt connect successful");
            mConnecting = false;
            mHandler.postDelayed(mResetReconnectTime, 1 * 60 * 1000);
            mHandler.postDelayed(mKeepAlive, MQTT_KEEP_ALIVE_TIME);
            mHandler.postDelayed(() -> mEventHandler
                    .onStatusChange(TitaniumMqttClientStatus.Connected),
                    200);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable ex)
        {
            OpenpathLogging.e("mqtt connection failed", ex);
            mEventHandler.onConnectionError(ex);
            // Cleanup is posted to the handler thread rather than run on Paho's callback thread.
            mHandler.postDelayed(() -> onDisconnect(), 200);
        }
    };

    private IMqttActionListener mMqttDisconnectActionListener = new IMqttActionListener()
    {
        @Override
        public void onSuccess(IMqttToken asyncActionToken)
        {
            OpenpathLogging.v("mqtt disconnect successful");
            mHandler.postDelayed(() -> onDisconnect(), 200);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable ex)
        {
            OpenpathLogging.v("mqtt disconnect failed");
            mHandler.postDelayed(() -> onDisconnect(), 200);
        }
    };

    private IMqttActionListener mMqttSubscribeActionListener = new IMqttActionListener()
    {
        @Override
        public void onSuccess(IMqttToken asyncActionToken)
        {
            OpenpathLogging.v("mqtt subscribe successful");
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable ex)
        {
            OpenpathLogging.v("mqtt subscribe failed", ex);
        }
    };

    /**
     * connectionLost leads into the same onDisconnect path. messageArrived decodes the payload as
     * UTF-8, counts characters rather than bytes for the KPI and catches any exception from the
     * event handler so it does not reach Paho.
     */
    private MqttCallback mMqttCallback = new MqttCallback()
    {
        @Override
        public void connectionLost(Throwable ex)
        {
            OpenpathLogging.v("mqtt connection lost", ex);
            mHandler.postDelayed(() -> onDisconnect(), 200);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {}

        @Override
        public void messageArrived(String topic, MqttMessage message)
        {
            try {
                byte[] payload = message.getPayload();
                String body = new String(payload, "UTF-8");
                mKpi.onMqttDataReceive(body.length());
                mEventHandler.onMessageReceived(topic, body);
            }
            catch (UnsupportedEncodingException ex) {
                OpenpathLogging.e("encoding error in mqtt callback", ex);
            }
            catch (Exception ex) {
                OpenpathLogging.e("error in mqtt callback", ex);
            }
        }
    };

    /**
     * Runs only when the service reports both conditions true; otherwise nothing happens and
     * nothing is rescheduled. From the 5000 ms default the delays go 10000, 20000 and so on up to
     * 640000, then 1280000 is capped to 900000. After reconnect sets the delay to zero, it becomes
     * 5000 and then doubles to 10000. onDisconnect uses the doubled value if this attempt fails.
     */
    private Runnable mReconnect = () -> {
        OpenpathLogging.v("mqtt reconnect " + mService.isRefreshThrottled() + " " + mService.isNetworkConnected());
        if (mService.isRefreshThrottled() && mService.isNetworkConnected()) {
            // if reconnect time is already set to zero (no delay for reconnect)
            // then use the default reconnect time
            if (mReconnectTime == SHORT_RETRY_CONNECT_TIME) {
                mReconnectTime = DEFAULT_RETRY_CONNECT_TIME;
            }
            // double the reconnect delay time but cap out at 15 minutes
            mReconnectTime *= 2;
            if (mReconnectTime > MAX_RETRY_CONNECT_TIME) {
                mReconnectTime = MAX_RETRY_CONNECT_TIME;
            }
            connect();
        }
    };

    /**
     * Pings every 20 minutes while connected and stops rescheduling once the connection is gone;
     * onDisconnect also removes it.
     */
    private Runnable mKeepAlive = new Runnable()
    {
        @Override
        public void run() {
            OpenpathLogging.v("keep alive " + isConnected());
            if (isConnected()) {
                try { mMqttClient.checkPing(null, null); }
                catch (MqttException e) {
                    OpenpathLogging.e("keep alive exception", e);
                }
                // run keep alive again
                mHandler.postDelayed(mKeepAlive, MQTT_KEEP_ALIVE_TIME);
            }
        }
    };

    /**
     * onDisconnect cancels this, so a connection that drops within a minute keeps the larger
     * backoff delay.
     */
    private Runnable mResetReconnectTime = () -> mReconnectTime = DEFAULT_RETRY_CONNECT_TIME;

    /**
     * Shared end point for every failed, finished or lost connection. Pending timers are removed
     * before a new mReconnect is posted so that no stale attempt runs beside it. ConnectionLost is
     * reported even when the connection never came up.
     */
    private void onDisconnect()
    {
        OpenpathLogging.v("disconnected");

        mKpi.onMqttDisconnect();
        mConnecting = false;
        mHandler.removeCallbacks(mResetReconnectTime);
        mHandler.removeCallbacks(mKeepAlive);
        mHandler.removeCallbacks(mReconnect);
        // mMqttClient is set to null only when close succeeds; if close throws, the reference
        // stays.
        if(mMqttClient!=null)
        {
            try {
                mMqttClient.close();
                mMqttClient = null;
            } catch (MqttException ex) {
                OpenpathLogging.v("error closing client", ex);
            }

        }
        mEventHandler.onStatusChange(TitaniumMqttClientStatus.ConnectionLost);
        if (mRetryConnection) {
            OpenpathLogging.v("reconnecting in " + mReconnectTime);

            if (mReconnectTime == SHORT_RETRY_CONNECT_TIME) {
                mHandler.post(mReconnect);
            } else {
                mHandler.postDelayed(mReconnect, mReconnectTime);
            }
        }
    }

    /**
     * Keeps the text before the first colon, so host:443 becomes host.
     */
    private static String stripPort(String serverUri){
        return serverUri.split(":")[0];
    }

    private static String[] splitEndpoint(String serverUri){
        return serverUri.split("\\.");
    }

    /**
     * Accepts 5 parts, or 6 parts when the last is cn. Parts 1, 3 and 4 must be iot, amazonaws and
     * com, compared without case. The region part is not checked here.
     */
    private static void validateIotEndpoint(String strippedServerUri){
        final String[] uriParts = splitEndpoint(strippedServerUri);
        if(uriParts.length != ENDPOINT_SPLIT_SIZE && uriParts.length != ENDPOINT_CN_SPLIT_SIZE) {
            throw new IllegalArgumentException("Bad endpoint format.  Expected XXXXXX.iot.[region].amazonaws.com[.cn]");
        }

        if(uriParts.length == ENDPOINT_CN_SPLIT_SIZE && !"cn".equalsIgnoreCase(uriParts[ENDPOINT_CN_TLD_OFFSET])) {
            throw new IllegalArgumentException("Bad endpoint format.  Expected XXXXXX.iot.[region].amazonaws.com[.cn]");
        }

        if (!"iot".equalsIgnoreCase(uriParts[ENDPOINT_IOT_OFFSET])
                || !"amazonaws".equalsIgnoreCase(uriParts[ENDPOINT_DOMAIN_OFFSET])
                || !"com".equalsIgnoreCase(uriParts[ENDPOINT_TLD_OFFSET])) {
            throw new IllegalArgumentException("Bad endpoint format.  Expected XXXXXX.iot.[region].amazonaws.com[.cn]");
        }
    }

    /**
     * Returns the first label, so abc.iot.us-east-1.amazonaws.com:443 yields abc.
     */
    private static String getAccountPrefixFromEndpont(String serverUri){
        final String strippedServerUri = stripPort(serverUri);
        validateIotEndpoint(strippedServerUri);

        final String[] uriParts = splitEndpoint(strippedServerUri);
        return uriParts[ENDPOINT_PREFIX_OFFSET];
    }

    static Region getRegionFromIotEndpoint(String serverUri){
        final String strippedServerUri = stripPort(serverUri);
        validateIotEndpoint(strippedServerUri);
        final String[] uriParts = splitEndpoint(strippedServerUri);
        return Region.getRegion(Regions.fromName(uriParts[ENDPOINT_REGION_OFFSET]));
    }

    /**
     * Returns the message unchanged unless it holds the JSON certificate field opening a PEM
     * block.
     */
    private String redactMessage(final String message) {
        if (!message.isEmpty() && message.contains("\"certificate\":\"-----BEGIN CERTIFICATE-----")) {
            return MESSAGE_REDACTED;
        }
        return message;
    }
}
