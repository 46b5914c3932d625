// Stand-in for the Telmetia analytics library (com.telmetia.analytics): hands out the tracker.
package com.telmetia.analytics;

import com.telmetia.analytics.tracker.IAlEventTracker;

public interface IAlAnalyticsProvider {
    IAlEventTracker track();
}
