/*
 * Stand-in for the NELO2 crash-report SDK's NeloLog (a vendor service that can't be had here).
 * It logs the project settings and the custom fields that a report would carry; it sends nothing.
 */
package com.nhncorp.nelo2.android;

import android.app.Application;
import android.util.Log;

public class NeloLog {

    private static final String TAG = "NeloLog";

    private static boolean init;

    public static synchronized boolean isInit() {
        return init;
    }

    public static synchronized void init(Application application, String host, int port, String projectId,
            String appVersion) {
        init = true;
        Log.i(TAG, "init " + application.getPackageName() + " -> " + host + ":" + port + " project " + projectId
                + " version " + appVersion);
    }

    /**
     * Logs a field that would go with every later report.
     */
    public static synchronized void putCustomMessage(String key, String value) {
        Log.i(TAG, "custom " + key + " = " + value);
    }
}
