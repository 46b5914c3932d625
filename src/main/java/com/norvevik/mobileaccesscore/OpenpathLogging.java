/*
 * Logs messages at seven levels. Each message is formatted with a time, level, thread and caller
 * location, then printed to standard output. When an instance exists, the message is also queued
 * on a background handler thread. From there, lines go to a pending list that a separate polling
 * thread appends to files in the app's files directory. Files rotate by size, and old files are
 * pruned. Entries may also be batched for CloudWatch Logs, and each batch is sent as one
 * PutLogEvents call with a sequence token chained from call to call. The constructor publishes the
 * single instance and shutdown clears it. Uploads start only after configureCloudWatch has found
 * or created the log stream.
 */
package com.norvevik.mobileaccesscore;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Base64OutputStream;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.logs.AmazonCloudWatchLogsClient;
import com.amazonaws.services.logs.model.CreateLogStreamRequest;
import com.amazonaws.services.logs.model.DescribeLogStreamsRequest;
import com.amazonaws.services.logs.model.DescribeLogStreamsResult;
import com.amazonaws.services.logs.model.InputLogEvent;
import com.amazonaws.services.logs.model.InvalidSequenceTokenException;
import com.amazonaws.services.logs.model.LogStream;
import com.amazonaws.services.logs.model.PutLogEventsRequest;
import com.amazonaws.services.logs.model.PutLogEventsResult;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OpenpathLogging {

    /**
     * Runs on the handler thread and sends one batch. It then reports through onUploadComplete
     * whether the batch's entries can be dropped from the head of pendingEntries.
     */
    private class LogUploader implements Runnable {

        ArrayList entries;

        LogUploader(ArrayList entries) {
            this.entries = entries;
        }

        @Override
        public void run() {
            // streamReady becomes true only after configureCloudWatch's describe/create step
            // succeeds. Until then, and while offline, this skips straight to
            // onUploadComplete(false) and leaves every entry pending.
            if (cloudWatchClient != null && organizationId != null && streamReady && service.isNetworkConnected()) {
                try {
                    ArrayList<InputLogEvent> inputLogEvents = new ArrayList<>();
                    for (LogEntry e : (ArrayList<LogEntry>) this.entries) {
                        // minLevel filters only here, at upload time. With minLevel INFO (2), a
                        // DEBUG (1) entry is still queued, still written to the file and still
                        // printed, but it is never sent.
                        if (e.level.mLevel >= minLevel) {
                            final InputLogEvent event =
                                    new InputLogEvent().withMessage(e.message).withTimestamp(e.timestampMillis);
                            inputLogEvents.add(event);
                        }
                    }
                    // When every entry was filtered out, no request is made.
                    // onUploadComplete(true) still drops the batch, so filtered entries do not
                    // pile up.
                    if (inputLogEvents.size() != 0) {
                        kpi.incCloudwatchLogsUpload();
                        // Uses the same name as configureCloudWatch. For example, organizationId
                        // "a:b" with deviceId 7 gives "a/b/mobile/7".
                        final String logStreamName = organizationId.replace(":", "/") + "/mobile/" + deviceId;
                        final PutLogEventsRequest putLogEventsRequest =
                                new PutLogEventsRequest(logGroupName, logStreamName, inputLogEvents)
                                        .withSequenceToken(sequenceToken);
                        final PutLogEventsResult putLogEventsResult = cloudWatchClient.putLogEvents(putLogEventsRequest);
                        // Each PutLogEvents result carries the token that the next call must send.
                        sequenceToken = putLogEventsResult.getNextSequenceToken();
                    }
                    onUploadComplete(true);
                } catch (InvalidSequenceTokenException e) {
                    // The service reports the token it expected. That token is stored so the next
                    // attempt can succeed, and the batch stays pending because nothing is removed.
                    sequenceToken = e.getExpectedSequenceToken();
                    v("invalid sequence token, next sequence token is: " + sequenceToken);
                } catch (AmazonServiceException e) {
                    e("error sending logs", e);
                    // Service-side errors switch uploads off. After that, enqueue stops queuing
                    // entries and tryUpload stops sending until configureCloudWatch sets the flag
                    // again.
                    cloudWatchEnabled = false;
                } catch (AmazonClientException e) {
                    // Client-side errors, such as network failures, leave uploads enabled, so the
                    // same entries are retried later.
                    e("error sending logs", e);
                } catch (Exception e) {
                    e("general error sending logs", e);
                }
            }
            // Runs after every path, including success. With false it removes nothing; it only
            // clears uploadInProgress and schedules the next flush.
            onUploadComplete(false);
        }
    }

    /**
     * The numeric levels are compared against minLevel, and the text form appears in each
     * formatted line. OFF (6) is above every real level, so when it is chosen nothing passes the
     * upload filter.
     */
    private enum LogLevel {
        VERBOSE("Verbose", 0),
        DEBUG("Debug", 1),
        INFO("Info", 2),
        WARNING("Warning", 3),
        ERROR("Error", 4),
        SEVERE("Severe", 5),
        OFF("", 6);

        private String mStringLevel;
        private int mLevel;

        LogLevel(String stringLevel, int level) {
            mStringLevel = stringLevel;
            mLevel = level;
        }

        public String toString() {
            return mStringLevel;
        }
    }

    /**
     * Static handle used by the static log methods. It is null before construction and after
     * shutdown, and in those periods messages go only to standard output.
     */
    private static OpenpathLogging instance = null;

    private OpenpathForegroundService service;

    private KpiTracker kpi;

    /**
     * Gates both the queuing of upload entries in enqueue and the sending in tryUpload.
     */
    private boolean cloudWatchEnabled;

    /**
     * The token for the next PutLogEvents call. It is taken from the existing stream, from each
     * result, or from an InvalidSequenceTokenException.
     */
    private String sequenceToken;

    private AmazonCloudWatchLogsClient cloudWatchClient;

    /**
     * The timestamp is taken when the entry is built, which happens inside the runnable that
     * enqueue posts. It is therefore the time the handler ran, slightly after the log call.
     */
    class LogEntry {
        String message;
        long timestampMillis;
        LogLevel level;

        LogEntry(String message, LogLevel level) {
            this.message = message;
            this.timestampMillis = System.currentTimeMillis();
            this.level = level;
        }
    }

    /**
     * LogEntry objects waiting to be uploaded, oldest first. New entries are only appended at the
     * tail, which lets onUploadComplete remove a sent batch from the head.
     */
    private ArrayList pendingEntries;
    private FileWriter fileWriter;
    /**
     * Formatted lines, each ending in a newline, waiting for the file thread. The list is created
     * by openNewLogFile, so lines enqueued before the first file opens are not kept here.
     */
    private ArrayList pendingLines;
    private boolean uploadInProgress;
    private HandlerThread loggingThread;
    private Handler handler;
    private boolean fileReady;
    private Thread fileThread;
    /**
     * Set by configureCloudWatch's background step once the log stream is known to exist.
     */
    private boolean streamReady;
    private boolean running;
    private String organizationId;
    private int deviceId;

    /**
     * Size threshold in bytes. It is checked only after a whole flush has been written, so a file
     * can grow past it by one flush's worth of text.
     */
    private final int maxFileSize = 256000;
    /**
     * Number of entries that triggers an upload without waiting.
     */
    private static int batchSize = 20;
    /**
     * Idle time after which a partial batch is sent. It is also the delay used by scheduleFlush.
     */
    private static int flushDelayMs = 30000;
    /**
     * How often the file thread wakes up to write pending lines.
     */
    private static int pollIntervalMs = 1000;
    private final String feedbackDir = "/op_feedback/";
    /**
     * How many entries from the head of pendingEntries are in the batch in flight.
     * onUploadComplete(true) removes exactly that many.
     */
    private int pendingBatchSize = 0;
    private long lastLogTime = 0;
    /**
     * Bytes written to the current file, counted with the platform default charset. It is reset on
     * rotation.
     */
    private long bytesWritten = 0;
    private static String logGroupName = "/op/titanium";
    private static String className = "com.norvevik.mobileaccesscore.OpenpathLogging";
    /**
     * Static, so the value is shared across instances and kept after shutdown. The default is
     * INFO.
     */
    private static int minLevel = LogLevel.INFO.mLevel;

    /**
     * A single Runnable object, so that removeCallbacks in scheduleFlush can cancel the copy
     * posted earlier.
     */
    private Runnable flushTask = this::tryUpload;

    /**
     * Wakes every pollIntervalMs to write pending lines. If it is interrupted while running is
     * still true, it asks the handler thread to start a replacement. shutdown clears running
     * before interrupting, so that interrupt ends the loop without a restart.
     */
    private final Runnable logFileRunnable = new Runnable() {
        @Override
        public void run() {

            v("log file thread started");

            while (running && !Thread.interrupted()) {
                try {
                    Thread.sleep(pollIntervalMs);
                    flushToFile();
                } catch (InterruptedException e) {
                    if (running) {
                        e("log file thread interrupted", e);
                        handler.post(() -> {
                            fileThread = new Thread(logFileRunnable);
                            fileThread.start();
                        });
                    }
                }
            }

            v("log file thread stopped");
        }
    };

    /**
     * instance is set first, so messages logged during setup already pass through enqueue. The
     * handler thread must exist before openNewLogFile, because the file thread posts its restarts
     * to that handler. deleteExternalLogFiles runs while fileReady is still false, which its guard
     * requires.
     */
    OpenpathLogging(OpenpathForegroundService service) {

        instance = this;

        this.service = service;
        kpi = KpiTracker.getInstance();
        pendingEntries = new ArrayList();

        loggingThread = new HandlerThread("logging", Process.THREAD_PRIORITY_BACKGROUND);
        loggingThread.start();
        handler = new Handler(loggingThread.getLooper());

        deleteExternalLogFiles();
        openNewLogFile();
    }

    /**
     * Returns only names starting with "log-", newest first. For names whose millisecond stamps
     * have the same number of digits, string order equals time order, so reversing the sort puts
     * the newest first. The result is an empty list when the directory is missing or empty.
     */
    private ArrayList listLogFiles(String dir){
        ArrayList files = new ArrayList<String>();
        File d = new File(dir);
        if (d.exists() && d.list() != null && d.list().length > 0) {

            for (String f : d.list()) {

                if (f.startsWith("log-")) {
                    files.add(f);
                }
            }

            Collections.sort(files);
            Collections.reverse(files);
        }

        return files;
    }

    // log files used to be written to external storage;
    // delete the files, if they exist, and we haven't deleted them already
    private void deleteExternalLogFiles() {
        // Runs once, thanks to the stored preference. If any delete fails, the method returns
        // before setting the preference, so the next start tries again.
        if (!fileReady && !PreferenceStore.areExternalLogsDeleted(this.service.getApplicationContext(), PreferenceStore.preferencesName)) {
            try {
                String logDirector = this.service.getExternalFilesDir(null).getPath() + "/";
                File ld = new File(logDirector);
                if (!ld.exists() || ld.list() == null) {
                    return;
                }

                for (String f: ld.list()) {
                    if (f.startsWith("log-")) {
                        File toDelete = new File(logDirector + f);
                        if (!toDelete.delete()) {
                            e("error deleting external log file " + toDelete);
                            return;
                        }
                    }
                }

                PreferenceStore.setExternalLogsDeleted(this.service.getApplicationContext(), PreferenceStore.preferencesName, true);
            } catch (Exception e) {
                e("error deleting external log files", e);
            }

        }
    }

    /**
     * Synchronized, so draining pendingLines cannot interleave with enqueue adding to it or with
     * rotation replacing it. All pending lines are joined into one write and flushed before the
     * size check, so rotation only happens after the text is on disk.
     */
    private synchronized void flushToFile() {
        if (!pendingLines.isEmpty()) {
            kpi.incWriteLogFiles();
            try {
                StringBuilder pendingStringsBuilder = new StringBuilder();
                while (!pendingLines.isEmpty()) {
                    pendingStringsBuilder.append((String) pendingLines.remove(0));
                }
                String pendingString = pendingStringsBuilder.toString();
                fileWriter.write(pendingString);
                fileWriter.flush();
                bytesWritten += pendingString.getBytes().length;

                rotateIfNeeded();
            } catch (IOException e) {
                e("error flushing logs", e);
            }
        }
    }

    /**
     * Cancel-then-post keeps at most one flushTask queued. Each call pushes the flush back to
     * flushDelayMs from now.
     */
    private synchronized void scheduleFlush () {
        handler.removeCallbacks(flushTask);
        handler.postDelayed(flushTask, flushDelayMs);
    }

    /**
     * Does nothing while fileReady is true, so rotateIfNeeded clears it first. Each file is named
     * "log-" plus the current time in milliseconds plus ".txt".
     */
    private void openNewLogFile() {

        if (!fileReady) {
            final String logDir = service.getFilesDir() + feedbackDir;
            final String logFileName = "log-" + java.lang.System.currentTimeMillis() + ".txt";

            try {
                // make sure the directory exists
                File dir = new File(logDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // Check how many files there already are, and delete the oldest one while there are 5 or more.
                while ((dir.listFiles() != null) && (dir.listFiles().length >= 5)) {
                    Date oldestDate = null;
                    String oldestFile = "";
                    for (String f: dir.list()) {
                        d("file = " + f);
                        if (f.startsWith("log-")) {
                            // Turns a name into its millisecond stamp. For example, "log-123.txt"
                            // becomes "log-123", splits to ["log","123"] and gives 123.
                            java.util.Date t = new Date(Long.parseLong(f.replace(".txt", "").split("-")[1]));
                            if (oldestFile.isEmpty() || t.before(oldestDate)) {
                                oldestFile = f;
                                oldestDate = t;
                            }
                        }
                    }

                    v("deleting old log file " + logDir + oldestFile);

                    File toDelete = new File(logDir + oldestFile);
                    // With no log file found the loop would never shrink the count, so it stops
                    // here. It also stops when a delete fails.
                    if (oldestFile.isEmpty()) {
                        break;
                    }
                    if (!toDelete.delete()) {
                        e("error deleting old log file " + oldestFile);
                        break;
                    }
                }

                v("opening new log file " + logDir + logFileName);
                // The previous writer is closed before being replaced, so the rotated file is
                // released. The new writer opens in append mode.
                closeFileWriter();
                fileWriter = new FileWriter (logDir + logFileName, true);
            } catch (IOException e) {
                e("error setting up log file", e);
            }

            // Rotation only reaches this point from flushToFile after the list was drained, so the
            // fresh list discards nothing there.
            pendingLines = new ArrayList();

            fileReady = true;
            running = true;
            // During rotation the current file thread is still alive and is reused. A new thread
            // is started only on first open or after the old one has died.
            if (fileThread == null || !fileThread.isAlive()) {
                fileThread = new Thread(logFileRunnable);
                fileThread.start();
            }
        }
    }

    private synchronized void closeFileWriter() {
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
                e("error closing log file", e);
            }
        }
    }

    /**
     * Every static log method formats the message with its own level and then hands it to
     * printLog. formatMessage finds the caller by skipping frames of the class named in className,
     * so these methods must stay in that class.
     */
    public static void d(String msg) {
        printLog(formatMessage(LogLevel.DEBUG, msg, null), LogLevel.DEBUG);
    }

    public static void d(String msg, Throwable e) {
        printLog(formatMessage(LogLevel.DEBUG, msg, e), LogLevel.DEBUG);
    }

    public static void e(String msg) {
        printLog(formatMessage(LogLevel.ERROR, msg, null), LogLevel.ERROR);
    }

    public static void e(String msg, Throwable e) {
        printLog(formatMessage(LogLevel.ERROR, msg, e),LogLevel.ERROR);
    }

    public static void s(String msg) {
        printLog(formatMessage(LogLevel.SEVERE, msg, null), LogLevel.SEVERE);
    }

    public static void s(String msg, Throwable e) {
        printLog(formatMessage(LogLevel.SEVERE, msg, e), LogLevel.SEVERE);
    }

    public static void i(String msg) {
        printLog(formatMessage(LogLevel.INFO, msg, null), LogLevel.INFO);
    }

    public static void v(String msg) {
        printLog(formatMessage(LogLevel.VERBOSE, msg, null),LogLevel.VERBOSE);
    }

    public static void v(String msg, Throwable e) {
        printLog(formatMessage(LogLevel.VERBOSE, msg, e), LogLevel.VERBOSE);
    }

    public static void w(String msg) {
        printLog(formatMessage(LogLevel.WARNING, msg, null), LogLevel.WARNING);
    }

    /**
     * Matches only "Debug", "Info", "Verbose" and "Off" exactly. Any other string, including
     * "Warning" or "Error", leaves minLevel unchanged. The level affects only uploads.
     */
    void setLogLevel(String level) {
        v("set log level to " + level);
        switch (level) {
            case "Debug":
                minLevel = LogLevel.DEBUG.mLevel;
                break;
            case "Info":
                minLevel = LogLevel.INFO.mLevel;
                break;
            case "Verbose":
                minLevel = LogLevel.VERBOSE.mLevel;
                break;
            case "Off":
                minLevel = LogLevel.OFF.mLevel;
                break;
            default:
                break;
        }
    }

    /**
     * Stops the queuing and sending of upload entries. Entries already queued stay in
     * pendingEntries until configureCloudWatch enables uploads again.
     */
    void resetCloudWatch() {
        cloudWatchEnabled = false;
        organizationId = null;
        cloudWatchClient = null;
    }

    /**
     * running is cleared before the interrupt, so the file thread exits instead of restarting.
     * Queued handler work, including pending log posts and uploads, is dropped. instance is
     * cleared last, so later log calls only print.
     */
    void shutdown() {
        running = false;
        fileThread.interrupt();
        handler.removeCallbacksAndMessages(null);
        loggingThread.quit();
        closeFileWriter();
        instance = null;
    }

    /**
     * Flushes first so the newest lines are on disk. Files are read newest first, and each file's
     * lines are reversed, so the newest line comes first. The result maps each file name to its
     * text.
     */
    HashMap getLogFiles() throws IOException {
        flushToFile();
        String logDirectory = service.getFilesDir() + feedbackDir;

        HashMap itemMap = new HashMap();

        ArrayList logFiles = listLogFiles(logDirectory);
        ArrayList<ArrayList> allLines = new ArrayList<ArrayList>();
        for (String logFile : (ArrayList<String>) logFiles) {
            String line = "";
            ArrayList lines = new ArrayList<String>();
            BufferedReader br = new BufferedReader(new FileReader(logDirectory + logFile));
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
            br.close();
            Collections.reverse(lines);

            allLines.add(lines);
        }

        // Total budget of 768000 characters across all files. A line is added whenever the running
        // count is still under the budget, so the total can overshoot by one line. Older files
        // with no lines left in the budget are omitted from the map.
        int maxtotalTruncatedText = 3*256000;
        int totalCharCount = 0;
        for (int i = 0; i < logFiles.size(); i++) {
            String logFile = (String) logFiles.get(i);
            ArrayList lines = allLines.get(i);
            String truncatedText = "";
            for (String line : (ArrayList<String>)lines) {
                if(totalCharCount < maxtotalTruncatedText) {
                    truncatedText += line + "\n";
                    totalCharCount += line.length() + 1;
                }
            }
            if (!truncatedText.isEmpty()) {
                itemMap.put(logFile, truncatedText);
            }
        }
        return itemMap;
    }

    /**
     * Lines keep file order here, and the budget is 7680000 characters, counted without the
     * newlines. Each file with text is renamed to include a counter that starts at 1 for the
     * newest file, zipped as a single entry, and Base64-encoded with DEFAULT flags, which wrap
     * lines.
     */
    HashMap getLogFilesZipped() throws IOException {
        flushToFile();

        HashMap itemMap = new HashMap();

        String line = "";
        String logDirectory = service.getFilesDir() + feedbackDir;
        int maxtotalTruncatedText = 30*256000;
        int totalCharCount = 0;
        int counter = 1;
        for (String f: (ArrayList<String>) listLogFiles(logDirectory)) {
            BufferedReader br = new BufferedReader(new FileReader(logDirectory + f));
            StringBuilder fileStringBuilder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                if(totalCharCount < maxtotalTruncatedText) {
                    fileStringBuilder.append(line).append("\n");
                    totalCharCount += line.length();
                }
            }
            br.close();
            if (fileStringBuilder.length() > 0) {
                // Renames the file using the counter. For example, "log-123.txt" with counter 1
                // becomes "log-1-123.txt".
                String logfileNamePrefix = f.split("-")[0];
                String currentDateTime = f.split("-")[1];
                String logfileName = logfileNamePrefix + "-" + counter + "-" + currentDateTime;

                // zip the file and base64-encode the archive
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Base64OutputStream b64 = new Base64OutputStream(baos, android.util.Base64.DEFAULT);
                ZipOutputStream zos = new ZipOutputStream(b64);
                zos.putNextEntry(new ZipEntry(logfileName));
                zos.write(fileStringBuilder.toString().getBytes(StandardCharsets.UTF_8));
                // Closing the zip stream writes the archive's end records and closes the Base64
                // stream beneath it, which writes its final padding. This must happen before the
                // bytes are read.
                zos.close();
                b64.close();
                String base64File = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                v(f + " " + fileStringBuilder.length() + " -> " + base64File.length());

                itemMap.put(logfileName, base64File);
                ++counter;
            }
        }
        return itemMap;
    }

    /**
     * Builds the client from the static credentials in region us-west-2, and a system property,
     * when set, overrides the endpoint. Uploads are enabled at once, but streamReady becomes true
     * only after the posted step below finds or creates the stream, so early batches stay pending.
     */
    void configureCloudWatch(String organizationId, int deviceId, StaticCredentialsProvider credentialsProvider) {
        this.organizationId = organizationId;
        this.deviceId = deviceId;
        this.cloudWatchClient = new AmazonCloudWatchLogsClient(credentialsProvider);
        this.cloudWatchClient.setRegion(Region.getRegion(Regions.fromName("us-west-2")));
        if (System.getProperty("norvevik.cloud.url") != null) {
            this.cloudWatchClient.setEndpoint(System.getProperty("norvevik.cloud.url"));
        }
        cloudWatchEnabled = true;

        handler.post(() -> {

            try {
                final String logStreamName = this.organizationId.replace(":", "/") + "/mobile/" + this.deviceId;
                final DescribeLogStreamsRequest describeLogStreamsRequest =
                        new DescribeLogStreamsRequest(logGroupName).withLogStreamNamePrefix(logStreamName);
                final DescribeLogStreamsResult response = cloudWatchClient.describeLogStreams(describeLogStreamsRequest);

                boolean logStreamExists = false;
                String uploadSequenceToken = null;

                // A prefix search can return several streams. Only an exact name match counts, and
                // its upload token becomes sequenceToken.
                for (LogStream logStream : response.getLogStreams()) {
                    if (logStream.getLogStreamName().equals(logStreamName)) {
                        logStreamExists = true;
                        uploadSequenceToken = logStream.getUploadSequenceToken();
                    }
                }

                if (logStreamExists) {
                    sequenceToken = uploadSequenceToken;
                    v("log stream " + logStreamName + " exists");
                    streamReady = true;
                } else {
                    v("log stream " + logStreamName + " doesn't exist");
                    final CreateLogStreamRequest request = new CreateLogStreamRequest(logGroupName, logStreamName);
                    cloudWatchClient.createLogStream(request);
                    v("log stream " + logStreamName + " created");
                    streamReady = true;
                }
            } catch (AmazonClientException e) {
                e("error updating cloudwatch credentials", e);
            }
        });
    }

    /**
     * While cloud upload is on, every entry is queued for upload whatever its level; LogUploader
     * filters by minLevel. Lines reach the file only while one is open.
     */
    private synchronized void enqueue(final String message, final LogLevel level) {
        // Posting moves all list and file work onto the logging thread, so log callers never wait
        // on disk or network.
        if (handler != null) {

            handler.post(() -> {
                // Takes the same lock as flushToFile and openNewLogFile, which drain and replace
                // pendingLines.
                synchronized (OpenpathLogging.this) {
                    if (fileReady) {
                        pendingLines.add(message + "\n");
                    }
                }
                // Nothing is queued while uploads are off, so the queue cannot grow without end.
                if (cloudWatchEnabled) {
                    pendingEntries.add(new LogEntry(message, level));
                }
                lastLogTime = System.currentTimeMillis();

                // Checked after each message, so a full batch of 20 is sent as soon as it forms.
                tryUpload();
            });

        }
    }

    /**
     * The instance is read once into a local, so a concurrent shutdown that sets it to null cannot
     * cause a null dereference between the check and the call.
     */
    private static void printLog(final String message, LogLevel level) {
        System.out.println(message);
        OpenpathLogging logging = instance;
        if (logging == null) {
            return;
        }
        logging.enqueue(message, level);
    }

    /**
     * Sends when at least 20 entries are pending, or when none arrived for over 30 seconds. For
     * example, with 25 pending, the first 20 go and 5 wait. Otherwise it reschedules itself, and
     * since every new message resets that delay, a small batch goes out about 30 seconds after the
     * last message.
     */
    private synchronized void tryUpload () {
        if (!pendingEntries.isEmpty()
                && (pendingEntries.size() >= batchSize || System.currentTimeMillis() - lastLogTime > flushDelayMs)
                && !uploadInProgress && cloudWatchEnabled && service.isNetworkConnected()) {

            uploadInProgress = true;
            int totalCount = pendingEntries.size();
            ArrayList currentBatch = new ArrayList<LogEntry>();

            // The field itself is the loop counter, so it ends equal to the batch length. Entries
            // are copied, not removed, so a failed upload leaves them all pending.
            for (pendingBatchSize = 0; pendingBatchSize < totalCount && pendingBatchSize < batchSize; ++pendingBatchSize) {
                LogEntry msg = (LogEntry) pendingEntries.get(pendingBatchSize);
                if (msg != null) {
                    currentBatch.add(msg);
                }
            }

            // PutLogEvents needs its events in chronological order.
            Collections.sort(currentBatch, (LogEntry one, LogEntry two) -> {
                return Long.compare(one.timestampMillis, two.timestampMillis);
            });

            uploadBatch(currentBatch);
        } else {
            scheduleFlush();
        }
    }

    private void uploadBatch(ArrayList currentBatch) {
        handler.post(new LogUploader(currentBatch));
    }

    /**
     * Removing from the head is correct because new entries are only appended at the tail. The
     * guard stops at an empty list.
     */
    private void onUploadComplete(boolean removeFromBatch) {
        uploadInProgress = false;

        if (removeFromBatch) {
            for (int i = 0; i < pendingBatchSize; ++i) {
                if (!pendingEntries.isEmpty()) {
                    pendingEntries.remove(0);
                }
            }
            pendingBatchSize = 0;
        }
        scheduleFlush();
    }

    /**
     * Clears fileReady so that openNewLogFile actually opens a new file. The count restarts at
     * zero for that file.
     */
    private synchronized void rotateIfNeeded () {
        if (bytesWritten >= maxFileSize) {
            d("file size = " + bytesWritten);
            fileReady = false;
            bytesWritten = 0;
            openNewLogFile();
        }
    }

    /**
     * A null message with a throwable becomes the stack trace alone, and both null give an empty
     * message. A throwable after a message adds its stack trace on a new line.
     */
    private static String formatMessage(final LogLevel level, String message, Throwable throwable) {
        String output = "";

        if (message == null) {
            if (throwable == null) {
                message = "";
            } else {
                message = Log.getStackTraceString(throwable);
            }
        } else {
            if (throwable != null) {
                message += "\n" + Log.getStackTraceString(throwable);
            }
        }

        // Get the stack trace to find out which function called this log message.
        boolean isCurrentClass = false;
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (!isCurrentClass) {
                if (element.getClassName().equals(className)) {
                    isCurrentClass = true;
                }
            } else if (!element.getClassName().equals(className)) {
                // A fresh formatter per call means callers on different threads never share one.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                String callerClass = element.getClassName();
                int callerLine = element.getLineNumber();
                String callerMethod = element.getMethodName();

                final Date currentTime = new Date();

                output =  df.format(currentTime) + " [" + level.toString() + "] [" + Thread.currentThread().getName() + "] " +
                        "[" + callerClass + ":" + callerLine + "] " + callerMethod + " >";
                break;
            }
        }
        // The prefix starts with a digit, so a space is added. When no caller frame was found, the
        // prefix is empty and the message stands alone.
        if (output.length() > 0 && !Character.isWhitespace(output.charAt(0))) {
            output += " ";
        }
        output += message;

        return output;
    }
}
