package com.linecorp.bravo.utils;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Logs the time passed since construction or the last tick. A tock does not restart the timing.
 */
public class HandyProfiler {

    private final LogObject log;
    private long startTime;

    public HandyProfiler(LogObject log) {
        this.log = log;
        tick();
    }

    public void tick() {
        startTime = System.currentTimeMillis();
    }

    public void tockWithInfo(String message) {
        log.info(elapsed(message));
    }

    public void tockWithDebug(String message) {
        log.debug(elapsed(message));
    }

    private String elapsed(String message) {
        return message + " : " + (System.currentTimeMillis() - startTime) + "ms";
    }
}
