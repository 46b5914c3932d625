/*
 * Tracks nearby BLE readers by numeric id, decides which ones to connect to from scan results, and
 * keeps their in-range state current. start builds a dedicated handler thread and a scanner that
 * reports back through onScanResult and onScanFailed, and readers are created lazily in the
 * readers map and share that handler. A separate polling thread ages readers out of range and
 * counts active connections every few seconds, while getReadersInRange returns a ranked snapshot.
 * Most access to the readers map is guarded by lock, and start must run before restartAdapter,
 * since handler and scanner are set only there.
 */
package com.norvevik.mobileaccesscore;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

class TitaniumBle implements TitaniumBleScanner.ScannerEventHandler, TitaniumBleStateProvider {

    /**
     * Readers keyed by reader id; entries are created by checkCreateReader and are removed only
     * all at once, by close or clearReaders.
     */
    private HashMap<Integer, TitaniumBleReader> readers;
    /**
     * Last ranked order returned by getReadersInRange; the next call uses this order as its
     * starting point before re-sorting.
     */
    private ArrayList<TitaniumBleReader> sortedReaders;
    private Handler handler;
    private Context context;
    private HandlerThread handlerThread;
    private TitaniumBleScanner scanner;
    private int connectThreshold;
    private int disconnectThreshold;
    private TitaniumBleEventHandler eventHandler;
    private BleSecurityProvider securityProvider;
    private KpiTracker kpi;
    private UdpTransport udpService;
    private HardwareService hardwareService;
    /**
     * A scan can bring a reader into range, or connect it, only when its rssi is above this value.
     */
    private final static int DEFAULT_CONNECT_THRESHOLD = -80;
    /**
     * Scans at or below this rssi do not update the reader's otp code, rssi or internet status.
     */
    private final static int DEFAULT_DISCONNECT_THRESHOLD = -95;
    /**
     * With a threshold of 1, every registration failure reports a scan error at once and resets
     * the counter.
     */
    private final static int DEFAULT_BLE_SCAN_FAILURES_THRESHOLD = 1;
    private int bleScanFailures;
    /**
     * Guards readers, sortedReaders, enabled, and the handler and scanner set up in start.
     */
    private final Object lock = new Object();
    /**
     * The polling thread wakes every 3000 ms, so a reader unseen for more than 15000 ms drops out
     * of range within about 18000 ms of its last scan.
     */
    private static final int CHECK_OUT_OF_RANGE_TIME = 3000;
    private static final int OUT_OF_RANGE_TIMEOUT = 15000;
    private boolean enabled;
    private boolean readerTimeoutThreadRunning;
    private Thread readerTimeoutThread;
    /**
     * Written only by the polling thread, so hasActiveConnections can lag the real state by up to
     * one poll.
     */
    private int activeBleConnections;
    private int maxConnectedReaders;

    TitaniumBle(Context context, TitaniumBleEventHandler eventHandler, BleSecurityProvider securityProvider, HardwareService hardwareService, UdpTransport udpService) {
        this.readers = new HashMap<>();
        this.sortedReaders = new ArrayList<>();

        this.connectThreshold = DEFAULT_CONNECT_THRESHOLD;
        this.disconnectThreshold = DEFAULT_DISCONNECT_THRESHOLD;
        this.bleScanFailures = 0;

        this.readerTimeoutThreadRunning = false;
        this.activeBleConnections = 0;

        // Caps simultaneous connections; checked by maxedOutOfConnectedReaders on each scan
        // result.
        this.maxConnectedReaders = 10;

        this.context = context;
        this.eventHandler = eventHandler;
        this.securityProvider = securityProvider;
        this.hardwareService = hardwareService;
        this.udpService = udpService;
        kpi = KpiTracker.getInstance();
    }

    void updateReaderAutoUnlockConfig(int readerId, boolean autoUnlockEnabled, int autoUnlockRssi) {
        synchronized (lock) {
            // Creates the reader on first use, so configuration can arrive before any scan has
            // seen it.
            checkCreateReader(readerId);
            readers.get(readerId).configureAutoUnlock(autoUnlockEnabled, autoUnlockRssi);
        }
    }

    void updateReaderTouchUnlockConfig(int readerId, int touchUnlockRssi) {
        synchronized (lock) {
            checkCreateReader(readerId);
            readers.get(readerId).configureTouchUnlock(touchUnlockRssi);
        }
    }

    void start(String env) {
        synchronized (lock) {
            if (!enabled) {
                OpenpathLogging.v("ble start");
                // start the ble subsystem
                handlerThread = new HandlerThread("ble", Process.THREAD_PRIORITY_FOREGROUND);
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());

                // Readers created before start, by configuration calls or in an earlier session,
                // hold either no handler or the quit handler of the old thread, so each one is
                // pointed at the new handler.
                for (TitaniumBleReader reader : readers.values()) {
                    reader.setHandler(handler);
                }

                scanner = new TitaniumBleScanner(context, handler, env, this, this, hardwareService);
                // Scanner start runs on the ble thread rather than under the caller's lock.
                handler.post(() -> scanner.start());
                // Starting the timeout thread first stops any previous thread still running.
                startReaderTimeoutThread();

                enabled = true;
            }
        }
    }

    void startScanning() {
        synchronized (lock) {
            if (enabled) {
                kpi.startBleScanning();
                handler.post(() -> scanner.start());
            }
        }
    }

    void stopScanning() {
        synchronized (lock) {
            if (enabled) {
                kpi.stopBleScanning();
                handler.post(() -> scanner.stop());
            }
        }
    }

    void close() {
        synchronized (lock) {
            if (enabled) {
                OpenpathLogging.v("ble stop");
                // The scanner is stopped and flushed directly here, before the handler thread is
                // quit, because posted scanner work is discarded two steps later.
                scanner.stop();
                scanner.flush();
                scanner = null;

                for (TitaniumBleReader reader : readers.values()) {
                    reader.disconnect();
                }

                readers.clear();

                // Drops pending posted work, including queued scanner start or stop requests, so
                // none of it runs against the nulled scanner.
                handler.removeCallbacksAndMessages(null);
                handlerThread.quit();

                enabled = false;
            }
        }

        // Stopped outside lock; the polling loop itself takes lock on each pass.
        stopReaderTimeoutThread();
    }

    void restartAdapter() {
        // Relies on start having run, since handler and scanner are only set there.
        handler.post(scanner::restartAdapter);
    }

    void disconnectReaders() {
        // Takes no lock itself; clearReaders calls it while holding lock.
        for (TitaniumBleReader reader : readers.values()) {
            reader.disconnect();
        }
    }

    void clearReaders() {
        synchronized (lock) {
            disconnectReaders();
            readers.clear();
        }
    }

    boolean isScanning() {
        // Reads the field once, so the null check and the call see the same scanner even if close
        // clears the field concurrently.
        TitaniumBleScanner scanner = this.scanner;
        return scanner != null && scanner.getIsScanning();
    }

    boolean isAdapterRestarting() {
        TitaniumBleScanner scanner = this.scanner;
        return scanner != null && scanner.isAdapterRestarting();
    }

    TitaniumBleReader getReader(int readerId) {
        synchronized (lock) {
            return readers.get(readerId);
        }
    }

    void updateReadersInRange(boolean inRange) {
        synchronized (lock) {
            for (TitaniumBleReader reader : readers.values()) {
                reader.updateInRange(inRange);
            }
        }
    }

    ArrayList<OpenpathReader> getReadersInRange(int wifiRssi) {
        synchronized (lock) {
            ArrayList<TitaniumBleReader> inRangeReaders = new ArrayList<>();
            long currentTime = System.currentTimeMillis();
            for (TitaniumBleReader reader : readers.values()) {
                // rssi == 0 is out of range
                if ((reader.getRssi() != 0) &&
                        ((currentTime - reader.getLastSeenAt()) < 11000)) {
                    inRangeReaders.add(reader);
                }
            }

            // Ranking starts from the previous order, so the result is saved here for the next
            // call.
            sortedReaders = updateAndSortReadersByThreshold(wifiRssi, inRangeReaders);

            ArrayList<OpenpathReader> inRangeReadersArray = new ArrayList<>();
            for (TitaniumBleReader reader : sortedReaders) {
                inRangeReadersArray.add(new OpenpathReader(reader.getReaderId(), reader.getRssi()));
            }
            return inRangeReadersArray;
        }
    }

    /**
     * Sort readers in ranked order as updated inRangeReaders
     * doing so will be sorted in separated method even the inRangeReaders come in a different
     * order inside list
     */
    private ArrayList<TitaniumBleReader> updateAndSortReadersByThreshold(int wifiRssi, ArrayList<TitaniumBleReader> inRangeReaders) {
        // New array for sorting
        ArrayList<TitaniumBleReader> sortingReaders = new ArrayList<>();
        // if there are already some sorted readers, add it back to the sorted list with updated valued
        for (TitaniumBleReader reader : sortedReaders) {
            // Carries over the previous ranking but uses the fresh reader objects from
            // inRangeReaders, so readers no longer in range drop out here.
            for (TitaniumBleReader currentReader : inRangeReaders) {
                if (currentReader.getReaderId() == reader.getReaderId()) {
                    sortingReaders.add(currentReader);
                    break;
                }
            }
        }

        //add any new readers to the existing list
        for (TitaniumBleReader currentReader : inRangeReaders) {
            boolean isExisting = false;
            for (TitaniumBleReader reader : sortingReaders) {
                if (reader.getReaderId() == currentReader.getReaderId()) {
                    isExisting = true;
                    break;
                }
            }
            // if reader is new and can't be found in current list for sorting
            // add the reader to sortingReaders list for sorting
            if (!isExisting) {
                // Newly in-range readers go after all carried-over ones, ahead of the sort.
                sortingReaders.add(currentReader);
                OpenpathLogging.d("new reader came in range for sorting [reader id] = " + currentReader.getReaderId());
            }
        }
        sortingReaders = sortReadersByThreshold(wifiRssi, sortingReaders);
        return sortingReaders;
    }

    /**
     * Sorts sortingReaders in place by weighted rssi, with wifiRssi added as a threshold to the
     * compared reader; ties are ordered by last seen time.
     * Readers are not removed and null is not checked inside this method.
     */
    private ArrayList<TitaniumBleReader> sortReadersByThreshold(int wifiRssi, ArrayList<TitaniumBleReader> sortingReaders) {
        Collections.sort(sortingReaders, (reader1, reader2) -> {
            // With wifiRssi 0 the order is descending weighted rssi: reader1 at -70 and reader2 at
            // -72 give compare(-72, -70) = -1, so the -70 reader comes first. wifiRssi is added to
            // reader2 only, so with 5 the same pair gives compare(-67, -70) = 1 and the -72 reader
            // is placed first.
            int ret = Double.compare(reader2.getWeightedRssi() + wifiRssi, reader1.getWeightedRssi());
            if (ret == 0) {
                // Ties put the reader seen earlier first; Collections.sort is stable, so readers
                // that are still equal keep the carried-over order.
                ret = (int) (reader1.getLastSeenAt() - reader2.getLastSeenAt());
            }
            return ret;
        });
        return sortingReaders;
    }

    private void checkCreateReader(int readerId) {
        if (!readers.containsKey(readerId) ) {
            // New readers are BleCallback instances; a handler is attached only once start has
            // created one, and otherwise start attaches it later.
            readers.put(readerId, new BleCallback(context, eventHandler, securityProvider, readerId, udpService));

            if (handler != null) {
                readers.get(readerId).setHandler(handler);
            }
        }
    }

    private boolean readerNeedConnection(TitaniumBleReader reader) {
        // A connection is wanted if the reader itself asks for one or the security provider
        // requires one for this id.
        return reader.wantsConnection() ||
                securityProvider.needsConnectionToReader(reader.getReaderId());
    }

    @Override
    public void onScanResult(TitaniumBleScanner.TitaniumScanResult scanResult) {
        // Any successful scan result resets the registration-failure count.
        bleScanFailures = 0;
        kpi.incBleAdvertisement();

        int readerId = scanResult.readerId;
        // Readers the security provider does not grant access to are never stored; they are only
        // reported as unknown.
        if (securityProvider.hasAccessToReader(readerId)) {
            String advertisedDeviceName = scanResult.name;

            TitaniumBleReader reader;

            // Stays true only when no stored reader, this one included, is currently connecting,
            // which limits new connection attempts to one at a time.
            boolean isConnecting = true;

            synchronized (lock) {
                checkCreateReader(readerId);
                reader = readers.get(readerId);

                // check if there is already a device connecting
                for (TitaniumBleReader connectReader : readers.values()) {
                    if (connectReader.isConnecting()) {
                        isConnecting = false;
                    }
                }
            }

            int rssi = scanResult.rssi;
            // With the default thresholds, a scan at -90 updates the stored rssi but can only keep
            // an already in-range reader in range and cannot connect it; a scan at -75 does all
            // three; at -98 nothing is stored.
            if (rssi > disconnectThreshold) {
                reader.updateOtpCode(scanResult.otpCode);
                reader.updateRssi(rssi);
                reader.updateInternetStatus(scanResult.internetStatus);
            }

            // Once in range, a reader stays in range on weaker scans until the polling thread
            // times it out.
            if (reader.isInRange() || rssi > connectThreshold) {
                if (reader.updateInRange(true)) {
                    OpenpathLogging.v("reader " + readerId + " " + rssi + " " + scanResult.connectable + " " + isConnecting + " " + (!reader.isConnected()) + " " + readerNeedConnection(reader));
                }

                if (isConnecting && !reader.isConnected() && readerNeedConnection(reader) &&
                        scanResult.connectable && rssi > connectThreshold) {

                    // connect only to maxConnectedReaders readers at a time
                    if (!maxedOutOfConnectedReaders()) {
                        connectReader(reader, scanResult);
                    } else {
                        // At the limit, the weakest connected reader is replaced only if this
                        // reader's stored rssi is strictly stronger: a stored -70 against a
                        // weakest -85 disconnects the -85 reader and connects this one, while
                        // equal values leave both as they are.
                        TitaniumBleReader readerWithWeakestRssiValue = getReaderWithWeakestRssiValue();

                        String message = readerWithWeakestRssiValue == null ? "do not have reader with the weakest rssi value" : "reader with the weakest rssi value " + readerWithWeakestRssiValue.getReaderId() + " rssi " + readerWithWeakestRssiValue.getRssi();
                        OpenpathLogging.d(message);

                        if (FeatureFlag.UDP_DEBUG.isEnabled() && udpService != null) {
                            udpService.sendData("LG", message.getBytes(StandardCharsets.UTF_8));
                        }

                        if (readerWithWeakestRssiValue != null && reader.getRssi() > readerWithWeakestRssiValue.getRssi()) {
                            readerWithWeakestRssiValue.disconnect();
                            connectReader(reader, scanResult);
                        }
                    }
                }

                // if they are touching the reader
                if (scanResult.touchRequestId != -1 && rssi > reader.getTouchThreshold()) {
                    // A touch fires only when the scan carries a request id other than -1 and its
                    // rssi beats this reader's touch threshold; no connection is required.
                    reader.readerCallbacks.onTouch(scanResult.touchRequestId, false);
                }
            }
        } else {
            // report the unknown reader outside the lock
            eventHandler.onUnknownReaderDiscovered(new BleCallback(context, eventHandler, securityProvider, scanResult.readerId, udpService));
        }
    }

    @Override
    public void onScanFailed(int error) {
        // Only registration failures are counted; other scan errors are ignored.
        if (error == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            if (++bleScanFailures >= DEFAULT_BLE_SCAN_FAILURES_THRESHOLD) {
                bleScanFailures = 0;
                eventHandler.onBleScanError();
                OpenpathLogging.v("show ble scan error to user, restart counter");
            }

            // Because the counter resets at the threshold, this logs 0 right after a reported
            // failure.
            OpenpathLogging.v("scan failed " + bleScanFailures + " times");
        }
    }

    private void connectReader(TitaniumBleReader reader, TitaniumBleScanner.TitaniumScanResult scanResult) {
        String message = "connecting to reader " + scanResult.readerId + " " + scanResult.rssi + " " + scanResult.name;
        OpenpathLogging.d(message);

        if (FeatureFlag.UDP_DEBUG.isEnabled() && udpService != null) {
            udpService.sendData("LG", message.getBytes(StandardCharsets.UTF_8));
        }

        kpi.onBleReaderConnect();
        // The scanner is flushed when the connect attempt reports back, whatever the error.
        reader.connect(scanResult.device, (device, error) -> {
            scanner.flush();
        });
    }

    /**
     * Counts connected readers only, not connecting ones. A limit of 0 set through
     * updateMaxConnectedReaders reports maxed out even with none connected, and then no reader is
     * ever connected because there is no weakest reader to replace.
     */
    private boolean maxedOutOfConnectedReaders() {
        boolean hasMaxedOutOfConnectedReaders = false;

        int connectedReaders = 0;

        for (TitaniumBleReader reader : readers.values()) {
            if (reader.isConnected()) {
                connectedReaders++;
            }
        }


        String message = "connectedReaders " + connectedReaders + " maxed out connection " + (connectedReaders >= maxConnectedReaders);
        OpenpathLogging.d(message);

        if (FeatureFlag.UDP_DEBUG.isEnabled() && udpService != null) {
            udpService.sendData("LG", message.getBytes(StandardCharsets.UTF_8));
        }

        if (connectedReaders >= maxConnectedReaders)
            hasMaxedOutOfConnectedReaders = true;

        return hasMaxedOutOfConnectedReaders;
    }

    /**
     * Ascending rssi puts the lowest, weakest value first; returns null when no reader is
     * connected.
     */
    private TitaniumBleReader getReaderWithWeakestRssiValue() {
        ArrayList<TitaniumBleReader> connectedReaders = new ArrayList<>();

        //copy over the readers that are connected
        for (TitaniumBleReader reader : readers.values()) {
            if (reader.isConnected())
                connectedReaders.add(reader);
        }

        //sort by connected readers rssi strengths
        Collections.sort(connectedReaders, (reader1, reader2) -> Integer.compare(reader1.getRssi(), reader2.getRssi()));

        // the first element is the weakest
        return connectedReaders.isEmpty() ? null : connectedReaders.get(0);
    }

    private void startReaderTimeoutThread() {
        // Stops any previous thread first, so only the newest thread passes the loop's identity
        // check.
        stopReaderTimeoutThread();
        OpenpathLogging.v("reader timeout thread started");
        // thread to check the current readers and make sure they're in range
        readerTimeoutThreadRunning = true;
        readerTimeoutThread = new Thread(checkReadersInRange);
        readerTimeoutThread.start();
    }

    private void stopReaderTimeoutThread() {
        if (readerTimeoutThreadRunning) {
            OpenpathLogging.v("reader timeout thread stopped");
            readerTimeoutThreadRunning = false;
            readerTimeoutThread.interrupt();
        }
    }

    private Runnable checkReadersInRange = () -> {
        // A thread that is no longer the current readerTimeoutThread ends after its current pass.
        while (readerTimeoutThreadRunning && readerTimeoutThread == Thread.currentThread()) {
            synchronized (lock) {
                int activeBleConnections = 0;
                for (TitaniumBleReader reader : readers.values()) {
                    // While scanning is disabled, in-range readers get rssi 0, which
                    // getReadersInRange treats as out of range.
                    if (reader.isInRange() && !scanner.isEnabled()) {
                        reader.updateRssi(0);
                    }

                    // Connected readers are never timed out, however long ago they were last seen.
                    if (!reader.isConnected() && reader.isInRange() && (System.currentTimeMillis() - reader.getLastSeenAt()) > OUT_OF_RANGE_TIMEOUT) {
                        reader.updateInRange(false);
                    }

                    if (reader.isConnecting() || reader.isConnected()) {
                        activeBleConnections++;
                    }
                }
                this.activeBleConnections = activeBleConnections;
            }

            try {
                Thread.sleep(CHECK_OUT_OF_RANGE_TIME);
            } catch (InterruptedException e) {
                // An interrupt while still running replaces this thread with a fresh one; after
                // stopReaderTimeoutThread the flag is already false, so the loop simply ends.
                if (readerTimeoutThreadRunning && readerTimeoutThread == Thread.currentThread()) {
                    startReaderTimeoutThread();
                }
            }
        }
    };

    @Override
    public boolean isBluetoothEnabled() {
        // A device without a Bluetooth adapter reports Bluetooth as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null) {
            return adapter.isEnabled();
        }

        return false;
    }

    @Override
    public boolean hasLocationPermission() {
        // Only fine location is checked.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    boolean hasActiveConnections() {
        return activeBleConnections > 0;
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * Supplies the per-reader decisions used here: hasAccessToReader gates scan handling, and
     * needsConnectionToReader can force a connection.
     */
    interface BleSecurityProvider {
        String getUserAgent();
        boolean hasAccessToReader(int readerId);
        boolean needsConnectionToReader(int readerId);
        String getHostNameForReader(int readerId);
        SSLContext createSSLContext();
        int getMobileId();
    }

    void updateMaxConnectedReaders(int maxConnections) {
        // Takes effect on the next scan result; it takes no lock and does no range check.
        this.maxConnectedReaders = maxConnections;
    }
}
