/*
 * Start, connect, send tagged data, disconnect and close a UDP sender.
 */
package com.norvevik.mobileaccesscore;

interface UdpTransport {

    void connect(String address, int port);
    void close();
    void start();
    void sendData(String tag, byte[] data);
    void disconnect();

}
