/*
 * Scans for BLE advertisements that carry one service UUID, and keeps only devices whose name is
 * 21 characters, starts with "opr" and matches the configured environment. Each valid name is
 * Base64-decoded into a reader id, a rolling code, flag bits and a touch request id; these are
 * bundled in a TitaniumScanResult and handed to the ScannerEventHandler. start and stop register
 * the adapter-state receiver and flip enabled under enableLock. startScan stops any running scan,
 * starts a new one 500 ms later under scanLock, and reschedules itself every ten minutes. The
 * receiver stops scanning as the adapter turns off, resumes it when the adapter is back on, and
 * turns the adapter back on after a restart requested by restartAdapter.
 */
package com.norvevik.mobileaccesscore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

class TitaniumBleScanner {

    private static final int SCAN_RESTART_TIME = 600000;  // restart every 10min
    private static final String ADV_SERVICE_UUID = "0000fe04-0000-1000-8000-00805f9b34fb";
    /**
     * After a requested restart, the adapter is re-enabled this many milliseconds (10 s) after it
     * reports STATE_OFF.
     */
    private static final int ADAPTER_RESTART_DELAY = 10000;

    /**
     * Written only under enableLock, in start and stop, but read without the lock by startScan,
     * the scan-start task and the getters.
     */
    private boolean enabled = false;
    /**
     * Set under scanLock: true after a scan starts without an exception, false after a stop
     * succeeds.
     */
    private boolean isScanning = false;
    private final Object enableLock = new Object();
    private final Object scanLock = new Object();
    /**
     * adapterRestarting is set by restartAdapter and cleared on STATE_ON. adapterStopped makes
     * sure only one delayed enable is posted per restart, even if STATE_OFF is delivered more than
     * once.
     */
    private boolean adapterRestarting = false;
    private boolean adapterStopped = false;

    private final Context context;
    private Handler handler;
    private TitaniumBleStateProvider bleStateProvider;
    private ScannerEventHandler eventHandler;
    private String env;
    /**
     * A new callback is created on every scan start. stopScan and flush pass this field, so they
     * act on the most recent scan.
     */
    private ScanCallback scanCallback;
    private HardwareService hardwareService;

    /**
     * startScan reschedules this task each time it runs, so while the scanner is enabled the scan
     * restarts every SCAN_RESTART_TIME.
     */
    private Runnable restartScan = () -> {
        OpenpathLogging.v("restarting scan");
        startScan();
    };

    private BroadcastReceiver bluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the state extra is treated as STATE_OFF.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    OpenpathLogging.v("bluetooth adapter off");
                    // The adapter is turned back on only when restartAdapter asked for it; an
                    // adapter switched off for any other reason stays off.
                    if (adapterRestarting && !adapterStopped) {
                        adapterStopped = true;
                        handler.postDelayed(() -> {
                            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (mBluetoothAdapter != null) {
                                OpenpathLogging.v("starting bluetooth adapter");
                                mBluetoothAdapter.enable();
                            }
                        }, ADAPTER_RESTART_DELAY);
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    OpenpathLogging.v("bluetooth adapter on");
                    adapterRestarting = false;
                    // STATE_ON ends any restart in progress. Scanning resumes one second later,
                    // and startScan itself returns if the scanner was stopped in the meantime.
                    handler.postDelayed(() -> startScan(), 1000);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    OpenpathLogging.v("bluetooth adapter is turning off");
                    // The stop is posted, so stopScan runs on the handler thread, as the scan
                    // starts do.
                    handler.post(() -> stopScan());
                    break;
            }
        }
    };

    TitaniumBleScanner(Context context, Handler handler, String env, TitaniumBleStateProvider bleStateProvider, ScannerEventHandler eventHandler, HardwareService hardwareService) {
        this.context = context;
        this.handler = handler;
        this.bleStateProvider = bleStateProvider;
        this.eventHandler = eventHandler;
        this.env = env;
        this.hardwareService = hardwareService;
    }

    void start() {
        synchronized (enableLock) {
            // A repeated start does nothing. Without the required permissions, enabled stays false
            // and no receiver is registered.
            if (!enabled && hardwareService.hasBluetoothRequiredPermissions(context)) {
                OpenpathLogging.v("scanner enabled");
                hardwareService.setContextRegisteredReceiver(
                        context,
                        bluetoothStateBroadcastReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                        false
                );
                enabled = true;
                // If Bluetooth is off now, scanning starts later, when the receiver sees STATE_ON.
                if (bleStateProvider.isBluetoothEnabled()) {
                    startScan();
                }
            }
        }
    }

    void stop() {
        synchronized (enableLock) {
            if (enabled) {
                OpenpathLogging.v("scanner disabled");
                context.unregisterReceiver(bluetoothStateBroadcastReceiver);
                // Removing the pending restart keeps restartScan from bringing scanning back. A
                // scan start that is already posted checks enabled and returns.
                handler.removeCallbacks(restartScan);
                handler.post(() -> stopScan());
                enabled = false;
            }
        }
    }

    /**
     * Does something only when an adapter exists and is on. The chain is disable, then STATE_OFF,
     * then an enable after ADAPTER_RESTART_DELAY, then STATE_ON, then a scan one second later.
     */
    void restartAdapter() {
        OpenpathLogging.v("restarting bluetooth adapter");
        synchronized (enableLock) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                adapterRestarting = true;
                adapterStopped = false;
                OpenpathLogging.v("stopping bluetooth adapter");
                bluetoothAdapter.disable();
            }
        }
    }

    /**
     * With Bluetooth off, no scan starts, but the ten-minute restart is still rescheduled, so the
     * check is retried. When the scanner is disabled, nothing is rescheduled.
     */
    private void startScan() {
        if (!enabled) {
            return;
        }
        if (bleStateProvider.isBluetoothEnabled()) {
            stopScan();
            // enabled is checked again after the 500 ms delay, because stop may have run between
            // posting and running.
            handler.postDelayed(() -> {
                synchronized (enableLock) {
                    if (!enabled) {
                        return;
                    }
                }
                synchronized (scanLock) {
                    final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                    // Low-latency mode with legacy-only turned off. Hardware batching is requested
                    // where supported, and batched results go to onBatchScanResults.
                    final ScanSettings settings = new ScanSettings.Builder()
                            .setLegacy(false)
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setUseHardwareBatchingIfSupported(true)
                            .build();
                    final List<ScanFilter> filters = new ArrayList<>();
                    filters.add(new ScanFilter.Builder()
                            .setServiceUuid(ParcelUuid.fromString(ADV_SERVICE_UUID))
                            .build());

                    try {
                        OpenpathLogging.d("start scanning");
                        // The new callback is stored before the call, so later stop and flush
                        // calls use it. If the start throws, isScanning keeps its previous value.
                        scanner.startScan(filters, settings, scanCallback = createScanCallback(), handler);
                        isScanning = true;
                    } catch (IllegalStateException e) {
                        OpenpathLogging.e("error at starting ble scan: " + e.getMessage());
                    }
                }
            }, 500);
        }
        // Removing first keeps at most one restart pending, however often startScan is called.
        handler.removeCallbacks(restartScan);
        handler.postDelayed(restartScan, SCAN_RESTART_TIME);
    }

    private void stopScan() {
        boolean bluetoothEnabled = bleStateProvider.isBluetoothEnabled();
        OpenpathLogging.d("trying to stop scanning [isBluetoothEnabled] = " + bluetoothEnabled);
        // With Bluetooth off, no stop is attempted and isScanning keeps its value.
        if (bluetoothEnabled) {
            synchronized (scanLock) {
                try {
                    BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    OpenpathLogging.d("got error while stopping scanning [error] = " + e.getMessage());
                    // On an exception the method returns early, so isScanning is not cleared.
                    return;
                }
                OpenpathLogging.d("stopped scanning");
                isScanning = false;
            }
        }
    }

    /**
     * Batched results are pushed to the current callback, whose onBatchScanResults only logs them.
     * Errors are swallowed.
     */
    void flush() {
        if (bleStateProvider.isBluetoothEnabled()) {
            try {
                OpenpathLogging.v("flush scan results");
                BluetoothLeScannerCompat.getScanner().flushPendingScanResults(scanCallback);
            } catch (IllegalStateException | IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * 21 characters means "opr", an environment character at index 3, index 4 unchecked, and 16
     * Base64 characters from index 5. The Base64 part decodes to at most 12 bytes, and at least 8
     * are required so the readers of bytes 0 to 7 can run.
     */
    private boolean checkValidDeviceName(String deviceName) {
        if (deviceName == null || deviceName.length() != 21) {
            return false;
        }
        if (!deviceName.startsWith("opr")) {
            return false;
        }
        // The character at index 3 is mapped by TitaniumEnvironment and has to equal the env given
        // to the constructor.
        String env = TitaniumEnvironment.env(deviceName.charAt(3));
        if (!this.env.equals(env)) {
            return false;
        }

        String base64String = deviceName.substring(5);
        try {
            // Text that is not valid Base64 makes decode throw; the exception is caught and the
            // name rejected.
            if (Base64.decode(base64String, Base64.DEFAULT).length < 8) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Bytes 0 to 3 are reversed into a big-endian buffer, so they are read little-endian; for
     * example, 01 00 00 00 gives 1. Any error returns -1, and a genuine id of FF FF FF FF also
     * decodes to -1, so the scan callback rejects both.
     */
    private static int getReaderId(String fullDeviceName) {
        if (fullDeviceName == null) {
            return -1;
        }
        try {
            if (fullDeviceName.length() != 21) {
                return -1;
            }
            String base64String = fullDeviceName.substring(5);
            byte[] deviceIdBytes = Base64.decode(base64String, Base64.DEFAULT);
            byte[] readerIdBytes = new byte[4];
            for (int i = 0; i < readerIdBytes.length; i++) {
                readerIdBytes[i] = deviceIdBytes[3 - i];
            }

            return ByteBuffer.wrap(readerIdBytes).getInt();
        } catch (Exception e) {
            // might miss the right amount of bytes
            return -1;
        }
    }

    private static int getRollingCode(String fullDeviceName) {
        if (fullDeviceName == null) {
            return -1;
        }
        if (fullDeviceName.length() != 21) {
            return -1;
        }
        try {
            String base64String = fullDeviceName.substring(5);
            byte[] deviceIdBytes = Base64.decode(base64String, Base64.DEFAULT);
            // bytes 6..4 reversed into the low three bytes, the high byte stays zero
            byte[] rollingCodeBytes = new byte[4];
            // Index 0 is never written, so the result is d[6]<<16 | d[5]<<8 | d[4], from 0 to
            // 16777215. For example, bytes 10 00 00 give 16.
            for (int i = 1; i < rollingCodeBytes.length; i++) {
                rollingCodeBytes[i] = deviceIdBytes[7 - i];
            }
            return ByteBuffer.wrap(rollingCodeBytes).getInt();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Byte 7 holds the flag bits: 0x1 connectable, 0x2 stay connected, 0x4 touch, 0x8 internet.
     * Here there is no try block, so callers need a name already passed by checkValidDeviceName. A
     * name of any other length returns true.
     */
    private static boolean getTouchEvent(String fullDeviceName){
        if (fullDeviceName == null) {return false;}
        if (fullDeviceName.length() != 21) {return true;}
        String base64String = fullDeviceName.substring(5);
        byte[] deviceIdBytes = Base64.decode(base64String, Base64.DEFAULT);
        return ((deviceIdBytes[7]) & 0x4) == 0x4;
    }

    /**
     * Bytes 8 to 11 are read little-endian. A payload shorter than 12 bytes fails the index and
     * returns -1.
     */
    private static int getTouchRequestId(String fullDeviceName){
        if (fullDeviceName == null) {return -1;}
        if (fullDeviceName.length() != 21) {return -1;}
        try{
            String base64String = fullDeviceName.substring(5);
            byte[] deviceIdBytes = Base64.decode(base64String, Base64.DEFAULT);
            byte[] packetNumberBytes = new byte[4];
            for (int i = 0; i < packetNumberBytes.length; i++) {
                packetNumberBytes[i] = deviceIdBytes[11 - i];
            }

            return ByteBuffer.wrap(packetNumberBytes).getInt();
        } catch (Exception e){
            return -1;
        }
    }

    /**
     * Tests bit 0x1 of byte 7. As with the other flag getters, null gives false and any other
     * length gives true.
     */
    private static boolean getConnectible(String fullDeviceName){
        if (fullDeviceName == null) {return false;}
        if (fullDeviceName.length() != 21) {return true;}
        String base64String = fullDeviceName.substring(5);
        byte[] deviceIdBytes = Base64.decode(base64String, Base64.DEFAULT);
        return ((deviceIdBytes[7]) & 0x1) == 0x1;
    }

    /**
     * Tests bit 0x2 of byte 7, with the same null and length rules.
     */
    private static boolean getStayConnected(String fullDeviceName){
        if (fullDeviceName == null) {return false;}
        if (fullDeviceName.length() != 21) {return true;}
        String base64String = fullDeviceName.substring(5);
        byte[] deviceIdBytes = Base64.decode(base64String, Base64.DEFAULT);
        return ((deviceIdBytes[7]) & 0x2) == 0x2;
    }

    /**
     * Tests bit 0x8 of byte 7, with the same null and length rules.
     */
    private static boolean getInternetStatus(String fullDeviceName){
        if (fullDeviceName == null) {return false;}
        if (fullDeviceName.length() != 21) {return true;}
        String base64String = fullDeviceName.substring(5);
        byte[] deviceIdBytes = Base64.decode(base64String, Base64.DEFAULT);
        return ((deviceIdBytes[7]) & 0x8) == 0x8;
    }

    /**
     * Each result is forwarded only when Bluetooth is on, the advertised name is present, a
     * handler exists, the name validates and the reader id is not -1.
     */
    private ScanCallback createScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (!bleStateProvider.isBluetoothEnabled()) {
                    return;
                }
                if (result.getScanRecord() == null || result.getScanRecord().getDeviceName() == null) {
                    return;
                }
                if (eventHandler == null) {
                    return;
                }
                String btDeviceName = result.getScanRecord().getDeviceName();
                if (!checkValidDeviceName(btDeviceName)) {
                    return;
                }
                if (getReaderId(btDeviceName) == -1) {
                    return;
                }
                eventHandler.onScanResult(new TitaniumScanResult(result));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> list) {
                OpenpathLogging.v("batch scan results:");
                // Batched results, including those pushed by flush, are only logged and never
                // reach eventHandler.
                for (final ScanResult result : list) {
                    OpenpathLogging.v(result.toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                OpenpathLogging.e("scan failed with error " + errorCode);
                eventHandler.onScanFailed(errorCode);
            }
        };
    }

    /**
     * True only while the scanner is enabled, a scan started and has not been stopped, and no
     * adapter restart is in progress.
     */
    boolean getIsScanning() {
        return !adapterRestarting && enabled && isScanning;
    }

    boolean isAdapterRestarting() {
        return adapterRestarting;
    }

    boolean isEnabled() {
        return enabled;
    }

    interface ScannerEventHandler {
        void onScanResult(TitaniumScanResult scanResult);

        void onScanFailed(int errorCode);
    }

    /**
     * Built only from a result that onScanResult has already validated. Each field decodes the
     * name again through its own getter.
     */
    class TitaniumScanResult {
        int readerId;
        int otpCode;
        boolean connectable;
        boolean stayConnected;
        boolean touchEvent;
        int touchRequestId;
        boolean internetStatus;
        BluetoothDevice device;
        int rssi;
        String name;

        TitaniumScanResult(ScanResult scanResult) {
            String deviceName = scanResult.getScanRecord().getDeviceName();
            readerId = getReaderId(deviceName);
            otpCode = getRollingCode(deviceName);
            connectable = getConnectible(deviceName);
            stayConnected = getStayConnected(deviceName);
            touchEvent = getTouchEvent(deviceName);
            // The request id is decoded only when the touch bit is set; otherwise it is -1.
            touchRequestId = touchEvent ? getTouchRequestId(deviceName): -1;
            internetStatus = getInternetStatus(deviceName);
            device = scanResult.getDevice();
            rssi = scanResult.getRssi();
            name = deviceName;
        }
    }
}
