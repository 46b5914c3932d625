// Stand-in for TrueTime (com.instacart.library:truetime, not served by Maven Central): the members the
// core calls. Asks an NTP server through commons-net; the host comes from the system property
// "truetime.ntp.host" (default "localhost", this machine). A failed query throws the IOException the
// callers handle; they then use the device clock.
package com.instacart.library.truetime;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    private static volatile long offsetMillis;
    private static volatile boolean initialized;
    private int serverResponseDelayMax = 3000;

    public static TrueTime build() {
        return INSTANCE;
    }

    public TrueTime withServerResponseDelayMax(int millis) {
        serverResponseDelayMax = millis;
        return this;
    }

    public void initialize() throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(java.time.Duration.ofMillis(serverResponseDelayMax));
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(System.getProperty("truetime.ntp.host", "localhost")));
            info.computeDetails();
            Long offset = info.getOffset();
            if (offset == null) {
                throw new IOException("no NTP offset");
            }
            offsetMillis = offset;
            initialized = true;
        } finally {
            client.close();
        }
    }

    public static Date now() {
        if (!initialized) {
            throw new IllegalStateException("TrueTime was not initialized successfully yet");
        }
        return new Date(System.currentTimeMillis() + offsetMillis);
    }
}
