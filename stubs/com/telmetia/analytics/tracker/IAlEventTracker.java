// Stand-in for the Telmetia analytics library (com.telmetia.analytics): the event tracker that the
// SDK reports success and failure events to.
package com.telmetia.analytics.tracker;

import android.util.Pair;

public interface IAlEventTracker {
    void successEvent(String tag, String action, Pair<String, String>[] values);

    void successEvent(String tag, String action, Pair<String, String> value);

    void failureEvent(String tag, String action, Pair<String, String>[] values);

    void failureEvent(String tag, String action, Pair<String, String> value);
}
