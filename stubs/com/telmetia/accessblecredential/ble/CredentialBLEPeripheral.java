// Stand-in for the Telmetia BLE credential library (com.telmetia.accessblecredential): the
// connection to a stand-in lock (StandInLock). Events reach the listener on the main looper, as
// BLE callbacks do.
package com.telmetia.accessblecredential.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telmetia.accessblecredential.StandInLock;
import com.telmetia.accessblecredential.enums.AlProtocolVersion;
import com.telmetia.accessblecredential.listeners.IOnPeripheralInteractionListener;

public class CredentialBLEPeripheral {
    private final BluetoothDevice device;
    private final String serial;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private long connectedAt;
    private IOnPeripheralInteractionListener listener;

    public CredentialBLEPeripheral(BluetoothDevice device, String serial, AlProtocolVersion protocolVersion, Context context) {
        this.device = device;
        this.serial = serial;
    }

    public String getName() {
        StandInLock lock = lock();
        return lock != null ? lock.name : device.getAddress();
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        handler.post(() -> {
            if (lock() == null) {
                listener.onError(new IllegalStateException("no lock at " + device.getAddress()));
                return;
            }
            connected = true;
            connectedAt = System.currentTimeMillis();
            listener.onConnectPeripheral();
        });
    }

    public void disconnect(boolean clearCache) {
        handler.post(() -> {
            connected = false;
            listener.onDisconnectPeripheral();
        });
    }

    // The members below join the stand-in mediator to this peripheral.
    public void setListener(IOnPeripheralInteractionListener listener) {
        this.listener = listener;
    }

    public StandInLock lock() {
        return StandInLock.at(device.getAddress());
    }

    public long connectedAt() {
        return connectedAt;
    }

    public void post(Runnable r) {
        handler.post(r);
    }
}
