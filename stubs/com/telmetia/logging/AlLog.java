// Stand-in for the Telmetia logging library (com.telmetia.logging), which is not served by any
// registry: AlLog's calls go to android.util.Log under one tag.
package com.telmetia.logging;

import android.util.Log;

public final class AlLog {
    private static final String TAG = "Telmetia";

    private AlLog() {}

    public static void d(String message) { Log.d(TAG, message); }

    public static void i(String message) { Log.i(TAG, message); }

    public static void w(String message) { Log.w(TAG, message); }

    public static void w(Throwable t, String message) { Log.w(TAG, message, t); }

    public static void e(String message) { Log.e(TAG, message); }

    public static void e(Throwable t) { Log.e(TAG, String.valueOf(t), t); }

    public static void e(Throwable t, String message) { Log.e(TAG, message, t); }
}
