// Stand-in for the Telmetia BLE credential library (com.telmetia.accessblecredential): what a
// connected lock reports back.
package com.telmetia.accessblecredential.listeners;

public interface IOnPeripheralInteractionListener {
    void onDoorUnlocked(long connectionTime, long unlockTime);

    void onDoorUnlockFailed();

    void onSendingCredential();

    void onDataSuccess();

    void onDataFailure();

    void onConnectPeripheral();

    void onDisconnectPeripheral();

    void onError(Exception exception);
}
