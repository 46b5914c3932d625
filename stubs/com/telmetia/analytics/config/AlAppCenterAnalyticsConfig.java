// Stand-in for the Telmetia analytics library (com.telmetia.analytics), which is not served: the
// settings that AlAnalytics.initialize takes.
package com.telmetia.analytics.config;

import android.content.Context;

public class AlAppCenterAnalyticsConfig {
    public final Context context;
    public final String appId;
    public final boolean trackCrashes;

    public AlAppCenterAnalyticsConfig(Context context, String appId, boolean trackCrashes) {
        this.context = context;
        this.appId = appId;
        this.trackCrashes = trackCrashes;
    }
}
