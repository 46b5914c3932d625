/*
 * Builds a TLS socket factory on Conscrypt from key and trust managers supplied by the caller. It
 * wraps that factory so each socket it makes is limited to TLSv1.2 and, when the socket is a
 * Conscrypt one, offers the single ALPN protocol x-amzn-mqtt-ca. init must run before
 * getSslSocketFactory, which returns null until init succeeds. Each createSocket overload
 * delegates to the wrapped factory and then passes the result through enableTLSOnSocket, while
 * cipher-suite queries go straight through.
 */
package com.norvevik.mobileaccesscore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.conscrypt.Conscrypt;
import org.conscrypt.OpenSSLContextImpl;

/**
 * Utility class to provide Conscrypt implementation of SSLContext
 */
class TitaniumConscrypt {
    /**
     * Set only by a successful init; stays null if init was never called or threw before the
     * assignment.
     */
    private TitaniumAwsIotTlsSocketFactory mSslSocketFactory;
    TitaniumConscrypt() {}

    void init(KeyManager[] keyManagers, TrustManager[] trustManagers) {
        try {
            // The cast assumes Conscrypt's preferred SPI is an OpenSSLContextImpl; any
            // ClassCastException is caught below. engineInit and engineGetSocketFactory are the
            // SPI forms of SSLContext.init and getSocketFactory.
            OpenSSLContextImpl sslContext = (OpenSSLContextImpl) Conscrypt.newPreferredSSLContextSpi();
            sslContext.engineInit(keyManagers, trustManagers, new SecureRandom());
            mSslSocketFactory = new TitaniumAwsIotTlsSocketFactory(sslContext.engineGetSocketFactory());
        }
        catch (Exception e) {
            // Failures are only logged, so callers must test getSslSocketFactory for null instead
            // of expecting an exception.
            OpenpathLogging.e("got error initializing Conscrypt", e);
        }
    }

    TitaniumAwsIotTlsSocketFactory getSslSocketFactory() {
        return mSslSocketFactory;
    }

    /**
     * Wraps another SSLSocketFactory and returns its sockets after applying the protocol and ALPN
     * settings.
     */
    static class TitaniumAwsIotTlsSocketFactory extends SSLSocketFactory {
        private final String TLS_1_2 = "TLSv1.2";
        private final SSLSocketFactory sslSocketFactory;
        private final String[] ALPN_EXTENSION = new String[]{"x-amzn-mqtt-ca"};

        public TitaniumAwsIotTlsSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return sslSocketFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return sslSocketFactory.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {

            // Layers TLS over an already connected socket; autoClose decides whether closing the
            // TLS socket also closes s.
            return enableTLSOnSocket(sslSocketFactory.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTLSOnSocket(sslSocketFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTLSOnSocket(sslSocketFactory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTLSOnSocket(sslSocketFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTLSOnSocket(sslSocketFactory.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket() throws IOException {
            // The socket is not yet connected, so the settings are in place before connect and
            // handshake.
            return enableTLSOnSocket(sslSocketFactory.createSocket());
        }

        /**
         * Null and non-SSL sockets are returned untouched. A single enabled protocol drops every
         * other TLS version, so a server offering only other versions fails the handshake. ALPN is
         * set only through the Conscrypt API, so any other SSLSocket gets the version limit but no
         * ALPN list.
         */
        private Socket enableTLSOnSocket(Socket socket) {
            if(socket != null && (socket instanceof SSLSocket)) {
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.setEnabledProtocols(new String[]{TLS_1_2});
                if (Conscrypt.isConscrypt(sslSocket)) {
                    Conscrypt.setApplicationProtocols(sslSocket, ALPN_EXTENSION);
                }
            }
            return socket;
        }
    }
}
