package com.norvevik.mobileaccesscore;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

class TitaniumUdpService implements ITitaniumUdpService {
    private final String TAG = TitaniumUdpService.class.getName();

    private final String UDP_SERVER_THREAD_NAME = "udp_server";
    private HandlerThread mUdpServerThread;
    private Handler mUdpServerHandler;

    private boolean mSocketConnected;

    private DatagramSocket mSocket;
    private InetAddress mLocalHost;
    private int mPort;
    private final Object lock = new Object();

    TitaniumUdpService() {
    }

    @Override
    public void start() {
        synchronized(lock) {
            mUdpServerThread = new HandlerThread(UDP_SERVER_THREAD_NAME,
                    Process.THREAD_PRIORITY_BACKGROUND);

            mUdpServerThread.start();

            mUdpServerHandler = new Handler(mUdpServerThread.getLooper());
        }
    }

    @Override
    public void close() {
        boolean closed = false;
        synchronized(lock) {
            if (assertNotNull(mSocket)) {
                mSocket.close();
                mSocket = null;
            }

            if (mUdpServerHandler != null) mUdpServerHandler.removeCallbacksAndMessages(null);
            if (mUdpServerThread != null) {
                closed = mUdpServerThread.quitSafely();
                mUdpServerThread.interrupt();
            }

            mUdpServerHandler = null;
            mUdpServerThread = null;
            mSocketConnected = false;
        }

        OpenpathLogging.d("closed " + closed);
    }

    @Override
    public void createSocket(String localHost, int port) {
        if (!assertNotNull(mUdpServerHandler)) return;

        Runnable runnable = () -> {
            try {
                mLocalHost = InetAddress.getByName(localHost);
                mPort = port;
                mSocket = new DatagramSocket(mPort);
                mSocket.connect(mLocalHost, port);
                mSocketConnected = true;
            } catch (Exception e) {
                OpenpathLogging.e("create socket exception", e);
            }
        };

        mUdpServerHandler.post(runnable);
    }

    @Override
    public void send(final String tag, final byte[] payload) {
        if (!FeatureFlag.UDP_DEBUG.isEnabled()) return;
        if (!mSocketConnected) return;

        Runnable runnable = () -> {
            try {
                byte[] header = (tag + payload.length + '\u0000').getBytes();
                ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[header.length + payload.length]);
                byteBuffer.put(header);
                byteBuffer.put(payload);

                DatagramPacket datagramPacket = new DatagramPacket(byteBuffer.array(), byteBuffer.array().length, mLocalHost, mPort);
                if (mSocket.isConnected()) {
                    mSocket.send(datagramPacket);
                } else {
                    OpenpathLogging.d("socket is disconnected");
                }
            } catch (Exception e) {
                OpenpathLogging.e("send data exception", e);
            }
        };

        mUdpServerHandler.post(runnable);
    }

    @Override
    public void stopUdpClient() {
        if (!assertNotNull(mUdpServerHandler)) return;

        Runnable runnable = () -> {
            try {
                mSocket.disconnect();
                mSocket.close();
                mSocketConnected = false;
            } catch (Exception e) {
                OpenpathLogging.e("create socket exception", e);
            }
        };

        mUdpServerHandler.post(runnable);
    }

    private <T> boolean assertNotNull(T object) {
        if (object == null) {
            OpenpathLogging.d("object is null");
            return false;
        }
        return true;
    }
}
