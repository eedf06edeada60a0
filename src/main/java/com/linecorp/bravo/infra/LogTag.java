/*
 * Declares the app's log tag string and its five LogObject channels as shared constants.
 */
package com.linecorp.bravo.infra;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * The app's log channels, one LogObject per area.
 */
public class LogTag {

    /**
     * This is a plain string, unlike the LogObject channels below.
     */
    public static final String TAG = "bravo";

    public static final LogObject LOG_CAMERA = new LogObject("bravo_camera");
    public static final LogObject LOG_CORE = new LogObject("bravo_core");
    public static final LogObject LOG_INFRA = new LogObject("bravo_infra");
    public static final LogObject LOG_MAIN = new LogObject("bravo_main");
    public static final LogObject LOG_PERFORMANCE = new LogObject("bravo_performance");
}
