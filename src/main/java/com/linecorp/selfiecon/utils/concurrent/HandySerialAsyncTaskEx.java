package com.linecorp.selfiecon.utils.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A HandyAsyncTaskEx that can also run on one shared background thread, so that commands given
 * to executeSingleThreaded run one at a time in the order they were queued.
 */
public class HandySerialAsyncTaskEx extends HandyAsyncTaskEx {

    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    public HandySerialAsyncTaskEx(HandyAsyncCommandEx command) {
        super(command);
    }

    public void executeSingleThreaded() {
        executeOn(SERIAL_EXECUTOR);
    }
}
