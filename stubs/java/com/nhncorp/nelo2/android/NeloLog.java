/*
 * Stand-in for the NELO2 crash-report SDK's NeloLog (a vendor service that can't be had here).
 * It keeps the project settings and the custom fields that a report would carry, and logs them;
 * it sends nothing.
 */
package com.nhncorp.nelo2.android;

import android.app.Application;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class NeloLog {

    private static final String TAG = "NeloLog";

    private static boolean init;
    private static final Map<String, String> customMessages = new LinkedHashMap<String, String>();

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
     * Sets a field that goes with every later report; a second call with the same key replaces it.
     */
    public static synchronized void putCustomMessage(String key, String value) {
        customMessages.put(key, value);
        Log.i(TAG, "custom " + key + " = " + value);
    }
}
