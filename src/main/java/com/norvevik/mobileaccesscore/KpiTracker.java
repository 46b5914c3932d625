/*
 * Gathers usage and traffic counts and on-times, and logs them as two JSON reports, each every
 * 7200000 ms (two hours). Plain counters are bumped by synchronized methods from any thread.
 * On/off intervals for MQTT, BLE scanning, BLE reader connections, motion and location are changed
 * only by lambdas posted to a private background handler thread. The two report tasks run on that
 * same thread and take the object lock. Each task reads and resets its values under the lock and
 * then reschedules itself. start must run before any posting method, because kpiHandler is null
 * until then.
 */
package com.norvevik.mobileaccesscore;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import org.json.JSONException;
import org.json.JSONObject;

class KpiTracker {

    /**
     * Holds the most recently constructed tracker, and stays null until one is constructed.
     */
    private static KpiTracker instance;
    /**
     * Used only by the report tasks, to read the app's versionCode for the "build" field.
     */
    private OpenpathForegroundService service;

    private HandlerThread kpiThread;
    /**
     * Created in start. Methods that post through it throw a NullPointerException before start,
     * and posts made after stop are not run.
     */
    private Handler kpiHandler;

    //network kpis
    private long networkKpiStartTime = 0;
    /**
     * Network counters come in pairs per message kind: a Messages count and a Data sum of the
     * dataLength values passed in. All of them are zeroed after every network report.
     */
    private int refreshCredentialsDataReceived = 0;
    private int refreshCredentialsMessagesReceived = 0;
    private int syncMobileDataReceived = 0;
    private int syncMobileMessagesReceived = 0;
    private int totalMqttDataReceived = 0;
    private int totalMqttDataSent = 0;
    private int shadowStateDataReceived = 0;
    private int shadowStateMessagesReceived = 0;
    private int unlockNotificationDataReceived = 0;
    private int unlockNotificationMessagesReceived = 0;
    private int acuConfigDataReceived = 0;
    private int acuConfigMessagesReceived = 0;
    private int tokenDataReceived = 0;
    private int tokenMessagesReceived = 0;

    //usage kpis
    private long usageStartTime = 0;
    /**
     * Counts from here to alarmEventCount are zeroed after every usage report.
     */
    private int appStartCount = 0;

    private int motionEventCount = 0;
    /**
     * Start of the current active motion interval. Its elapsed time is added to motionOnTime when
     * motion stops or when a usage report splits the interval.
     */
    private long motionStartTime = 0;
    private long motionOnTime = 0;

    private int locationEventCount = 0;
    private long locationStartTime = 0;
    private long locationOnTime = 0;

    private int reloadTokensAndConfigsCount = 0;
    private int writeLogFilesCount = 0;
    private int readWriteUserDataCount = 0;
    private int javascriptEventCount = 0;

    private int bleAdvertisementCount = 0;

    /**
     * bleScanning, mqttConnected, motionActive and locationActive tell whether an interval is
     * open, and reports never reset them.
     */
    private boolean bleScanning = false;
    private long bleScanStartTime = 0;
    private long bleScanningTime = 0;

    private int bleReaderConnectCount = 0;
    /**
     * Number of reader connections currently open, not a flag. The connected clock runs from the
     * 0-to-1 step to the 1-to-0 step: two connects and then two disconnects give one interval and
     * add 2 to bleReaderConnectCount.
     */
    private int bleReaderConnected = 0;
    private long bleReaderConnectStartTime = 0;
    private long bleReaderConnectedTime = 0;
    private int bleReaderTlsCount = 0;
    private int bleSendTokenCount = 0;
    private int bleRequestCount = 0;

    private int heliumGetUserAwsCredentialsCount = 0;
    private int heliumSyncMobileCount = 0;

    private int mqttConnectTryCount = 0;
    private boolean mqttConnected = false;
    private long mqttConnectStartTime = 0;
    private long mqttConnectedTime = 0;

    private int mdnsFoundCount = 0;
    private int mdnsRemoveCount = 0;
    private int mqttDisconnectCount = 0;
    private int wifiConnectCount = 0;
    private int cloudwatchLogsUploadCount = 0;
    private int bleConnectFailCount = 0;
    private int wifiEventCount = 0;
    private int alarmEventCount = 0;

    /**
     * Registers itself as the static instance but does not start the thread or the reports.
     */
    KpiTracker(OpenpathForegroundService service) {
        this.service = service;
        instance = this;
    }

    static KpiTracker getInstance() {
        return instance;
    }

    /**
     * Adds time only if a connected interval is open, so a repeated disconnect adds nothing.
     */
    void onMqttDisconnected() {
        kpiHandler.post(() -> {
            if (mqttConnected) {
                mqttConnected = false;
                mqttConnectedTime += (System.currentTimeMillis() - mqttConnectStartTime);
            }
        });
    }

    void onBleReaderConnect() {
        kpiHandler.post(() -> {
            bleReaderConnectCount++;
            if (bleReaderConnected == 0) {
                bleReaderConnectStartTime = System.currentTimeMillis();
            }
            bleReaderConnected++;
        });
    }

    void onBleReaderDisconnect() {
        kpiHandler.post(() -> {
            // An unmatched disconnect at zero is ignored, so the count never goes negative.
            if (bleReaderConnected >= 1) {
                bleReaderConnected--;
                if (bleReaderConnected == 0) {
                    bleReaderConnectedTime += (System.currentTimeMillis() - bleReaderConnectStartTime);
                }
            }
        });
    }

    /**
     * Counter methods like this one lock the object so that they cannot interleave with a report's
     * read-and-reset.
     */
    synchronized void incBleReaderTls() {
        bleReaderTlsCount++;
    }

    synchronized void incReloadTokensAndConfigs() {
        reloadTokensAndConfigsCount++;
    }

    synchronized void incBleSendToken() {
        bleSendTokenCount++;
    }

    synchronized void incReadWriteUserData() {
        readWriteUserDataCount++;
    }

    void start() {
        kpiThread = new HandlerThread("kpi", Process.THREAD_PRIORITY_BACKGROUND);
        kpiThread.start();
        kpiHandler = new Handler(kpiThread.getLooper());

        kpiHandler.removeCallbacks(networkKpiTask);
        // The first network and usage reports fire 7200000 ms (two hours) after start, and each
        // task then reschedules itself.
        kpiHandler.postDelayed(networkKpiTask, 7200000);
        kpiHandler.postDelayed(usageKpiTask, 7200000);

        // Both report periods start now. Counters from before a restart are kept, because start
        // does not zero them.
        networkKpiStartTime = System.currentTimeMillis();
        usageStartTime = System.currentTimeMillis();
    }

    void stop() {
        // Drops the pending report tasks and any interval updates not yet run, and logs no partial
        // report.
        kpiHandler.removeCallbacksAndMessages(null);
        kpiThread.quit();
    }

    synchronized void recordRefreshCredentialsReceived(int dataLength) {
        refreshCredentialsMessagesReceived++;
        refreshCredentialsDataReceived += dataLength;
        // One call feeds both reports: the message and data pair goes to the network report, and
        // heliumGetUserAwsCredentialsCount goes to the usage report.
        heliumGetUserAwsCredentialsCount++;
    }

    synchronized void recordShadowStateReceived(int dataLength) {
        shadowStateMessagesReceived++;
        shadowStateDataReceived += dataLength;
    }

    synchronized void recordSyncMobileReceived(int dataLength) {
        syncMobileMessagesReceived++;
        syncMobileDataReceived += dataLength;
        // As with refresh credentials, this also bumps a usage-report counter.
        heliumSyncMobileCount++;
    }

    synchronized void recordUnlockNotificationReceived(int dataLength) {
        unlockNotificationMessagesReceived++;
        unlockNotificationDataReceived += dataLength;
    }

    synchronized void incAlarmEvent() {
        alarmEventCount++;
    }

    synchronized void incAppStart() {
        appStartCount++;
    }

    synchronized void incBleAdvertisement() {
        bleAdvertisementCount++;
    }

    synchronized void incBleRequest() {
        bleRequestCount++;
    }

    void startBleScanning() {
        // Each call restarts the clock. A second start without a stop between counts only the time
        // since the latest start.
        kpiHandler.post(() -> {
            bleScanning = true;
            bleScanStartTime = System.currentTimeMillis();
        });
    }

    void stopBleScanning() {
        kpiHandler.post(() -> {
            if (bleScanning) {
                bleScanning = false;
                bleScanningTime += (System.currentTimeMillis() - bleScanStartTime);
            }
        });
    }

    synchronized void incCloudwatchLogsUpload() {
        cloudwatchLogsUploadCount++;
    }

    synchronized void incJavascriptEvent() {
        javascriptEventCount++;
    }

    void startLocation() {
        kpiHandler.post(() -> {
            // Only the first start of an active period sets the start time, so repeated calls keep
            // the earliest time.
            if (!locationActive)  {
                locationActive = true;
                locationStartTime = System.currentTimeMillis();
            }
        });
    }

    synchronized void incLocationEvent() {
        locationEventCount++;
    }

    synchronized void incWriteLogFiles() {
        writeLogFilesCount++;
    }

    void startMotion() {
        // Unlike startLocation, this restarts the clock on every call, even while motion is
        // already active.
        kpiHandler.post(() -> {
            motionActive = true;
            motionStartTime = System.currentTimeMillis();
        });
    }

    void stopMotion() {
        kpiHandler.post(() -> {
            if (motionActive) {
                motionActive = false;
                motionOnTime += (System.currentTimeMillis() - motionStartTime);
            }
        });
    }

    synchronized void incMotionEvent() {
        motionEventCount++;
    }

    void onMqttConnected() {
        // Every connect counts as one try and restarts the connected clock.
        kpiHandler.post(() -> {
            mqttConnected = true;
            mqttConnectStartTime = System.currentTimeMillis();
            mqttConnectTryCount++;
        });
    }

    synchronized void recordMqttDataSent(int dataLength) {
        totalMqttDataSent += dataLength;
    }

    synchronized void recordMqttDataReceived(int dataLength) {
        totalMqttDataReceived += dataLength;
    }

    //location variables
    private boolean locationActive;

    //motion variables
    private boolean motionActive;

    /**
     * Runs on the kpi thread. The report holds tag, os, build, the period's start and end times,
     * and every network counter.
     */
    private Runnable networkKpiTask = new Runnable() {
        @Override
        public void run() {
            OpenpathLogging.d("publishing network kpi");
            final JSONObject logObject = new JSONObject();
            Exception error = null;
            // Counters are read and reset under the lock that the counting methods take, and the
            // report is logged after it is released.
            synchronized (KpiTracker.this) {
            try {
                logObject.put("tag", "kpi");
                logObject.put("os", "android");
                // A missing package raises NameNotFoundException. It is caught together with JSON
                // errors and logged instead of the report.
                PackageManager pm = service.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(service.getPackageName(), 0);
                logObject.put("build", pi.versionCode);

                logObject.put("startTime", networkKpiStartTime);
                logObject.put("endTime", System.currentTimeMillis());
                logObject.put("refreshCredentialsDataReceived", refreshCredentialsDataReceived);
                logObject.put("refreshCredentialsMessagesReceived", refreshCredentialsMessagesReceived);
                logObject.put("syncMobileDataReceived", syncMobileDataReceived);
                logObject.put("syncMobileMessagesReceived", syncMobileMessagesReceived);
                logObject.put("totalMqttDataReceived", totalMqttDataReceived);
                logObject.put("totalMqttDataSent", totalMqttDataSent);
                logObject.put("shadowStateDataReceived", shadowStateDataReceived);
                logObject.put("shadowStateMessagesReceived", shadowStateMessagesReceived);
                logObject.put("unlockNotificationDataReceived", unlockNotificationDataReceived);
                logObject.put("unlockNotificationMessagesReceived", unlockNotificationMessagesReceived);
                logObject.put("acuConfigDataReceived", acuConfigDataReceived);
                logObject.put("acuConfigMessagesReceived", acuConfigMessagesReceived);
                logObject.put("tokenDataReceived", tokenDataReceived);
                logObject.put("tokenMessagesReceived", tokenMessagesReceived);
            } catch (JSONException | PackageManager.NameNotFoundException e) {
                error = e;
            }

            // The reset runs even when building the report failed, so that period's counts are
            // lost rather than carried into the next one.
            networkKpiStartTime = System.currentTimeMillis();
            refreshCredentialsDataReceived = 0;
            refreshCredentialsMessagesReceived = 0;
            syncMobileDataReceived = 0;
            syncMobileMessagesReceived = 0;
            totalMqttDataReceived = 0;
            totalMqttDataSent = 0;
            shadowStateDataReceived = 0;
            shadowStateMessagesReceived = 0;
            unlockNotificationDataReceived = 0;
            unlockNotificationMessagesReceived = 0;
            acuConfigDataReceived = 0;
            acuConfigMessagesReceived = 0;
            tokenDataReceived = 0;
            tokenMessagesReceived = 0;
            }
            if (error == null) {
                OpenpathLogging.i(logObject.toString());
            } else {
                OpenpathLogging.e("error generating data usage kpi", error);
            }

            // Removing the pending copy first keeps at most one scheduled run of this task.
            kpiHandler.removeCallbacks(networkKpiTask);
            kpiHandler.postDelayed(networkKpiTask, 7200000);
        }
    };

    /**
     * Also runs on the kpi thread, so it sees the interval state without racing the posted
     * lambdas.
     */
    private Runnable usageKpiTask = new Runnable() {
        @Override
        public void run() {
            OpenpathLogging.d("publishing usage kpi");
            final JSONObject logObject = new JSONObject();
            Exception error = null;
            // Counters are read and reset under the lock that the counting methods take, and the
            // report is logged after it is released.
            synchronized (KpiTracker.this) {
            try {
                logObject.put("tag", "kpi");
                logObject.put("os", "android");
                PackageManager pm = service.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(service.getPackageName(), 0);
                logObject.put("build", pi.versionCode);

                logObject.put("startTime", usageStartTime);
                logObject.put("endTime", System.currentTimeMillis());
                logObject.put("appStartCount", appStartCount);
                logObject.put("motionEventCount", motionEventCount);
                logObject.put("locationEventCount", locationEventCount);
                logObject.put("reloadTokensAndConfigsCount", reloadTokensAndConfigsCount);
                logObject.put("writeLogFilesCount", writeLogFilesCount);
                logObject.put("readWriteUserDataCount", readWriteUserDataCount);
                logObject.put("javascriptEventCount", javascriptEventCount);


                // An open interval is split at report time: the elapsed part goes into this report
                // and its start moves to now. For example, MQTT connected 30 minutes before the
                // report adds 30 minutes here, and a disconnect 10 minutes later adds 10 to the
                // next report.
                if (motionActive) {
                    motionOnTime += (System.currentTimeMillis() - motionStartTime);
                    motionStartTime = System.currentTimeMillis();
                }
                logObject.put("motionOnTime", motionOnTime);

                if (locationActive) {
                    locationOnTime += (System.currentTimeMillis() - locationStartTime);
                    locationStartTime = System.currentTimeMillis();
                }
                logObject.put("locationOnTime", locationOnTime);

                logObject.put("bleAdvertisementCount", bleAdvertisementCount);
                logObject.put("bleReaderConnectCount", bleReaderConnectCount);
                logObject.put("bleReaderTlsCount", bleReaderTlsCount);
                logObject.put("bleSendTokenCount", bleSendTokenCount);
                logObject.put("bleRequestCount", bleRequestCount);

                if (bleScanning) {
                    bleScanningTime += (System.currentTimeMillis() - bleScanStartTime);
                    bleScanStartTime = System.currentTimeMillis();
                }
                logObject.put("bleScanningTime", bleScanningTime);

                // While any reader connection is open, the same split applies to reader connected
                // time.
                if (bleReaderConnected > 0) {
                    bleReaderConnectedTime += (System.currentTimeMillis() - bleReaderConnectStartTime);
                    bleReaderConnectStartTime = System.currentTimeMillis();
                }
                logObject.put("bleReaderConnectedTime", bleReaderConnectedTime);

                logObject.put("heliumGetUserAwsCredentialsCount", heliumGetUserAwsCredentialsCount);
                logObject.put("heliumSyncMobileCount", heliumSyncMobileCount);

                logObject.put("mqttConnectTryCount", mqttConnectTryCount);
                logObject.put("mdnsFoundCount", mdnsFoundCount);
                logObject.put("mdnsRemoveCount", mdnsRemoveCount);
                logObject.put("cloudwatchLogsUploadCount", cloudwatchLogsUploadCount);
                logObject.put("wifiEventCount", wifiEventCount);
                logObject.put("alarmEventCount", alarmEventCount);

                if (mqttConnected) {
                    mqttConnectedTime += (System.currentTimeMillis() - mqttConnectStartTime);
                    mqttConnectStartTime = System.currentTimeMillis();
                }
                logObject.put("mqttConnectedTime", mqttConnectedTime);
            } catch (JSONException | PackageManager.NameNotFoundException e) {
                error = e;
            }

            // Totals and counts are zeroed, but open-interval flags and bleReaderConnected are
            // kept, because they describe the current state.
            usageStartTime = System.currentTimeMillis();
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

            mqttConnectTryCount = 0;
            mdnsFoundCount = 0;
            mdnsRemoveCount = 0;
            cloudwatchLogsUploadCount = 0;
            wifiEventCount = 0;
            alarmEventCount = 0;
            mqttConnectedTime = 0;
            }
            if (error == null) {
                OpenpathLogging.i(logObject.toString());
            } else {
                OpenpathLogging.e("error generating data usage kpi", error);
            }

            // Removing the pending copy first keeps a single scheduled usage report.
            kpiHandler.removeCallbacks(usageKpiTask);
            kpiHandler.postDelayed(usageKpiTask, 7200000);
        }
    };
}
