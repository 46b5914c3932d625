/*
 * Exercises OpenpathLogging's cloud upload filter, its local log files and KpiTracker's periodic
 * report. Log work runs on the logging handler's looper, so each test idles that looper before
 * checking what happened. The upload test swaps in CapturingClient and sets the private readiness
 * fields so a batch goes out without any network. The static field helpers defined here are also
 * used by other tests in the package.
 */
package com.norvevik.mobileaccesscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;

import com.amazonaws.services.logs.AmazonCloudWatchLogsClient;
import com.amazonaws.services.logs.model.InputLogEvent;
import com.amazonaws.services.logs.model.PutLogEventsRequest;
import com.amazonaws.services.logs.model.PutLogEventsResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import sun.reflect.ReflectionFactory;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenpathLoggingTest {
    private OpenpathForegroundService service;
    private OpenpathLogging logging;

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the target's own class, so a field that is inherited
        // rather than declared there throws NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Before
    public void setUp() {
        service = Robolectric.buildService(OpenpathForegroundService.class).get();
        new KpiTracker(service).start();
        // Each test gets a new OpenpathLogging, which tearDown shuts down.
        logging = new OpenpathLogging(service);
    }

    @After
    public void tearDown() {
        logging.shutdown();
    }

    private void idleLoggingThread() throws Exception {
        // Idling the handler's looper runs all queued log work on the test thread before any
        // assertion.
        shadowOf(((Handler) field(logging, "handler")).getLooper()).idle();
    }

    /**
     * Instances are made without running this class's constructor, so an instance field would
     * never be set up; the capture list is static because class initialisation still fills it in.
     */
    static class CapturingClient extends AmazonCloudWatchLogsClient {
        static final List<InputLogEvent> sent = new ArrayList<>();

        CapturingClient() {
            super(null);
        }

        @Override
        public PutLogEventsResult putLogEvents(PutLogEventsRequest request) {
            sent.addAll(request.getLogEvents());
            // Each batch answers with a sequence token, which the uploader can pass with the next
            // request.
            return new PutLogEventsResult().withNextSequenceToken("next");
        }
    }

    @Test
    public void uploadsOnlyLevelsAtOrAboveTheSetLevel() throws Exception {
        // The client is made without its constructor: the AWS SDK's HTTP client clashes with
        // Android's legacy Apache classes under Robolectric, and no request leaves the test.
        setField(logging, "cloudWatchClient", ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(CapturingClient.class, Object.class.getDeclaredConstructor()).newInstance());
        // Together these three fields mark the log stream as ready and uploading as enabled, which
        // would otherwise need setup against the cloud service.
        setField(logging, "organizationId", "org:1");
        setField(logging, "streamReady", true);
        setField(logging, "cloudWatchEnabled", true);

        // The level names match the bracketed tags in messages, such as "[Debug]".
        logging.setLogLevel("Debug");
        // The two calls alternate, giving 20 entries with verbose and debug in turn.
        for (int i = 0; i < 10; i++) {
            OpenpathLogging.v("verbose-" + i);
            OpenpathLogging.d("debug-" + i);
        }
        // 20 pending entries make a batch; its verbose entries are dropped, the others sent in order.
        idleLoggingThread();

        List<InputLogEvent> sent = CapturingClient.sent;
        // At least 5 and at most 19 events arrive: the 10 verbose entries are below Debug and are
        // dropped. Because the events come in order, the i-th event sent must end with "debug-i".
        assertTrue(sent.size() >= 5 && sent.size() < 20);
        for (int i = 0; i < sent.size(); i++) {
            String message = sent.get(i).getMessage();
            assertTrue(message, message.contains("[Debug]") && message.endsWith("debug-" + i));
        }
    }

    @Test
    public void logFilesListedWithTheirTextNewestLineFirst() throws Exception {
        OpenpathLogging.i("first line");
        OpenpathLogging.e("second line");
        idleLoggingThread();

        // The map is keyed by file name, and each value is that file's text.
        HashMap files = logging.getLogFiles();
        assertEquals(1, files.size());
        String name = (String) files.keySet().iterator().next();
        String text = (String) files.get(name);
        assertTrue(name, name.startsWith("log-") && name.endsWith(".txt"));
        // Newest line first means the later error line appears before the earlier info line in the
        // text.
        assertTrue(text, text.contains("[Info]") && text.indexOf("second line") >= 0
                && text.indexOf("second line") < text.indexOf("first line"));
        // Cloud upload is not configured, so nothing waits in memory for it.
        assertTrue(((List<?>) field(logging, "pendingEntries")).isEmpty());
    }

    @Test
    public void kpiReportEveryTwoHoursCountsThenResets() throws Exception {
        KpiTracker kpi = KpiTracker.getInstance();
        kpi.incMotionEvent();
        kpi.incMotionEvent();
        kpi.recordSyncMobileReceived(120);
        // The KPI report is read from standard output, so output is sent to a buffer and restored
        // in finally, even when an assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            Handler kpiHandler = (Handler) field(kpi, "kpiHandler");
            // Two hours of looper time fire one report, which shows the two motion events and the
            // 120 received.
            shadowOf(kpiHandler.getLooper()).idleFor(Duration.ofHours(2));
            String first = captured.toString();
            assertTrue(first, first.contains("\"motionEventCount\":2") && first.contains("\"syncMobileDataReceived\":120"));
            captured.reset();
            shadowOf(kpiHandler.getLooper()).idleFor(Duration.ofHours(2));
            String second = captured.toString();
            // The second report shows zeros, so each report resets the counters it has just
            // printed.
            assertTrue(second, second.contains("\"motionEventCount\":0") && second.contains("\"syncMobileDataReceived\":0"));
            assertFalse(second.contains("\"motionEventCount\":2"));
        } finally {
            System.setOut(out);
        }
    }
}
