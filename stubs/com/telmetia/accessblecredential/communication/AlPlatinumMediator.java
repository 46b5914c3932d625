// Stand-in for the Telmetia BLE credential library (com.telmetia.accessblecredential): sends a
// payload to a connected stand-in lock, which unlocks for a payload it was given and refuses any
// other.
package com.telmetia.accessblecredential.communication;

import com.telmetia.accessblecredential.ble.CredentialBLEPeripheral;
import com.telmetia.accessblecredential.StandInLock;
import com.telmetia.accessblecredential.exception.AlBleComponentException;
import com.telmetia.accessblecredential.listeners.IOnPeripheralInteractionListener;

public class AlPlatinumMediator {
    private final CredentialBLEPeripheral peripheral;
    private final IOnPeripheralInteractionListener listener;

    public AlPlatinumMediator(CredentialBLEPeripheral peripheral, IAlBLEConfig config, IOnPeripheralInteractionListener listener) {
        this.peripheral = peripheral;
        this.listener = listener;
        peripheral.setListener(listener);
    }

    public void sendPayload(byte[] payload) throws AlBleComponentException {
        if (!peripheral.isConnected()) {
            throw new AlBleComponentException("peripheral is not connected");
        }
        peripheral.post(() -> {
            listener.onSendingCredential();
            StandInLock lock = peripheral.lock();
            if (lock != null && lock.accepts(payload)) {
                long now = System.currentTimeMillis();
                listener.onDoorUnlocked(now - peripheral.connectedAt(), now);
            } else {
                listener.onDoorUnlockFailed();
            }
        });
    }

    public void clearDeviceCache() throws AlBleComponentException {
        if (!peripheral.isConnected()) {
            throw new AlBleComponentException("peripheral is not connected");
        }
    }
}
