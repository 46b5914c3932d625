/*
 * Sends tagged byte payloads as UDP datagrams to one host and port, with socket work done on a
 * background handler thread. start() creates the thread and handler. connect, sendData and
 * disconnect post tasks to that handler, and close() closes the socket, drops queued tasks and
 * stops the thread. sendData sends nothing unless the UDP debug flag is on and the connect task
 * has finished, because connected only becomes true after the socket is bound and connected.
 */
package com.norvevik.mobileaccesscore;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

class UdpServer implements UdpTransport {

    private final String className = UdpServer.class.getName();

    private DatagramSocket socket;
    private InetAddress address;
    private int port;
    /**
     * Set true by the connect task once the socket is connected and false by disconnect and close.
     * sendData checks it before posting.
     */
    private boolean connected;


    // threading stuff
    private final String threadName = "udp_server";
    private final Object lock = new Object();
    private HandlerThread handlerThread;
    private Handler handler;


    @Override
    public void connect(String address, int port ) {

        // Before start() or after close() the handler is null, so the call only logs and returns.
        if (!isNotNull(handler)) {
            return;
        }

        handler.post(() -> {
            try {
                this.address = InetAddress.getByName(address);
                this.port = port;
                // Binds the local socket to the same port number as the remote one, then connects
                // it to the remote address.
                socket = new DatagramSocket(this.port);
                socket.connect(this.address, port);
                connected = true;

            } catch(Exception e) {
                OpenpathLogging.e("create socket exception", e);
            }
        });
    }

    @Override
    public void close() {

        boolean quitSafely = false;

        synchronized (lock) {
            if (isNotNull(socket)) {
                socket.close();
                socket = null;
            }

            if (handler != null) {
                // Any queued connect, send or disconnect tasks are dropped here, after the socket
                // has been closed above.
                handler.removeCallbacksAndMessages(null);
            }

            if (handlerThread != null) {
                quitSafely = handlerThread.quitSafely();
                handlerThread.interrupt();
            }

            handler = null;
            handlerThread = null;
            connected = false;
        }

        OpenpathLogging.d("closed " + quitSafely);
    }

    @Override
    public void start() {

        synchronized (lock) {
            handlerThread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    @Override
    public void sendData(String tag, byte[] data) {

        if (!FeatureFlag.UDP_DEBUG.isEnabled() || !connected) {
            return;
        }

        handler.post(() -> {
            try {
                // datagram layout: [name][data.length]\0[bytes]
                byte[] prefix = (tag + data.length + "\0").getBytes();

                // For example, tag "ble" with 3 data bytes gives the prefix "ble3" plus a zero
                // byte (5 bytes), so the buffer is 8 bytes and is exactly filled by the two puts.
                // getBytes uses the platform default charset.
                ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[prefix.length + data.length]);
                byteBuffer.put(prefix);
                byteBuffer.put(data);

                // The whole backing array is sent because the buffer was sized exactly. The
                // address and port repeat the connected peer.
                DatagramPacket dataToSend = new DatagramPacket(byteBuffer.array(), byteBuffer.array().length, address, port);
                if (socket.isConnected()) {
                    socket.send(dataToSend);
                } else {
                    OpenpathLogging.d("socket is disconnected");
                }
            } catch(Exception e) {
                OpenpathLogging.e("send data exception", e);
            }
        });
    }

    @Override
    public void disconnect() {

        if (!isNotNull(handler)) {
            return;
        }

        handler.post(() -> {

            try {
                // Disconnect and close happen together, and connected is cleared, so later sends
                // are skipped until a new connect succeeds.
                socket.disconnect();
                socket.close();

                connected = false;
            } catch(Exception e) {
                OpenpathLogging.e("create socket exception", e);
            }
        });
    }

    /**
     * Logs at debug level when the object is null, so a skipped call leaves a trace.
     */
    private boolean isNotNull(Object object) {

        if (object == null) {
            OpenpathLogging.d("object is null");
            return false;
        }

        return true;
    }
}
