/*
 * Collects telemetry counters and durations in a process-wide instance and logs them as two JSON
 * "kpi" records, network traffic and usage, every two hours on a background HandlerThread. The
 * constructor registers the instance that getInstance returns. start must run before any method
 * that posts to the handler (motion, location, reader, scan, MQTT), because handler is null until
 * then. Synchronized counter methods may be called from any thread, and the two publish runnables
 * hold the same monitor while they log, reset and reschedule. Each duration pairs an on-state with
 * a start time: a stop adds the elapsed span, and publishing folds in any open span and restarts
 * it at the report time, so each report covers only its own window.
 */
package com.norvevik.mobileaccesscore;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import org.json.JSONException;
import org.json.JSONObject;

class TitaniumKpi {
    /**
     * Holds the most recently constructed instance, and is null before any construction.
     */
    private static TitaniumKpi instance;

    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, or two hours. Both reports use it for their first delay
     * and for every later one.
     */
    private static final int REPORT_DATA_RECEIVED_TIMEOUT = 2 * 60 * 60 * 1000;

    private OpenpathForegroundService service;
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Start of the current network window, logged as startTime and moved forward at each report.
     */
    private long lastNetworkReportTime = 0;
    /**
     * Each *DataReceived field sums the length arguments passed in, and each *MessagesReceived
     * field counts the calls.
     */
    private int refreshCredentialsDataReceived = 0;
    private int refreshCredentialsMessagesReceived = 0;
    private int syncMobileDataReceived = 0;
    private int syncMobileMessagesReceived = 0;
    private int mqttDataReceived = 0;
    private int mqttDataSent = 0;
    private int shadowStateDataReceived = 0;
    private int shadowStateMessagesReceived = 0;
    private int unlockNotificationDataReceived = 0;
    private int unlockNotificationMessagesReceived = 0;
    private int acuConfigDataReceived = 0;
    private int acuConfigMessagesReceived = 0;
    private int tokenDataReceived = 0;
    private int tokenMessagesReceived = 0;

    private long lastUsageReportTime = 0;
    private int appStartCount = 0;
    private int motionEventCount = 0;
    /**
     * Valid only while motionOn is true; publishing and onMotionStop measure elapsed time from it.
     */
    private long motionOnStartTime = 0;
    private long motionOnTime = 0;
    private boolean motionOn;
    private int locationEventCount = 0;
    private long locationOnStartTime = 0;
    private long locationOnTime = 0;
    private boolean locationOn;
    private int reloadTokensAndConfigsCount = 0;
    private int writeLogFilesCount = 0;
    private int readWriteUserDataCount = 0;
    private int javascriptEventCount = 0;
    private int bleAdvertisementCount = 0;
    private boolean bleScanning = false;
    private long bleScanStartTime = 0;
    private long bleScanningTime = 0;
    /**
     * Number of reader connections open now, used as a reference count for connected time. It is
     * never reset by a report, unlike bleReaderConnectCount, which counts connect calls per
     * window.
     */
    private int bleReaderConnectCount = 0;
    private int bleReaderConnectedCount = 0;
    private long bleReaderConnectedStartTime = 0;
    private long bleReaderConnectedTime = 0;
    private int bleReaderTlsCount = 0;
    private int bleSendTokenCount = 0;
    private int bleRequestCount = 0;

    private int heliumGetUserAwsCredentialsCount = 0;
    private int heliumSyncMobileCount = 0;

    private int mqttConnectCount = 0;
    private boolean mqttConnected = false;
    private long mqttConnectedStartTime = 0;
    private long mqttConnectedTime = 0;

    private int mdnsFoundCount = 0;
    private int mdnsRemoveCount = 0;

    private int mdnsServiceStartCount = 0;
    private int mdnsServiceStopCount = 0;

    private int cloudwatchLogsUploadCount = 0;

    private int reachabilityNotificationCount = 0;

    private int wifiEventCount = 0;
    private int alarmEventCount = 0;

    /**
     * Logs the traffic counters, zeroes them, and schedules itself again two hours later.
     */
    private Runnable publishNetworkKpi = new Runnable() {
        @Override
        public void run() {
            synchronized (TitaniumKpi.this) {
            OpenpathLogging.d("publishing network kpi");
            try {
                JSONObject kpiJson = new JSONObject();
                kpiJson.put("tag", "kpi");
                kpiJson.put("os", "android");
                // The version code comes from the package manager, and a lookup failure lands in
                // the catch below.
                kpiJson.put("build", service.getPackageManager().getPackageInfo(service.getPackageName(), 0).versionCode);
                kpiJson.put("startTime", lastNetworkReportTime);
                kpiJson.put("endTime", System.currentTimeMillis());
                kpiJson.put("refreshCredentialsDataReceived", refreshCredentialsDataReceived);
                kpiJson.put("refreshCredentialsMessagesReceived", refreshCredentialsMessagesReceived);
                kpiJson.put("syncMobileDataReceived", syncMobileDataReceived);
                kpiJson.put("syncMobileMessagesReceived", syncMobileMessagesReceived);
                kpiJson.put("totalMqttDataReceived", mqttDataReceived);
                kpiJson.put("totalMqttDataSent", mqttDataSent);
                kpiJson.put("shadowStateDataReceived", shadowStateDataReceived);
                kpiJson.put("shadowStateMessagesReceived", shadowStateMessagesReceived);
                kpiJson.put("unlockNotificationDataReceived", unlockNotificationDataReceived);
                kpiJson.put("unlockNotificationMessagesReceived", unlockNotificationMessagesReceived);
                kpiJson.put("acuConfigDataReceived", acuConfigDataReceived);
                kpiJson.put("acuConfigMessagesReceived", acuConfigMessagesReceived);
                kpiJson.put("tokenDataReceived", tokenDataReceived);
                kpiJson.put("tokenMessagesReceived", tokenMessagesReceived);

                OpenpathLogging.i(kpiJson.toString());
            } catch (JSONException | PackageManager.NameNotFoundException e) {
                OpenpathLogging.e("error generating data usage kpi", e);
            }

            lastNetworkReportTime = System.currentTimeMillis();
            refreshCredentialsDataReceived = 0;
            refreshCredentialsMessagesReceived = 0;
            syncMobileDataReceived = 0;
            syncMobileMessagesReceived = 0;
            mqttDataReceived = 0;
            mqttDataSent = 0;
            shadowStateDataReceived = 0;
            shadowStateMessagesReceived = 0;
            unlockNotificationDataReceived = 0;
            unlockNotificationMessagesReceived = 0;
            acuConfigDataReceived = 0;
            acuConfigMessagesReceived = 0;
            tokenDataReceived = 0;
            tokenMessagesReceived = 0;

            // Removing first keeps at most one pending copy of this runnable, even if a run
            // happens while another is queued.
            handler.removeCallbacks(publishNetworkKpi);
            handler.postDelayed(publishNetworkKpi, REPORT_DATA_RECEIVED_TIMEOUT);
            }
        }
    };

    /**
     * Logs the usage counters and durations, zeroes them, and schedules itself again two hours
     * later. The open/closed flags are not reset, so a span in progress carries into the next
     * window.
     */
    private Runnable publishUsageKpi = new Runnable() {
        @Override
        public void run() {
            synchronized (TitaniumKpi.this) {
            OpenpathLogging.d("publishing usage kpi");
            try {
                JSONObject kpiJson = new JSONObject();
                kpiJson.put("tag", "kpi");
                kpiJson.put("os", "android");
                kpiJson.put("build", service.getPackageManager().getPackageInfo(service.getPackageName(), 0).versionCode);
                kpiJson.put("startTime", lastUsageReportTime);
                kpiJson.put("endTime", System.currentTimeMillis());
                kpiJson.put("appStartCount", appStartCount);
                kpiJson.put("motionEventCount", motionEventCount);
                kpiJson.put("locationEventCount", locationEventCount);
                kpiJson.put("reloadTokensAndConfigsCount", reloadTokensAndConfigsCount);
                kpiJson.put("writeLogFilesCount", writeLogFilesCount);
                kpiJson.put("readWriteUserDataCount", readWriteUserDataCount);
                kpiJson.put("javascriptEventCount", javascriptEventCount);
                // Counts an open span up to now. If motion started at 1000 ms and the report runs
                // at 5000 ms, 4000 is added and the start moves to 5000. motionOnTime is then
                // zeroed below, so a stop at 6000 adds only 1000 to the new window.
                if (motionOn) {
                    motionOnTime += System.currentTimeMillis() - motionOnStartTime;
                    motionOnStartTime = System.currentTimeMillis();
                }
                kpiJson.put("motionOnTime", motionOnTime);

                if (locationOn) {
                    locationOnTime += System.currentTimeMillis() - locationOnStartTime;
                    locationOnStartTime = System.currentTimeMillis();
                }
                kpiJson.put("locationOnTime", locationOnTime);
                kpiJson.put("bleAdvertisementCount", bleAdvertisementCount);
                kpiJson.put("bleReaderConnectCount", bleReaderConnectCount);
                kpiJson.put("bleReaderTlsCount", bleReaderTlsCount);
                kpiJson.put("bleSendTokenCount", bleSendTokenCount);
                kpiJson.put("bleRequestCount", bleRequestCount);
                if (bleScanning) {
                    bleScanningTime += System.currentTimeMillis() - bleScanStartTime;
                    bleScanStartTime = System.currentTimeMillis();
                }
                kpiJson.put("bleScanningTime", bleScanningTime);
                // The reader timer runs while the connection count is above zero, not on a flag.
                if (bleReaderConnectedCount > 0) {
                    bleReaderConnectedTime += System.currentTimeMillis() - bleReaderConnectedStartTime;
                    bleReaderConnectedStartTime = System.currentTimeMillis();
                }
                kpiJson.put("bleReaderConnectedTime", bleReaderConnectedTime);
                kpiJson.put("heliumGetUserAwsCredentialsCount", heliumGetUserAwsCredentialsCount);
                kpiJson.put("heliumSyncMobileCount", heliumSyncMobileCount);
                kpiJson.put("mqttConnectTryCount", mqttConnectCount);
                kpiJson.put("mdnsFoundCount", mdnsFoundCount);
                kpiJson.put("mdnsRemoveCount", mdnsRemoveCount);
                kpiJson.put("cloudwatchLogsUploadCount", cloudwatchLogsUploadCount);
                kpiJson.put("wifiEventCount", wifiEventCount);
                kpiJson.put("alarmEventCount", alarmEventCount);
                if (mqttConnected) {
                    mqttConnectedTime += System.currentTimeMillis() - mqttConnectedStartTime;
                    mqttConnectedStartTime = System.currentTimeMillis();
                }
                kpiJson.put("mqttConnectedTime", mqttConnectedTime);

                OpenpathLogging.i(kpiJson.toString());
            } catch (JSONException | PackageManager.NameNotFoundException e) {
                OpenpathLogging.e("error generating data usage kpi", e);
            }

            lastUsageReportTime = System.currentTimeMillis();
            appStartCount = 0;
            motionEventCount = 0;
            locationEventCount = 0;
            reloadTokensAndConfigsCount = 0;
            writeLogFilesCount = 0;
            readWriteUserDataCount = 0;
            javascriptEventCount = 0;
            motionOnTime = 0;
            locationOnTime = 0;
            bleAdvertisementCount = 0;
            bleReaderConnectCount = 0;
            bleReaderTlsCount = 0;
            bleSendTokenCount = 0;
            bleRequestCount = 0;
            bleScanningTime = 0;
            bleReaderConnectedTime = 0;
            heliumGetUserAwsCredentialsCount = 0;
            heliumSyncMobileCount = 0;
            mqttConnectCount = 0;
            mdnsFoundCount = 0;
            mdnsRemoveCount = 0;
            cloudwatchLogsUploadCount = 0;
            wifiEventCount = 0;
            alarmEventCount = 0;
            mqttConnectedTime = 0;

            handler.removeCallbacks(publishUsageKpi);
            handler.postDelayed(publishUsageKpi, REPORT_DATA_RECEIVED_TIMEOUT);
            }
        }
    };

    /**
     * Only stores the service and registers the instance; no thread or schedule exists until
     * start.
     */
    TitaniumKpi(OpenpathForegroundService service) {
        this.service = service;

        instance = this;
    }

    /**
     * Creates the background looper and schedules the first report of each kind two hours after
     * start.
     */
    void start() {
        handlerThread = new HandlerThread("kpi", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        handler.removeCallbacks(publishNetworkKpi);
        handler.postDelayed(publishNetworkKpi, REPORT_DATA_RECEIVED_TIMEOUT);
        handler.postDelayed(publishUsageKpi, REPORT_DATA_RECEIVED_TIMEOUT);

        // Marks now as the start of both first windows.
        lastNetworkReportTime = System.currentTimeMillis();
        lastUsageReportTime = System.currentTimeMillis();
    }

    /**
     * Removes every pending post, including both scheduled reports, before stopping the looper.
     */
    void close() {
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }

    /**
     * Unlike onLocationStart, a repeated start resets the start time, so only the time since the
     * latest start is counted.
     */
    void onMotionStart() {
        handler.post(() -> {
            motionOn = true;
            motionOnStartTime = System.currentTimeMillis();
        });
    }

    /**
     * A stop with no matching start is ignored, so duration fields never take a span from a stale
     * start time.
     */
    void onMotionStop() {
        handler.post(() -> {
            if (motionOn) {
                motionOn = false;
                motionOnTime += System.currentTimeMillis() - motionOnStartTime;
            }
        });
    }

    /**
     * A repeated start keeps the first start time, so one span runs until the next stop.
     */
    void onLocationStart() {
        handler.post(() -> {
            if (!locationOn) {
                locationOn = true;
                locationOnStartTime = System.currentTimeMillis();
            }
        });
    }

    void onLocationStop() {
        handler.post(() -> {
            if (locationOn) {
                locationOn = false;
                locationOnTime += System.currentTimeMillis() - locationOnStartTime;
            }
        });
    }

    /**
     * Only the first of overlapping connections starts the timer. For connects at 100 and 200 ms
     * and disconnects at 300 and 500 ms, one span of 400 ms is added.
     */
    void onReaderConnect() {
        handler.post(() -> {
            bleReaderConnectCount++;
            if (bleReaderConnectedCount == 0) {
                bleReaderConnectedStartTime = System.currentTimeMillis();
            }

            bleReaderConnectedCount++;
        });
    }

    void onReaderDisconnect() {
        handler.post(() -> {
            // Extra disconnects are ignored so the count never goes below zero, and time is added
            // only when the last connection closes.
            if (bleReaderConnectedCount >= 1) {
                bleReaderConnectedCount--;

                if (bleReaderConnectedCount == 0) {
                    bleReaderConnectedTime += System.currentTimeMillis() - bleReaderConnectedStartTime;
                }
            }
        });
    }

    /**
     * Like onMotionStart, this restarts the span on every call.
     */
    void onBleScanStart() {
        handler.post(() -> {
            bleScanning = true;
            bleScanStartTime = System.currentTimeMillis();
        });
    }

    void onBleScanStop() {
        handler.post(() -> {
            if (bleScanning) {
                bleScanning = false;
                bleScanningTime += System.currentTimeMillis() - bleScanStartTime;
            }
        });
    }

    /**
     * Counted on each call and reported as mqttConnectTryCount in the usage record.
     */
    void onMqttConnect() {
        handler.post(() -> {
            mqttConnected = true;
            mqttConnectedStartTime = System.currentTimeMillis();
            mqttConnectCount++;
        });
    }

    /**
     * Adds the connected span only if a connect was recorded since the last disconnect.
     */
    void onMqttDisconnect() {
        handler.post(() -> {
            if (mqttConnected) {
                mqttConnected = false;
                mqttConnectedTime += System.currentTimeMillis() - mqttConnectedStartTime;
            }
        });
    }

    /**
     * Returns null if no instance has been constructed yet.
     */
    static TitaniumKpi getInstance() {
        return instance;
    }

    /**
     * Synchronized on the same monitor as the publish runnables, so an update cannot fall between
     * a report's read and its reset.
     */
    synchronized void onAcuConfigReceived(int length) {
        acuConfigMessagesReceived++;
        acuConfigDataReceived += length;
    }

    synchronized void onAlarmWakeup() {
        alarmEventCount++;
    }

    synchronized void onAppStart() {
        appStartCount++;
    }

    synchronized void onBleAdvertisement() {
        bleAdvertisementCount++;
    }

    synchronized void onBleRequest() {
        bleRequestCount++;
    }

    synchronized void onCloudwatchLogsUpload() {
        cloudwatchLogsUploadCount++;
    }

    synchronized void onJavascriptBroadcast() {
        javascriptEventCount++;
    }

    synchronized void onLocationUpdated() {
        locationEventCount++;
    }

    synchronized void onLogFilesWrite() {
        writeLogFilesCount++;
    }

    synchronized void onMdnsFound() {
        mdnsFoundCount++;
    }

    synchronized void onMdnsRemove() {
        mdnsRemoveCount++;
    }

    synchronized void onMotionUpdated() {
        motionEventCount++;
    }

    /**
     * Only bytes are summed here; there is no per-message count for the MQTT totals.
     */
    synchronized void onMqttDataReceive(int length) {
        mqttDataReceived += length;
    }

    synchronized void onMqttDataSend(int length) {
        mqttDataSent += length;
    }

    synchronized void onReaderTlsHandshake() {
        bleReaderTlsCount++;
    }

    /**
     * One call feeds both reports: the traffic fields for the network record and the credential
     * call count for the usage record.
     */
    synchronized void onRefreshCredentials(int length) {
        refreshCredentialsMessagesReceived++;
        refreshCredentialsDataReceived += length;
        heliumGetUserAwsCredentialsCount++;
    }

    synchronized void onReloadTokensAndAcuConfigs() {
        reloadTokensAndConfigsCount++;
    }

    synchronized void onSendToken() {
        bleSendTokenCount++;
    }

    synchronized void onShadowStateReceived(int length) {
        shadowStateMessagesReceived++;
        shadowStateDataReceived += length;
    }

    /**
     * Like onRefreshCredentials, this updates the traffic counters and the usage count at once.
     */
    synchronized void onSyncMobile(int length) {
        syncMobileMessagesReceived++;
        syncMobileDataReceived += length;
        heliumSyncMobileCount++;
    }

    /**
     * Adds to the token traffic counters in the network record.
     */
    synchronized void onTokenReceived(int length) {
        tokenMessagesReceived++;
        tokenDataReceived += length;
    }

    /**
     * Adds to the unlock-notification traffic counters in the network record.
     */
    synchronized void onUnlockNotificationReceived(int length) {
        unlockNotificationMessagesReceived++;
        unlockNotificationDataReceived += length;
    }

    synchronized void onUserDataAccessed() {
        readWriteUserDataCount++;
    }

    /**
     * Counted in the usage record and zeroed at each usage report.
     */
    synchronized void onWifiEvent() {
        wifiEventCount++;
    }
}
