package com.nhncorp.nstatlog;

import android.content.Context;

import com.nhncorp.nstatlog.ace.AceClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Builds stats clients for one app id. Every client it builds sends its requests on the
 * factory's one background thread, in the order they were made.
 */
public class StatLogClientFactory {

    private final Context context;
    private final String appId;
    private final ExecutorService executorPool = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "statlog");
            thread.setDaemon(true);
            return thread;
        }
    });

    public StatLogClientFactory(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /**
     * @param host the stats host, with or without "http://" or "https://", optionally with a port.
     */
    public AceClient createAceClient(String host) {
        return new AceClient(context, host, new ClientInfo(context, appId), executorPool, false);
    }
}
