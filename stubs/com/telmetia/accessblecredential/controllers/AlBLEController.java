// Stand-in for the Telmetia BLE credential library (com.telmetia.accessblecredential): the scanner.
// A scan reports each stand-in lock (StandInLock) once and stops after the given seconds or on
// stopScanner. Events reach the listener on the main looper, as BLE scan callbacks do.
package com.telmetia.accessblecredential.controllers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.telmetia.accessblecredential.StandInLock;
import com.telmetia.accessblecredential.ble.CredentialBLEDevice;
import com.telmetia.accessblecredential.enums.AlProtocolVersion;
import com.telmetia.core.exception.BleException;

public class AlBLEController {
    public interface IBleControllerListener {
        void onNewDeviceFound(CredentialBLEDevice device);

        void onScanningStateChanged(boolean isScanning);

        void onError(BleException exception);
    }

    private final Context context;
    private final IBleControllerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stop = this::stopScanner;
    private boolean scanning;

    public AlBLEController(Context context, IBleControllerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void startScanner(int seconds) {
        startScanner();
        handler.postDelayed(stop, seconds * 1000L);
    }

    public void startScanner() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            handler.post(() -> listener.onError(new BleException("Bluetooth is not available")));
            return;
        }
        scanning = true;
        handler.post(() -> listener.onScanningStateChanged(true));
        for (StandInLock lock : StandInLock.all()) {
            CredentialBLEDevice device = new CredentialBLEDevice(adapter.getRemoteDevice(lock.address),
                    Base64.encodeToString(lock.serialNumber, Base64.NO_WRAP), AlProtocolVersion.PLATINUM_V3,
                    new CredentialBLEDevice.DeviceType("Platinum", "Lock"), lock.name, -50);
            handler.post(() -> {
                if (scanning) {
                    listener.onNewDeviceFound(device);
                }
            });
        }
    }

    public void stopScanner() {
        handler.removeCallbacks(stop);
        if (scanning) {
            scanning = false;
            handler.post(() -> listener.onScanningStateChanged(false));
        }
    }
}
