// Stand-in for the Telmetia analytics library (com.telmetia.analytics), an analytics service that
// cannot be had here: initialize gives a provider whose tracker logs each event.
package com.telmetia.analytics;

import android.util.Log;
import android.util.Pair;

import com.telmetia.analytics.config.AlAppCenterAnalyticsConfig;
import com.telmetia.analytics.tracker.IAlEventTracker;

import java.util.Arrays;

public final class AlAnalytics {
    private AlAnalytics() {}

    public static IAlAnalyticsProvider initialize(AlAppCenterAnalyticsConfig config) {
        IAlEventTracker tracker = new IAlEventTracker() {
            private void log(String kind, String tag, String action, Object values) {
                Log.i("AlAnalytics", kind + " [" + config.appId + "] " + tag + ": " + action + " " + values);
            }

            @Override
            public void successEvent(String tag, String action, Pair<String, String>[] values) {
                log("success", tag, action, Arrays.toString(values));
            }

            @Override
            public void successEvent(String tag, String action, Pair<String, String> value) {
                log("success", tag, action, value);
            }

            @Override
            public void failureEvent(String tag, String action, Pair<String, String>[] values) {
                log("failure", tag, action, Arrays.toString(values));
            }

            @Override
            public void failureEvent(String tag, String action, Pair<String, String> value) {
                log("failure", tag, action, value);
            }
        };
        return () -> tracker;
    }
}
